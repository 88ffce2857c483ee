// Stand-in for the host engine's class net.sf.saxon.tree.util.AttributeCollectionImpl: a list of attributes.
package net.sf.saxon.tree.util;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SimpleType;

public class AttributeCollectionImpl {

    private final List<Object[]> attributes = new ArrayList<Object[]>();

    public AttributeCollectionImpl(Configuration config) {
    }

    public void clear() {
        attributes.clear();
    }

    public Location getLocation(int index) {
        return (Location) attributes.get(index)[4];
    }

    public void addAttribute(NodeName nodeName, SimpleType type, String value, Location locationId, int properties) {
        attributes.add(new Object[]{nodeName, type, value, properties, locationId});
    }

    public int getLength() {
        return attributes.size();
    }

    public NodeName getNodeName(int index) {
        return (NodeName) attributes.get(index)[0];
    }

    public SimpleType getTypeAnnotation(int index) {
        return (SimpleType) attributes.get(index)[1];
    }

    public String getValue(int index) {
        return (String) attributes.get(index)[2];
    }

    public int getProperties(int index) {
        return (Integer) attributes.get(index)[3];
    }
}
