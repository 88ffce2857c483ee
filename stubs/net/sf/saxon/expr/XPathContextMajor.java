// Stand-in for the host engine's class net.sf.saxon.expr.XPathContextMajor.
package net.sf.saxon.expr;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.expr.sort.MergeGroupingIterator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

public class XPathContextMajor implements XPathContextMinor {

    private final Controller controller;
    private String currentOutputUri;
    private MergeGroupingIterator mergeGroupIterator;
    private final Map<LocalBinding, Sequence> stackFrame;
    private SequenceReceiver receiver;
    private Item contextItem;
    private RegexIterator regexIterator;
    private FocusIterator currentIterator;
    private XPathContext caller;
    private Component currentComponent;
    private SlotManager frameMap;
    private Component<? extends Mode> currentMode;
    private Rule currentTemplateRule;
    private GroupIterator currentGroupIterator;

    public XPathContextMajor(Controller controller) {
        this(controller, new HashMap<LocalBinding, Sequence>());
    }

    private XPathContextMajor(Controller controller, Map<LocalBinding, Sequence> stackFrame) {
        this.controller = controller;
        this.stackFrame = stackFrame;
    }

    public Controller getController() {
        return controller;
    }

    public Configuration getConfiguration() {
        return controller.getConfiguration();
    }

    public SequenceReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(SequenceReceiver receiver) {
        this.receiver = receiver;
    }

    public Item getContextItem() {
        return currentIterator != null ? currentIterator.current() : contextItem;
    }

    public void setContextItem(Item item) {
        contextItem = item;
        currentIterator = null;
    }

    public void setCurrentIterator(FocusIterator iterator) {
        currentIterator = iterator;
        contextItem = iterator.current();
    }

    public FocusIterator getCurrentIterator() {
        return currentIterator != null ? currentIterator : new ManualIterator(contextItem);
    }

    public XPathContext getCaller() {
        return caller;
    }

    public Component getCurrentComponent() {
        return currentComponent;
    }

    public void setCurrentComponent(Component component) {
        currentComponent = component;
    }

    /** The origin only serves diagnostics, which the stand-in does not keep. */
    public void setOrigin(Controller origin) {
    }

    public XPathContextMajor newContext() {
        XPathContextMajor c = newCleanContext();
        c.frameMap = frameMap;
        c.currentMode = currentMode;
        c.currentTemplateRule = currentTemplateRule;
        c.currentGroupIterator = currentGroupIterator;
        c.contextItem = contextItem;
        c.currentIterator = currentIterator;
        c.currentComponent = currentComponent;
        return c;
    }

    public XPathContextMinor newMinorContext() {
        XPathContextMajor c = new XPathContextMajor(controller, stackFrame);
        c.frameMap = frameMap;
        c.currentMode = currentMode;
        c.currentTemplateRule = currentTemplateRule;
        c.currentGroupIterator = currentGroupIterator;
        c.currentOutputUri = currentOutputUri;
        c.mergeGroupIterator = mergeGroupIterator;
        c.receiver = receiver;
        c.contextItem = contextItem;
        c.regexIterator = regexIterator;
        c.currentIterator = currentIterator;
        c.currentComponent = currentComponent;
        c.caller = this;
        return c;
    }

    public RegexIterator getCurrentRegexIterator() {
        return regexIterator;
    }

    public void setCurrentRegexIterator(RegexIterator iterator) {
        regexIterator = iterator;
    }

    public XPathContextMajor newCleanContext() {
        XPathContextMajor c = new XPathContextMajor(controller);
        c.caller = this;
        c.receiver = receiver;
        c.currentOutputUri = currentOutputUri;
        c.mergeGroupIterator = mergeGroupIterator;
        return c;
    }

    public String getCurrentOutputUri() {
        return currentOutputUri;
    }

    /** Set by the host when it starts writing an output (the principal result or an xsl:result-document). */
    public void setCurrentOutputUri(String uri) {
        currentOutputUri = uri;
    }

    public MergeGroupingIterator getCurrentMergeGroupIterator() {
        return mergeGroupIterator;
    }

    /** Set by the host's xsl:merge for its action, on each group in turn. */
    public void setCurrentMergeGroupIterator(MergeGroupingIterator iterator) {
        mergeGroupIterator = iterator;
    }

    public void openStackFrame(SlotManager map) {
        stackFrame.clear();
        frameMap = map;
    }

    /** A new stack frame of the shape given, with the values of its first slots. */
    public void setStackFrame(SlotManager map, Sequence[] values) {
        openStackFrame(map);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                setLocalVariable(i, values[i]);
            }
        }
    }

    /** Set the variable of the slot (numbered in the frame's SlotManager). */
    public void setLocalVariable(int slot, Sequence value) {
        stackFrame.put(frameMap.getBinding(slot), value);
    }

    public Component<? extends Mode> getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(Component<? extends Mode> mode) {
        currentMode = mode;
    }

    /** The with-params of the template called; the stand-in's calls pass none. */
    public void setLocalParameters(ParameterSet parameters) {
    }

    /**
     * The set is ignored, so no tunnel parameter reaches a called template here. The host's
     * context keeps the set for xsl:param with tunnel="yes".
     */
    public void setTunnelParameters(ParameterSet parameters) {
    }

    /** The template rule that xsl:apply-imports and xsl:next-match start from. */
    public void setCurrentTemplateRule(Rule rule) {
        currentTemplateRule = rule;
    }

    /** The groups of xsl:for-each-group, for current-group() and current-grouping-key(). */
    public void setCurrentGroupIterator(GroupIterator iterator) {
        currentGroupIterator = iterator;
    }

    public GroupIterator getCurrentGroupIterator() {
        return currentGroupIterator;
    }

    public Rule getCurrentTemplateRule() {
        return currentTemplateRule;
    }

    /** Set while a value is computed that may not write final output; the stand-in checks no output state. */
    public void setTemporaryOutputState(int state) {
    }

    public void openStackFrame(int slots) {
        // The slot count is ignored and frameMap stays as it was, so setLocalVariable(int, ...)
        // still numbers slots by the last SlotManager. clear() also empties the map that this
        // context shares with every minor context made from it. The host gives this context a new
        // frame of that size instead.
        stackFrame.clear();
    }

    /** The timezone of the machine, in minutes from UTC. */
    public int getImplicitTimezone() {
        // This stub reads the machine's zone on each call, so an offset of UTC+1 gives 60, and a
        // change of daylight saving time during a run changes the result. The host keeps one
        // implicit timezone for the whole transformation.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public Sequence evaluateLocalVariable(LocalBinding binding) {
        return stackFrame.get(binding);
    }

    public void setLocalVariable(LocalBinding binding, Sequence value) {
        stackFrame.put(binding, value);
    }

    /** Waits, at the end of a transformation, for the threads that it started (for xsl:result-document). */
    public static abstract class ThreadManager {

        public abstract void waitForChildThreads() throws XPathException;
    }
}
