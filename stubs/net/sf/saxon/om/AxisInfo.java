// Stand-in for the host engine's class net.sf.saxon.om.AxisInfo.
package net.sf.saxon.om;

public class AxisInfo {

    public static final byte ATTRIBUTE = 2;
    public static final byte CHILD = 3;
}
