// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Pause (UPnP library): AVTransport Pause.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

/**
 * success stays abstract here; Cling's Pause implements it, only logging.
 */
public abstract class Pause extends ActionCallback {
    public Pause(UnsignedIntegerFourBytes instanceId, Service<?, ?> service) {
        super(new ActionInvocation(service, "Pause"));
        actionInvocation.setInput("InstanceID", instanceId);
    }
}
