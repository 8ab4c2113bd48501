// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.GetTransportInfo (UPnP library): AVTransport GetTransportInfo, instance 0.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;

public abstract class GetTransportInfo extends ActionCallback {
    public GetTransportInfo(Service<?, ?> service) {
        super(new ActionInvocation(service, "GetTransportInfo"));
        actionInvocation.setInput("InstanceID", 0);
    }

    @Override
    public void success(ActionInvocation invocation) {
        // An unknown or missing state throws here, where Cling's TransportInfo maps unknown ones
        // to CUSTOM.
        received(invocation, new TransportInfo(TransportState.valueOf(invocation.getOutput("CurrentTransportState"))));
    }

    public abstract void received(ActionInvocation invocation, TransportInfo transportInfo);
}
