// Stand-in for Cling's org.fourthline.cling.support.model.PositionInfo (UPnP library): AVTransport GetPositionInfo answer.
package org.fourthline.cling.support.model;

import org.fourthline.cling.model.ModelUtil;

public class PositionInfo {
    private final String trackDuration, relTime;

    public PositionInfo(String trackDuration, String relTime) {
        this.trackDuration = trackDuration;
        this.relTime = relTime;
    }

    // TrackDuration - RelTime; a time that is not given (e.g. NOT_IMPLEMENTED) counts as 0
    public long getTrackRemainingSeconds() {
        return Math.max(ModelUtil.fromTimeString(trackDuration), 0) - Math.max(ModelUtil.fromTimeString(relTime), 0);
    }
}
