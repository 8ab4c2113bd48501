// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.SetAVTransportURI (UPnP library): AVTransport SetAVTransportURI, instance 0.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class SetAVTransportURI extends ActionCallback {
    /**
     * Instance 0 only; Cling's also has instanceId and metadata-less constructors.
     */
    public SetAVTransportURI(Service<?, ?> service, String uri, String metadata) {
        super(new ActionInvocation(service, "SetAVTransportURI"));
        actionInvocation.setInput("InstanceID", 0);
        actionInvocation.setInput("CurrentURI", uri);
        actionInvocation.setInput("CurrentURIMetaData", metadata);
    }
}
