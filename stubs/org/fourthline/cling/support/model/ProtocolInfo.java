// Stand-in for Cling's org.fourthline.cling.support.model.ProtocolInfo (UPnP library): "<protocol>:<network>:<contentFormat>:<additionalInfo>".
package org.fourthline.cling.support.model;

public class ProtocolInfo {
    private final String[] fields;

    public ProtocolInfo(String s) {
        String[] f = s.trim().split(":", 4);
        if (f.length != 4) throw new IllegalArgumentException("Can't parse ProtocolInfo string: " + s);
        fields = f;
    }

    public Protocol getProtocol() { return Protocol.value(fields[0]); }
    public String getContentFormat() { return fields[2]; }

    // null unless the content format is a "type/subtype" mime type
    public MimeType getContentFormatMimeType() {
        String[] m = fields[2].split(";")[0].split("/");
        return m.length == 2 && !m[0].isEmpty() && !m[1].isEmpty() ? new MimeType(m[0], m[1]) : null;
    }

    @Override
    public String toString() { return String.join(":", fields); }

    // Stands in for org.seamless.util.MimeType, which Cling returns here.
    public static class MimeType {
        private final String type, subtype;

        MimeType(String type, String subtype) {
            this.type = type;
            this.subtype = subtype;
        }

        public String getType() { return type; }
        public String getSubtype() { return subtype; }
    }
}
