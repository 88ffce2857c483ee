// Stand-in for the host engine's class net.sf.saxon.expr.Expression: keeps its operands and evaluates through
// iterate/evaluateItem/process.
package net.sf.saxon.expr;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.evpull.EventIterator;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;

public abstract class Expression {

    public static final int ITERATE_METHOD = 2;

    private Location location = ExplicitLocation.UNKNOWN_LOCATION;
    private RetainedStaticContext staticContext;
    private Expression parentExpression;
    private PostureAndSweep postureAndSweep;

    public static final int EVALUATE_METHOD = 1;
    public static final int PROCESS_METHOD = 4;

    public Iterable<Operand> operands() {
        return Collections.emptyList();
    }

    protected List<Operand> operandList(Operand... a) {
        return Arrays.asList(a);
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getSystemId() {
        return location.getSystemId();
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return staticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        staticContext = rsc;
        for (Operand o : operands()) {
            if (o.getChildExpression().staticContext == null) {
                o.getChildExpression().setRetainedStaticContext(rsc);
            }
        }
    }

    /** A new child takes this expression's static context if it has none. */
    protected void adoptChildExpression(Expression child) {
        // Only the static context passes to the child here, while Saxon's adoptChildExpression
        // also makes this expression the child's parent.
        if (child != null && child.staticContext == null && staticContext != null) {
            child.setRetainedStaticContext(staticContext);
        }
    }

    public Configuration getConfiguration() {
        return staticContext == null ? null : staticContext.getConfiguration();
    }

    public int getHostLanguage() {
        return staticContext == null ? 0 : staticContext.getHostLanguage();
    }

    public Expression simplify() throws XPathException {
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        typeCheckChildren(visitor, contextInfo);
        return this;
    }

    protected void typeCheckChildren(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        for (Operand o : operands()) {
            o.setChildExpression(o.getChildExpression().typeCheck(visitor, contextInfo));
        }
    }

    public abstract Expression copy();

    public int getCardinality() {
        // Recomputed on every call, as getDependencies is, while Saxon caches these static
        // properties until they are reset.
        return computeCardinality();
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    /** The dependencies of the expression itself and of its operands (bits of the context it needs). */
    public int getDependencies() {
        return computeDependencies();
    }

    public int computeDependencies() {
        int d = getIntrinsicDependencies();
        for (Operand o : operands()) {
            d |= o.getChildExpression().getDependencies();
        }
        return d;
    }

    public int getIntrinsicDependencies() {
        return 0;
    }

    /** The stand-in records no special properties. */
    public int getSpecialProperties() {
        return computeSpecialProperties();
    }

    protected int computeSpecialProperties() {
        return 0;
    }

    /** The expression whose operand this is, or null. */
    public Expression getParentExpression() {
        return parentExpression;
    }

    void setParentExpression(Expression parent) {
        parentExpression = parent;
    }

    public PackageData getPackageData() {
        return staticContext.getPackageData();
    }

    public String getStaticBaseURIString() {
        return staticContext.getStaticBaseURIString();
    }

    public String toShortString() {
        return getExpressionName();
    }

    /** The stand-in optimizes nothing: the operands are visited and the expression stays as it is. */
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        for (Operand o : operands()) {
            o.optimize(visitor, contextInfo);
        }
        return this;
    }

    /** The stand-in promotes nothing out of the expression. */
    public Expression promote(PromotionOffer offer) throws XPathException {
        promoteChildren(offer);
        return this;
    }

    protected void promoteChildren(PromotionOffer offer) throws XPathException {
    }

    /** Offer the promotion to a subexpression: the result replaces it. */
    protected Expression doPromotion(Expression subexpression, PromotionOffer offer) throws XPathException {
        return subexpression.promote(offer);
    }

    /** The stand-in keeps the order of every result: the expression stays as it is. */
    public Expression unordered(boolean retainAllNodes, boolean forStreaming) throws XPathException {
        return this;
    }

    public String getExpressionName() {
        return getClass().getSimpleName();
    }

    /** The stand-in's expressions are evaluated through iterate. */
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    /** The stand-in does no static type checking of content against a schema type. */
    public void checkPermittedContents(SchemaType parentType, boolean whole) throws XPathException {
    }

    public boolean isVacuousExpression() {
        return false;
    }

    public boolean isSubtreeExpression() {
        return false;
    }

    public int getConstructType() {
        return 0;
    }

    public StructuredQName getObjectName() {
        return null;
    }

    public Object getProperty(String name) {
        return null;
    }

    public Iterator getProperties() {
        return Collections.emptyIterator();
    }

    /**
     * Add the paths that the operands read, each from the nodes of its focus: the parent's, or those of the operand
     * that sets a new focus. An operand's nodes are atomized where its value is absorbed; the result holds the nodes
     * that the other operands transmit (null: none).
     */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        PathMap.PathMapNodeSet focus = pathMapNodeSet;
        PathMap.PathMapNodeSet result = null;
        for (Operand o : operands()) {
            PathMap.PathMapNodeSet nodes = o.getChildExpression().addToPathMap(pathMap, o.hasSameFocus() ? pathMapNodeSet : focus);
            if (o.setsNewFocus()) {
                focus = nodes;
            } else if (nodes != null && o.getUsage() == OperandUsage.ABSORPTION) {
                nodes.setAtomized();
            } else if (nodes != null && o.getUsage() == OperandUsage.TRANSMISSION) {
                result = result == null ? new PathMap.PathMapNodeSet() : result;
                result.addAll(nodes);
            }
        }
        return result;
    }

