// Stand-in for the host engine's class net.sf.saxon.value.ObjectValue: an item that wraps a Java object.
package net.sf.saxon.value;

import net.sf.saxon.om.Item;

public class ObjectValue<T> implements Item {

    private final T value;

    public ObjectValue(T value) {
        this.value = value;
    }

    public T getObject() {
        return value;
    }

    public String getStringValue() {
        return value.toString();
    }
}
