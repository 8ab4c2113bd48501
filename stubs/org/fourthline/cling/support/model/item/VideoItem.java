// Stand-in for Cling's org.fourthline.cling.support.model.item.VideoItem (UPnP library): an item of class object.item.videoItem*.
package org.fourthline.cling.support.model.item;

import java.util.List;

import org.fourthline.cling.support.model.Res;

public class VideoItem extends Item {
    public VideoItem(String id, String parentID, String title, List<Res> resources) {
        super(id, parentID, title, resources);
    }
}
