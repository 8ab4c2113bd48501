// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.Seek (UPnP library): AVTransport Seek, instance 0.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.SeekMode;

/**
 * success stays abstract; Cling's Seek implements it, only logging.
 */
public abstract class Seek extends ActionCallback {
    public Seek(Service<?, ?> service, SeekMode mode, String target) {
        super(new ActionInvocation(service, "Seek"));
        actionInvocation.setInput("InstanceID", 0);
        actionInvocation.setInput("Unit", mode);
        actionInvocation.setInput("Target", target);
    }
}
