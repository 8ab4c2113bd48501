// Stand-in for Cling's org.fourthline.cling.model.gena.GENASubscription (UPnP library): an event subscription to a
// service; getCurrentValues holds the evented state variables as last received (e.g. "LastChange" -> its XML).
package org.fourthline.cling.model.gena;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.fourthline.cling.model.meta.Service;

public class GENASubscription {
    private final Service<?, ?> service;
    private final Consumer<GENASubscription> receiver;
    private final Map<String, String> currentValues = new ConcurrentHashMap<>();
    private volatile boolean active = true;
    private volatile CancelReason cancelReason;

    public GENASubscription(Service<?, ?> service, Consumer<GENASubscription> receiver) {
        this.service = service;
        this.receiver = receiver;
    }

    public Service<?, ?> getService() { return service; }
    public Map<String, String> getCurrentValues() { return currentValues; }
    public boolean isActive() { return active; }
    public CancelReason getCancelReason() { return cancelReason; }

    // Ended by the subscriber (reason null) or by the publisher, who tells the subscriber once more.
    public void cancel(CancelReason reason) {
        if (!active) return;
        active = false;
        cancelReason = reason;
        if (reason != null) receiver.accept(this);
    }

    // An event message from the publisher: store the variable, then tell the subscriber.
    public void receive(String variable, String value) {
        if (!active) return;
        currentValues.put(variable, value);
        receiver.accept(this);
    }
}
