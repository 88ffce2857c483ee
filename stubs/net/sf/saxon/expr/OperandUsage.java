// Stand-in for the host engine's enum net.sf.saxon.expr.OperandUsage: how an expression uses the value of an operand,
// in the terms of the XSLT 3.0 streamability rules.
package net.sf.saxon.expr;

public enum OperandUsage {
    ABSORPTION, INSPECTION, TRANSMISSION, NAVIGATION
}
