// Stand-in for Play services' Cast: the Cast API of a GoogleApiClient, talking to a CastReceiver.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class Cast
{
    public static final Api<CastOptions> API = new Api<CastOptions>()
    {
        @Override
        public void connect(GoogleApiClient client, CastOptions options)
        {
            // Connecting only registers the listener with the in-process receiver, so it cannot
            // fail or wait on a network the way Play services' Cast connection can.
            options.device.receiver.connect(client, options.listener);
        }

        @Override
        public void disconnect(GoogleApiClient client, CastOptions options)
        {
            options.device.receiver.disconnect(client);
        }
    };

    public static final CastApi CastApi = new CastApi();

    static CastReceiver receiver(GoogleApiClient client)
    {
        CastOptions options = client.getOptions(API);
        if (options == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return options.device.receiver;
    }

    public static class CastApi
    {
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId,
                LaunchOptions options)
        {
            return receiver(client).launch(applicationId, options != null && options.relaunchIfRunning);
        }

        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId)
        {
            return receiver(client).join(applicationId);
        }

        public ApplicationMetadata getApplicationMetadata(GoogleApiClient client)
        {
            String id = receiver(client).getApplicationId();
            return id == null ? null : new ApplicationMetadata(id);
        }

        public double getVolume(GoogleApiClient client)
        {
            return receiver(client).getVolume();
        }

        public void setVolume(GoogleApiClient client, double volume)
        {
            receiver(client).setVolume(volume);
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
        {
            // Unlike Play services, which registers any callback on any namespace, this stub keeps
            // only a RemoteMediaPlayer on the media namespace and silently ignores every other
            // callback.
            if (callbacks instanceof RemoteMediaPlayer && namespace.equals(CastReceiver.NAMESPACE)) {
                receiver(client).attach(client, (RemoteMediaPlayer) callbacks);
            }
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace)
        {
            // Other namespaces are ignored, since only media channels are ever registered here.
            if (namespace.equals(CastReceiver.NAMESPACE)) {
                receiver(client).detach(client);
            }
        }
    }

    public static class CastOptions
    {
        final CastDevice device;
        final Listener listener;

        private CastOptions(CastDevice device, Listener listener)
        {
            this.device = device;
            this.listener = listener;
        }

        public static Builder builder(CastDevice device, Listener listener)
        {
            return new Builder(device, listener);
        }

        public static class Builder
        {
            private final CastDevice device;
            private final Listener listener;

            private Builder(CastDevice device, Listener listener)
            {
                this.device = device;
                this.listener = listener;
            }

            public CastOptions build()
            {
                return new CastOptions(device, listener);
            }
        }
    }

    public static class Listener
    {
        public void onApplicationStatusChanged()
        {
        }

        public void onVolumeChanged()
        {
        }

        public void onApplicationDisconnected(int statusCode)
        {
        }
    }

    /** A receiver of a namespace's messages; the media namespace's is a RemoteMediaPlayer. */
    public interface MessageReceivedCallback
    {
    }

    public static class ApplicationConnectionResult
    {
        private final Status status;
        private final boolean wasLaunched;

        ApplicationConnectionResult(Status status, boolean wasLaunched)
        {
            this.status = status;
            this.wasLaunched = wasLaunched;
        }

        public Status getStatus()
        {
            return status;
        }

        public boolean getWasLaunched()
        {
            return wasLaunched;
        }
    }
}
