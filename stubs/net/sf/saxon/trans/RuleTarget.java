// Stand-in for the host engine's interface net.sf.saxon.trans.RuleTarget: what a rule invokes, such as a template.
package net.sf.saxon.trans;

public interface RuleTarget {
}
