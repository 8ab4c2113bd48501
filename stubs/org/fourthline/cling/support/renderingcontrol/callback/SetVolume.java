// Stand-in for Cling's org.fourthline.cling.support.renderingcontrol.callback.SetVolume (UPnP library): RenderingControl SetVolume, instance 0, Master channel.
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class SetVolume extends ActionCallback {
    public SetVolume(Service<?, ?> service, long newVolume) {
        super(new ActionInvocation(service, "SetVolume"));
        actionInvocation.setInput("InstanceID", 0);
        actionInvocation.setInput("Channel", "Master");
        // No range check; Cling's wraps the volume in UnsignedIntegerTwoBytes, which rejects
        // negatives.
        actionInvocation.setInput("DesiredVolume", newVolume);
    }
}
