// Stand-in for the host engine's class net.sf.saxon.expr.instruct.WithParam: an xsl:with-param (the stand-in's calls
// pass none).
package net.sf.saxon.expr.instruct;

/**
 * Empty in this stub; Saxon's WithParam holds the parameter's name, its value expression and
 * whether it is tunnelled.
 */
public class WithParam {
}
