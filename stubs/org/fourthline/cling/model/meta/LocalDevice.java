// Stand-in for Cling's org.fourthline.cling.model.meta.LocalDevice (UPnP library): a device hosted by this stack;
// the app only names the type (the stand-in stack hosts none).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDADeviceType;

public abstract class LocalDevice extends Device<String, LocalDevice, Service<?, ?>> {
    protected LocalDevice(String udn, UDADeviceType type, DeviceDetails details, Service<?, ?>[] services) {
        super(udn, type, details, services);
    }
}
