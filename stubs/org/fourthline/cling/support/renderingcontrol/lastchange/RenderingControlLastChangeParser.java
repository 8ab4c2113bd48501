// Stand-in for Cling's org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser (UPnP library).
package org.fourthline.cling.support.renderingcontrol.lastchange;

import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.lastchange.LastChangeParser;
import org.fourthline.cling.support.model.ChannelVolume;
import org.w3c.dom.Element;

public class RenderingControlLastChangeParser extends LastChangeParser {
    @Override
    protected EventedValue<?> createValue(String name, Element element) {
        if (!"Volume".equals(name)) return null;
        // The channel attribute is ignored here, while Cling's ChannelVolume keeps it.
        return new RenderingControlVariable.Volume(new ChannelVolume(Integer.valueOf(element.getAttribute("val"))));
    }
}
