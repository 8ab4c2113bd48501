// Stand-in for Cling's org.fourthline.cling.support.model.MediaInfo (UPnP library): AVTransport GetMediaInfo answer.
package org.fourthline.cling.support.model;

/**
 * Keeps only three of the fields that Cling's MediaInfo carries.
 */
public class MediaInfo {
    private final String currentURI, currentURIMetaData, mediaDuration;

    public MediaInfo(String currentURI, String currentURIMetaData, String mediaDuration) {
        this.currentURI = currentURI;
        this.currentURIMetaData = currentURIMetaData;
        this.mediaDuration = mediaDuration;
    }

    public String getCurrentURI() { return currentURI; }
    public String getCurrentURIMetaData() { return currentURIMetaData; }
    public String getMediaDuration() { return mediaDuration; }
}
