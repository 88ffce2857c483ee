// Stand-in for the host engine's interface net.sf.saxon.expr.XPathContext: a controller, a focus and a stack frame.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.expr.sort.MergeGroupingIterator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;

public interface XPathContext {

    Controller getController();

    Configuration getConfiguration();

    SequenceReceiver getReceiver();

    /** The implicit timezone, in minutes from UTC. */
    int getImplicitTimezone();

    Item getContextItem();

    void setReceiver(SequenceReceiver receiver);

    void setContextItem(Item item);

    /** The context this one was made from, or null. */
    XPathContext getCaller();

    /** A new major context with the same controller, receiver and focus, and a stack frame of its own. */
    XPathContextMajor newContext();

    /** The focus: its item is the context item, at its position. */
    void setCurrentIterator(FocusIterator iterator);

    FocusIterator getCurrentIterator();

    Component getCurrentComponent();

    /** A new context with the same controller, receiver and stack frame. */
    XPathContextMinor newMinorContext();

    /** The iterator over the parts of the string that analyze-string is at, or null. */
    RegexIterator getCurrentRegexIterator();

    void setCurrentRegexIterator(RegexIterator iterator);

    Sequence evaluateLocalVariable(LocalBinding binding);

    void setLocalVariable(LocalBinding binding, Sequence value);

    /** Set the variable of the slot (numbered in the frame's SlotManager). */
    void setLocalVariable(int slot, Sequence value);

    /** The mode that xsl:apply-templates mode="#current" uses. */
    Component<? extends Mode> getCurrentMode();

    /** The name code of the instruction whose value is computed where no final output may be written, or 0: the stand-in checks no output state. */
    default int getTemporaryOutputState() {
        return 0;
    }

    default NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /** The groups of xsl:for-each-group, for current-group() and current-grouping-key(). */
    GroupIterator getCurrentGroupIterator();

    /** The template rule that xsl:next-match and xsl:apply-imports start from. */
    Rule getCurrentTemplateRule();

    /** A new context with the same controller, and no focus and an empty stack frame. */
    XPathContextMajor newCleanContext();

    /** The URI of the output being written, or null. */
    String getCurrentOutputUri();

    /** The group that the xsl:merge in progress is on, or null outside one. */
    MergeGroupingIterator getCurrentMergeGroupIterator();
}
