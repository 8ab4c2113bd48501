// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Play (UPnP library): AVTransport Play, instance 0, speed 1.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

/**
 * success stays abstract; Cling's Play implements it, only logging.
 */
public abstract class Play extends ActionCallback {
    public Play(Service<?, ?> service) {
        super(new ActionInvocation(service, "Play"));
        actionInvocation.setInput("InstanceID", 0);
        actionInvocation.setInput("Speed", "1");
    }
}
