// Stand-in for Cling's org.fourthline.cling.model.message.UpnpResponse (UPnP library): the HTTP status of a reply.
package org.fourthline.cling.model.message;

public class UpnpResponse {
    private final int statusCode;
    private final String statusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() { return statusCode; }

    @Override
    public String toString() { return statusCode + " " + statusMessage; }
}
