// Stand-in for the host engine's class net.sf.saxon.value.ObjectValue: an item that wraps a Java object.
package net.sf.saxon.value;

import net.sf.saxon.om.Item;

public class ObjectValue<T> implements Item {

    private final T object;

    public ObjectValue(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public String getStringValue() {
        return object.toString();
    }
}
