// Stand-in for Cling's org.fourthline.cling.support.model.Protocol (UPnP library): the transport of a protocolInfo.
package org.fourthline.cling.support.model;

public enum Protocol {
    HTTP_GET("http-get"), OTHER(null);

    private final String protocolString;

    Protocol(String protocolString) { this.protocolString = protocolString; }

    public static Protocol value(String s) {
        for (Protocol p : values()) if (s.equals(p.protocolString)) return p;
        return OTHER;
    }
}
