// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Stop (UPnP library): AVTransport Stop, instance 0.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class Stop extends ActionCallback {
    /**
     * Instance 0 only; Cling's constructor can take another.
     */
    public Stop(Service<?, ?> service) {
        super(new ActionInvocation(service, "Stop"));
        actionInvocation.setInput("InstanceID", 0);
    }
}
