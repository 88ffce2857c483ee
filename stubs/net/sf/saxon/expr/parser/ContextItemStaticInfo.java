// Stand-in for the host engine's class net.sf.saxon.expr.parser.ContextItemStaticInfo.
package net.sf.saxon.expr.parser;

public class ContextItemStaticInfo {

    public static final ContextItemStaticInfo DEFAULT = new ContextItemStaticInfo();
}
