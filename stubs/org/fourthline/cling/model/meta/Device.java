// Stand-in for Cling's org.fourthline.cling.model.meta.Device (UPnP library): a device's identity, type, details, icons and services.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceType;

public abstract class Device<DI, D, S extends Service<?, ?>> {
    private final DI identity;
    private final UDADeviceType type;
    private final DeviceDetails details;
    private final S[] services;

    protected Device(DI identity, UDADeviceType type, DeviceDetails details, S[] services) {
        this.identity = identity;
        this.type = type;
        this.details = details;
        this.services = services;
        for (S s : services) s.setDevice(this);
    }

    public DI getIdentity() { return identity; }
    public UDADeviceType getType() { return type; }
    public DeviceDetails getDetails() { return details; }
    public Icon[] getIcons() { return new Icon[0]; }

    public String getDisplayString() {
        return details.getModelDetails().getModelName() + " (" + type + ")";
    }

    // The first service of that type whose version is at least the one asked for.
    public S findService(UDAServiceType serviceType) {
        for (S s : services) if (s.getServiceType().implementsVersion(serviceType)) return s;
        return null;
    }
}
