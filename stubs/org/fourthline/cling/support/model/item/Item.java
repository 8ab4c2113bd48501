// Stand-in for Cling's org.fourthline.cling.support.model.item.Item (UPnP library): a DIDL-Lite item and its resources.
package org.fourthline.cling.support.model.item;

import java.util.List;

import org.fourthline.cling.support.model.Res;

/**
 * Only the first resource is reachable; Cling's Item also offers getResources.
 */
public class Item {
    private final String id, parentID, title;
    private final List<Res> resources;

    public Item(String id, String parentID, String title, List<Res> resources) {
        this.id = id;
        this.parentID = parentID;
        this.title = title;
        this.resources = resources;
    }

    public String getId() { return id; }
    public String getParentID() { return parentID; }
    public String getTitle() { return title; }
    public Res getFirstResource() { return resources.isEmpty() ? null : resources.get(0); }
}
