// Stand-in for Play services' GoogleApiClient: connects its APIs (sign-in, Cast) in this process.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient
{
    private final Context context;
    private final Map<Api<?>, Object> apis;
    private final List<ConnectionCallbacks> callbacks;
    private volatile boolean connected;

    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static class Builder
    {
        private final Context context;
        private final Map<Api<?>, Object> apis = new LinkedHashMap<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context)
        {
            this.context = context;
        }

        public <O> Builder addApi(Api<O> api, O options)
        {
            apis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks cb)
        {
            callbacks.add(cb);
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(context, apis, callbacks);
        }
    }

    private GoogleApiClient(Context context, Map<Api<?>, Object> apis, List<ConnectionCallbacks> callbacks)
    {
        this.context = context;
        this.apis = apis;
        this.callbacks = callbacks;
    }

    public Context getContext()
    {
        return context;
    }

    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api)
    {
        return (O) apis.get(api);
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit)
    {
        boolean connecting;
        synchronized (this) {
            connecting = !connected;
            if (connecting) {
                for (Api<?> api : apis.keySet()) {
                    connect(api);
                }
                connected = true;
            }
        }
        if (connecting) {
            for (ConnectionCallbacks cb : callbacks) {
                cb.onConnected(null);
            }
        }
        // The timeout is ignored and the result is always SUCCESS, whereas Play services can
        // return TIMEOUT or other errors.
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    private <O> void connect(Api<O> api)
    {
        api.connect(this, getOptions(api));
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isConnecting()
    {
        // Always false here, since connecting finishes inside blockingConnect.
        return false;
    }

    public synchronized void disconnect()
    {
        if (connected) {
            connected = false;
            for (Api<?> api : apis.keySet()) {
                disconnect(api);
            }
        }
    }

    private <O> void disconnect(Api<O> api)
    {
        api.disconnect(this, getOptions(api));
    }
}
