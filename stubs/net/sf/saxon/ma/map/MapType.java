// Stand-in for the host engine's class net.sf.saxon.ma.map.MapType: the type map(*).
package net.sf.saxon.ma.map;

import net.sf.saxon.type.FunctionItemType;

public class MapType implements FunctionItemType {

    public static final MapType ANY_MAP_TYPE = new MapType();
}
