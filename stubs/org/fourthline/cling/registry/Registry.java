// Stand-in for Cling's org.fourthline.cling.registry.Registry (UPnP library): the devices this control point knows, and
// the listeners told when one is added or removed.
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

import standin.UpnpNetwork;

public class Registry {
    private final Set<RemoteDevice> devices = new LinkedHashSet<>();
    private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<>();

    public synchronized Collection<Device<?, ?, ?>> getDevices() { return new ArrayList<>(devices); }
    public void addListener(DefaultRegistryListener listener) { listeners.add(listener); }
    public void removeListener(DefaultRegistryListener listener) { listeners.remove(listener); }

    // Nothing here expires, so there is no maintenance to suspend.
    public void pause() {}
    public void resume() {}

    public boolean addDevice(RemoteDevice device) {
        synchronized (this) { if (!devices.add(device)) return false; }
        for (DefaultRegistryListener l : listeners) l.remoteDeviceAdded(this, device);
        return true;
    }

    public boolean removeDevice(RemoteDevice device) {
        synchronized (this) { if (!devices.remove(device)) return false; }
        for (DefaultRegistryListener l : listeners) l.remoteDeviceRemoved(this, device);
        return true;
    }

    public void shutdown() {
        UpnpNetwork.get().detach(this);
        synchronized (this) { devices.clear(); }
        listeners.clear();
    }
}
