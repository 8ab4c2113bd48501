// Stand-in for Cling's org.fourthline.cling.support.model.Res (UPnP library): a DIDL-Lite resource (its URL and attributes).
package org.fourthline.cling.support.model;

/**
 * Immutable with six fields; Cling's Res also has setters and carries sample frequency, audio
 * channels, color depth and protection.
 */
public class Res {
    private final ProtocolInfo protocolInfo;
    private final Long size;
    private final String duration;
    private final Long bitrate;
    private final String resolution;
    private final String value;

    public Res(ProtocolInfo protocolInfo, Long size, String duration, Long bitrate, String resolution, String value) {
        this.protocolInfo = protocolInfo;
        this.size = size;
        this.duration = duration;
        this.bitrate = bitrate;
        this.resolution = resolution;
        this.value = value;
    }

    public ProtocolInfo getProtocolInfo() { return protocolInfo; }
    public Long getSize() { return size; }
    public String getDuration() { return duration; }
    public Long getBitrate() { return bitrate; }
    public String getResolution() { return resolution; }
    public String getValue() { return value; }
    public int getResolutionX() { return resolutionPart(0); }
    public int getResolutionY() { return resolutionPart(1); }

    // "WxH"; 0 when absent or malformed
    private int resolutionPart(int i) {
        if (resolution == null || !resolution.matches("\\d+x\\d+")) return 0;
        return Integer.parseInt(resolution.split("x")[i]);
    }
}
