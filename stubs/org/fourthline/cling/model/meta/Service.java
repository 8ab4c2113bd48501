// Stand-in for Cling's org.fourthline.cling.model.meta.Service (UPnP library): one service of a device.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDAServiceType;

public class Service<D, S> {
    private final UDAServiceType serviceType;
    private Device<?, ?, ?> device;

    public Service(UDAServiceType serviceType) { this.serviceType = serviceType; }

    public UDAServiceType getServiceType() { return serviceType; }
    public Device<?, ?, ?> getDevice() { return device; }
    void setDevice(Device<?, ?, ?> device) { this.device = device; }
}
