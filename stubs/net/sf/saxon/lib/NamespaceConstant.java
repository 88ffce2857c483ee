// Stand-in for the host engine's class net.sf.saxon.lib.NamespaceConstant.
package net.sf.saxon.lib;

public final class NamespaceConstant {

    public static final String XML = "http://www.w3.org/XML/1998/namespace";
    public static final String SCHEMA = "http://www.w3.org/2001/XMLSchema";
    public static final String SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String FN = "http://www.w3.org/2005/xpath-functions";
    public static final String LOCAL = "http://www.w3.org/2005/xquery-local-functions";
    public static final String MAP_FUNCTIONS = "http://www.w3.org/2005/xpath-functions/map";
    public static final String ARRAY_FUNCTIONS = "http://www.w3.org/2005/xpath-functions/array";
    public static final String MATH = "http://www.w3.org/2005/xpath-functions/math";
    public static final String SAXON = "http://saxon.sf.net/";

    /** The namespaces in which an XQuery 3.0 module may declare no functions or variables. */
    public static boolean isReservedInQuery30(String uri) {
        return uri.equals(FN) || uri.equals(XML) || uri.equals(SCHEMA) || uri.equals(SCHEMA_INSTANCE) || uri.equals(MATH);
    }

    /** XQuery 3.1 adds the map and array function namespaces. */
    public static boolean isReservedInQuery31(String uri) {
        return isReservedInQuery30(uri) || uri.equals(MAP_FUNCTIONS) || uri.equals(ARRAY_FUNCTIONS);
    }
}
