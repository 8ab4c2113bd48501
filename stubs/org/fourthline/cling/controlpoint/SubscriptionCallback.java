// Stand-in for Cling's org.fourthline.cling.controlpoint.SubscriptionCallback (UPnP library): a GENA subscription to a
// service of the stand-in network; events arrive on another thread through eventReceived.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;

import standin.UpnpNetwork;

public abstract class SubscriptionCallback implements Runnable {
    private final Service<?, ?> service;
    private GENASubscription subscription;
    private ControlPoint controlPoint;

    protected SubscriptionCallback(Service<?, ?> service, int requestedDurationSeconds) {
        this.service = service; // renewed for as long as it lasts, so the duration asked for plays no part
    }

    public Service<?, ?> getService() { return service; }
    public synchronized GENASubscription getSubscription() { return subscription; }
    public ControlPoint getControlPoint() { return controlPoint; }
    public void setControlPoint(ControlPoint controlPoint) { this.controlPoint = controlPoint; }

    @Override
    public synchronized void run() {
        GENASubscription sub = new GENASubscription(service, s -> {
            if (s.isActive()) eventReceived(s); else ended(s, s.getCancelReason(), null);
        });
        try {
            UpnpNetwork.get().subscribe(sub);
        } catch (Exception e) {
            failed(sub, null, e);
            return;
        }
        subscription = sub;
        established(sub);
    }

    public synchronized void end() {
        if (subscription == null) return;
        UpnpNetwork.get().unsubscribe(subscription);
        ended(subscription, null, null);
        subscription = null;
    }

    protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception) {
        failed(subscription, responseStatus, exception, exception == null ? null : exception.toString());
    }

    protected abstract void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg);

    protected abstract void established(GENASubscription subscription);

    protected abstract void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus);

    protected abstract void eventReceived(GENASubscription subscription);

    /**
     * Never called here, unlike Cling, which reports gaps in event sequence numbers through it.
     */
    protected abstract void eventsMissed(GENASubscription subscription, int numberOfMissedEvents);
}
