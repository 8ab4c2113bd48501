// Stand-in for Cling's org.fourthline.cling.support.lastchange.LastChangeParser (UPnP library): turns one variable
// element of a LastChange event into its typed value (null for a variable it does not know).
package org.fourthline.cling.support.lastchange;

import org.w3c.dom.Element;

public abstract class LastChangeParser {
    protected abstract EventedValue<?> createValue(String name, Element element) throws Exception;
}
