// Stand-in for Cling's org.fourthline.cling.support.avtransport.callback.GetMediaInfo (UPnP library): AVTransport GetMediaInfo.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.model.MediaInfo;

public abstract class GetMediaInfo extends ActionCallback {
    public GetMediaInfo(UnsignedIntegerFourBytes instanceId, Service<?, ?> service) {
        super(new ActionInvocation(service, "GetMediaInfo"));
        actionInvocation.setInput("InstanceID", instanceId);
    }

    @Override
    public void success(ActionInvocation invocation) {
        // Only CurrentURI, CurrentURIMetaData and MediaDuration are read here; Cling's MediaInfo
        // takes every output argument.
        received(invocation, new MediaInfo(invocation.getOutput("CurrentURI"), invocation.getOutput("CurrentURIMetaData"),
                invocation.getOutput("MediaDuration")));
    }

    public abstract void received(ActionInvocation invocation, MediaInfo mediaInfo);
}
