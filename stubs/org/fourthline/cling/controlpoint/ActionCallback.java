// Stand-in for Cling's org.fourthline.cling.controlpoint.ActionCallback (UPnP library): runs one action invocation on
// the network and reports success or failure. Subclasses in the app call their own outer members from inside, so this
// class exposes no other names than Cling's (actionInvocation, controlPoint, run, ...).
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

import standin.UpnpNetwork;

public abstract class ActionCallback implements Runnable {
    protected final ActionInvocation actionInvocation;
    protected ControlPoint controlPoint;

    protected ActionCallback(ActionInvocation actionInvocation) { this.actionInvocation = actionInvocation; }

    public ActionInvocation getActionInvocation() { return actionInvocation; }
    public ControlPoint getControlPoint() { return controlPoint; }
    public ActionCallback setControlPoint(ControlPoint controlPoint) { this.controlPoint = controlPoint; return this; }

    @Override
    public void run() {
        try {
            UpnpNetwork.get().invoke(actionInvocation);
        } catch (ActionException e) {
            failure(actionInvocation, new UpnpResponse(500, "Internal Server Error"),
                    "Error: " + e.getMessage() + " (" + e.getErrorCode() + ")");
            return;
        } catch (Exception e) {
            failure(actionInvocation, null, "Connection error: " + e.getMessage());
            return;
        }
        success(actionInvocation);
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
