// Stand-in for Cling's org.fourthline.cling.model.types.UDAServiceType (UPnP library): urn:schemas-upnp-org:service:<type>:<version>.
package org.fourthline.cling.model.types;

/**
 * Equality is by identity here; Cling compares namespace, type and version.
 */
public class UDAServiceType {
    private final String type;
    private final int version;

    public UDAServiceType(String type) { this(type, 1); }

    public UDAServiceType(String type, int version) {
        this.type = type;
        this.version = version;
    }

    public String getType() { return type; }

    public boolean implementsVersion(UDAServiceType that) {
        return type.equals(that.type) && version >= that.version;
    }

    @Override
    public String toString() { return "urn:schemas-upnp-org:service:" + type + ":" + version; }
}
