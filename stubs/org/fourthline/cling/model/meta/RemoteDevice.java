// Stand-in for Cling's org.fourthline.cling.model.meta.RemoteDevice (UPnP library): a device found on the network.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDADeviceType;

public class RemoteDevice extends Device<RemoteDeviceIdentity, RemoteDevice, Service<?, ?>> {
    public RemoteDevice(RemoteDeviceIdentity identity, UDADeviceType type, DeviceDetails details, Service<?, ?>... services) {
        super(identity, type, details, services);
    }
}
