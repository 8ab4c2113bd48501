// Stand-in for Cling's org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable (UPnP library): the
// AVTransport LastChange variables the app reads.
package org.fourthline.cling.support.avtransport.lastchange;

import java.net.URI;

import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.model.TransportAction;

/**
 * Defines only four of the variable classes found in Cling's AVTransportVariable.
 */
public class AVTransportVariable {
    public static class TransportState extends EventedValue<org.fourthline.cling.support.model.TransportState> {
        public TransportState(org.fourthline.cling.support.model.TransportState value) { super(value); }
    }

    public static class CurrentTrackURI extends EventedValue<URI> {
        public CurrentTrackURI(URI value) { super(value); }
    }

    public static class CurrentMediaDuration extends EventedValue<String> {
        public CurrentMediaDuration(String value) { super(value); }
    }

    public static class CurrentTransportActions extends EventedValue<TransportAction[]> {
        public CurrentTransportActions(TransportAction[] value) { super(value); }
    }
}
