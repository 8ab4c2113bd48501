// Stand-in for Cling's org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser (UPnP library).
package org.fourthline.cling.support.avtransport.lastchange;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.lastchange.LastChangeParser;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportState;
import org.w3c.dom.Element;

public class AVTransportLastChangeParser extends LastChangeParser {
    @Override
    protected EventedValue<?> createValue(String name, Element element) throws Exception {
        String val = element.getAttribute("val");
        // Only these four variables are read here; any other name gives null and is left out,
        // while Cling's parser covers every AVTransport variable.
        switch (name) {
            case "TransportState":
                return new AVTransportVariable.TransportState(TransportState.valueOf(val));
            case "CurrentTrackURI":
                return new AVTransportVariable.CurrentTrackURI(val.isEmpty() ? null : new URI(val));
            case "CurrentMediaDuration":
                return new AVTransportVariable.CurrentMediaDuration(val);
            case "CurrentTransportActions":
                List<TransportAction> actions = new ArrayList<>();
                for (String a : val.split(",")) if (!a.trim().isEmpty()) actions.add(TransportAction.valueOf(a.trim()));
                return new AVTransportVariable.CurrentTransportActions(actions.toArray(new TransportAction[0]));
            default:
                return null;
        }
    }
}
