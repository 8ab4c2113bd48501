// Stand-in for Cling's org.fourthline.cling.support.contentdirectory.callback.Browse (UPnP library): ContentDirectory
// Browse; the Result is parsed into a DIDLContent for received().
package org.fourthline.cling.support.contentdirectory.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;

public abstract class Browse extends ActionCallback {
    public enum Status { NO_CONTENT, LOADING, OK }

    public Browse(Service<?, ?> service, String objectID, BrowseFlag flag, String filter, long firstResult, Long maxResults) {
        super(new ActionInvocation(service, "Browse"));
        actionInvocation.setInput("ObjectID", objectID);
        actionInvocation.setInput("BrowseFlag", flag);
        actionInvocation.setInput("Filter", filter);
        actionInvocation.setInput("StartingIndex", firstResult);
        actionInvocation.setInput("RequestedCount", maxResults == null ? 0L : maxResults);
        // Sort criteria are always sent empty here; Cling's Browse takes them as extra constructor
        // arguments.
        actionInvocation.setInput("SortCriteria", "");
    }

    @Override
    public void run() {
        updateStatus(Status.LOADING);
        super.run();
    }

    @Override
    public void success(ActionInvocation invocation) {
        DIDLContent didl;
        try {
            didl = new DIDLParser().parse(invocation.getOutput("Result"));
        } catch (Exception e) {
            failure(invocation, null, "Can't parse DIDL XML response: " + e);
            return;
        }
        received(invocation, didl);
        // Here NO_CONTENT follows from the parsed content being empty, while Cling decides it from
        // the returned count and an empty Result before parsing.
        updateStatus(didl.getContainers().isEmpty() && didl.getItems().isEmpty() ? Status.NO_CONTENT : Status.OK);
    }

    public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

    public abstract void updateStatus(Status status);
}
