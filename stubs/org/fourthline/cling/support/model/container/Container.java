// Stand-in for Cling's org.fourthline.cling.support.model.container.Container (UPnP library): a DIDL-Lite container.
package org.fourthline.cling.support.model.container;

public class Container {
    private final String id, title;

    public Container(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
}
