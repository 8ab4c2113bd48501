// Stand-in for Cling's org.fourthline.cling.support.model.DIDLContent (UPnP library): containers and items of a DIDL-Lite document.
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

/**
 * Holds only containers and items; Cling's also keeps desc metadata.
 */
public class DIDLContent {
    private final List<Container> containers = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();

    public List<Container> getContainers() { return containers; }
    public List<Item> getItems() { return items; }
    public void addContainer(Container c) { containers.add(c); }
    public void addItem(Item i) { items.add(i); }
}
