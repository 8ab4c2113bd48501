// Stand-in for Cling's org.fourthline.cling.support.renderingcontrol.callback.GetVolume (UPnP library): RenderingControl GetVolume, instance 0, Master channel.
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class GetVolume extends ActionCallback {
    public GetVolume(Service<?, ?> service) {
        super(new ActionInvocation(service, "GetVolume"));
        actionInvocation.setInput("InstanceID", 0);
        actionInvocation.setInput("Channel", "Master");
    }

    @Override
    public void success(ActionInvocation invocation) {
        // A CurrentVolume that is not a number throws here, instead of going to failure() as in
        // Cling.
        received(invocation, Integer.parseInt(invocation.getOutput("CurrentVolume")));
    }

    public abstract void received(ActionInvocation actionInvocation, int currentVolume);
}
