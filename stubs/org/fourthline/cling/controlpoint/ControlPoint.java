// Stand-in for Cling's org.fourthline.cling.controlpoint.ControlPoint (UPnP library): sends actions, subscriptions and
// searches to the stand-in network (standin.UpnpNetwork); every answer comes later on another thread.
package org.fourthline.cling.controlpoint;

import java.util.concurrent.Future;

import org.fourthline.cling.registry.Registry;

import standin.UpnpNetwork;

public class ControlPoint {
    private final Registry registry;

    public ControlPoint(Registry registry) { this.registry = registry; }

    public Future<?> execute(ActionCallback callback) {
        callback.setControlPoint(this);
        return UpnpNetwork.get().later(callback);
    }

    public void execute(SubscriptionCallback callback) {
        callback.setControlPoint(this);
        UpnpNetwork.get().later(callback);
    }

    public void search() { UpnpNetwork.get().search(registry); }
}