    /** An expression is updating when one of its operands is. */
    public boolean isUpdatingExpression() {
        for (Operand o : operands()) {
            if (o.getChildExpression().isUpdatingExpression()) {
                return true;
            }
        }
        return false;
    }

    public void checkForUpdatingSubexpressions() throws XPathException {
        // Only recurses, so no updating operand is ever rejected, while Saxon's default raises
        // XUST0001 when an operand is an updating expression.
        for (Operand o : operands()) {
            o.getChildExpression().checkForUpdatingSubexpressions();
        }
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate(context));
    }

    /** True for a call on the given system function. */
    public boolean isCallOn(Class<? extends SystemFunction> function) {
        return false;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return iterate(context).next();
    }

    /** The string value of the single item, or "" if there is none. */
    public CharSequence evaluateAsString(XPathContext context) throws XPathException {
        Item item = evaluateItem(context);
        return item == null ? "" : item.getStringValue();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item item = evaluateItem(context);
        return item == null ? () -> null : item.iterate();
    }

    public EventIterator iterateEvents(XPathContext context) throws XPathException {
        return iterate(context)::next;
    }

    /** Push the value to the context's current receiver. */
    public void process(XPathContext context) throws XPathException {
        SequenceIterator iter = iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            context.getReceiver().append(item, location, 2);
        }
    }

    /** A non-updating expression (allowed: () or error()) adds no updates; it is evaluated for its errors. */
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // Every expression is drained here and none is refused, while Saxon's default evaluates
        // only a vacuous expression and throws UnsupportedOperationException for any other.
        SequenceIterator iter = iterate(context);
        while (iter.next() != null) {
            // nothing to add
        }
    }

    public void export(ExpressionPresenter out) {
        out.startElement(getClass().getSimpleName(), this);
        for (Operand o : operands()) {
            o.getChildExpression().export(out);
        }
        out.endElement();
    }

    /** No byte-code compiler unless the expression names one. */
    public ExpressionCompiler getExpressionCompiler() {
        return null;
    }

    /** The adjunct that does this expression's streaming: the one the table of StreamingAdjunct names for its class. */
    protected StreamingAdjunct getStreamingAdjunct() {
        return StreamingAdjunct.makeStreamingAdjunct(this);
    }

    public static StreamingAdjunct makeStreamingAdjunct(Configuration config, Expression exp) {
        StreamingAdjunct adjunct = exp.getStreamingAdjunct();
        adjunct.setExpression(exp);
        return adjunct;
    }

    /** Record the streamability found for the expression by the analysis of its parent. */
    public void setPostureAndSweep(PostureAndSweep ps) {
        postureAndSweep = ps;
    }

    /** The streamability found by the last analysis, or null if there was none. */
    public PostureAndSweep getPostureAndSweepIfKnown() {
        return postureAndSweep;
    }

    public Sweep getSweep() {
        return getPostureAndSweep().getSweep();
    }

    public Posture getPosture() {
        return getPostureAndSweep().getPosture();
    }

    private PostureAndSweep getPostureAndSweep() {
        return postureAndSweep != null ? postureAndSweep
                : getStreamability(false, ContextItemStaticInfo.DEFAULT, new ArrayList<String>());
    }

    /** Analyse the streamability of the expression (its adjunct does it), and keep the result. */
    public PostureAndSweep getStreamability(boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        postureAndSweep = makeStreamingAdjunct(getConfiguration(), this).getStreamability(allowExtensions, contextInfo, reasons);
        return postureAndSweep;
    }

    /** A pattern matching the nodes the expression selects, for streaming, or null if there is none. */
    public Pattern toStreamingPattern(Configuration config) {
        return makeStreamingAdjunct(config, this).toStreamingPattern(config);
    }

    /**
     * The pattern matching the nodes the expression selects, where the context item (if used) is the anchor of a
     * streamed watch
     *
     * @throws XPathException if the expression cannot be a pattern
     */
    public Pattern toPattern(Configuration config, boolean anchored) throws XPathException {
        throw new XPathException("Cannot convert the expression " + toShortString() + " to a pattern", "XTSE0340");
    }

    /** How the expression is evaluated in a streamed inversion (watch or item feed); the stand-in does not record it. */
    public void setEvaluationMethod(int method) {
    }
}
