// Stand-in for Cling's org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlVariable (UPnP library).
package org.fourthline.cling.support.renderingcontrol.lastchange;

import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.model.ChannelVolume;

/**
 * Only Volume here; Cling's also defines Mute.
 */
public class RenderingControlVariable {
    public static class Volume extends EventedValue<ChannelVolume> {
        public Volume(ChannelVolume value) { super(value); }
    }
}
