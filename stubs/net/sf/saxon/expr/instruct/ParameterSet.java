// Stand-in for the host engine's class net.sf.saxon.expr.instruct.ParameterSet: the values of the with-params passed to
// a template (the stand-in's calls pass none).
package net.sf.saxon.expr.instruct;

/**
 * Holds nothing in this stub; Saxon's ParameterSet keeps each parameter's id and value.
 */
public class ParameterSet {
}
