// Stand-in for Cling's org.fourthline.cling.support.lastchange.EventedValue (UPnP library): one variable of a LastChange event.
package org.fourthline.cling.support.lastchange;

public abstract class EventedValue<V> {
    private final V value;

    protected EventedValue(V value) { this.value = value; }

    public V getValue() { return value; }
}
