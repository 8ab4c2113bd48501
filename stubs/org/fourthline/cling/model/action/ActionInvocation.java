// Stand-in for Cling's org.fourthline.cling.model.action.ActionInvocation (UPnP library): one action call on a service,
// its input arguments and, once answered, its output arguments (as the strings that travel in SOAP).
package org.fourthline.cling.model.action;

import java.util.HashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.Service;

public class ActionInvocation {
    private final Service<?, ?> service;
    private final String action;
    private final Map<String, String> input = new HashMap<>();
    private final Map<String, String> output = new HashMap<>();

    public ActionInvocation(Service<?, ?> service, String action) {
        this.service = service;
        this.action = action;
    }

    public Service<?, ?> getService() { return service; }
    public String getAction() { return action; }
    public String getInput(String name) { return input.get(name); }
    public void setInput(String name, Object value) { input.put(name, value == null ? null : value.toString()); }
    public synchronized String getOutput(String name) { return output.get(name); }
    public synchronized void setOutput(String name, Object value) { output.put(name, value == null ? null : value.toString()); }
}
