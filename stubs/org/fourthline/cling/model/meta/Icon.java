// Stand-in for Cling's org.fourthline.cling.model.meta.Icon (UPnP library).
package org.fourthline.cling.model.meta;

import java.net.URI;

public class Icon {
    private final URI uri;

    public Icon(URI uri) { this.uri = uri; }

    public URI getUri() { return uri; }
}
