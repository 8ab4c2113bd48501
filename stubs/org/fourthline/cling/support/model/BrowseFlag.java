// Stand-in for Cling's org.fourthline.cling.support.model.BrowseFlag (UPnP library); toString gives the protocol value.
package org.fourthline.cling.support.model;

public enum BrowseFlag {
    METADATA("BrowseMetadata"), DIRECT_CHILDREN("BrowseDirectChildren");

    private final String protocolString;

    BrowseFlag(String protocolString) { this.protocolString = protocolString; }

    @Override
    public String toString() { return protocolString; }
}
