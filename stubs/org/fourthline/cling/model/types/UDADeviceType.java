// Stand-in for Cling's org.fourthline.cling.model.types.UDADeviceType (UPnP library): urn:schemas-upnp-org:device:<type>:<version>.
package org.fourthline.cling.model.types;

/**
 * No getters here; Cling's offers getType, getVersion and implementsVersion.
 */
public class UDADeviceType {
    private final String type;
    private final int version;

    public UDADeviceType(String type, int version) {
        this.type = type;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDADeviceType && type.equals(((UDADeviceType) o).type) && version == ((UDADeviceType) o).version;
    }

    @Override
    public int hashCode() { return type.hashCode() * 31 + version; }

    @Override
    public String toString() { return "urn:schemas-upnp-org:device:" + type + ":" + version; }
}
