// Stand-in for the host engine's interface net.sf.saxon.ma.map.MapItem: a map, whose entries map atomic keys to values.
package net.sf.saxon.ma.map;

import net.sf.saxon.om.Function;

public interface MapItem extends Function, Iterable<KeyValuePair> {

    boolean isEmpty();
}
