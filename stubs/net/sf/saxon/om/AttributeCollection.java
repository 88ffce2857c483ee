// Stand-in for the host engine's class net.sf.saxon.om.AttributeCollection: the attributes of one start tag.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.Location;

public class AttributeCollection {

    private final List<NodeName> names = new ArrayList<NodeName>();
    private final List<String> values = new ArrayList<String>();
    private final List<Location> locations = new ArrayList<Location>();

    public void addAttribute(NodeName name, String value, Location location) {
        names.add(name);
        values.add(value);
        locations.add(location);
    }

    public int getLength() {
        return names.size();
    }

    public NodeName getNodeName(int index) {
        return names.get(index);
    }

    public String getQName(int index) {
        return names.get(index).getDisplayName();
    }

    public String getValue(int index) {
        return values.get(index);
    }

    public Location getLocation(int index) {
        return locations.get(index);
    }

    /** The value of the attribute with this namespace URI and local name, or null. */
    public String getValue(String uri, String localName) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).hasURI(uri) && names.get(i).getLocalPart().equals(localName)) {
                return values.get(i);
            }
        }
        return null;
    }
}
