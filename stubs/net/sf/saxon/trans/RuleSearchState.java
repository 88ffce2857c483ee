// Stand-in for the host engine's class net.sf.saxon.trans.RuleSearchState: the state of one search for a rule.
package net.sf.saxon.trans;

public class RuleSearchState {

    private int count;

    /** Count a rule that the search had to consider. */
    public void count() {
        count++;
    }
}
