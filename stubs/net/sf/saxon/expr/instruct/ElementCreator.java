// Stand-in for the host engine's class net.sf.saxon.expr.instruct.ElementCreator: the base of the instructions that
// construct an element.
package net.sf.saxon.expr.instruct;

public abstract class ElementCreator extends Instruction {
}
