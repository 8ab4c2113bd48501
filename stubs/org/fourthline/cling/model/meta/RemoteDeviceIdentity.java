// Stand-in for Cling's org.fourthline.cling.model.meta.RemoteDeviceIdentity (UPnP library): where the device's description is.
package org.fourthline.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity {
    private final URL descriptorURL;

    public RemoteDeviceIdentity(URL descriptorURL) { this.descriptorURL = descriptorURL; }

    public URL getDescriptorURL() { return descriptorURL; }
}
