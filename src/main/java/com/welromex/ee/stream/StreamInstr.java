/*
 * Implements xsl:stream, which applies a body to a document read as a stream from a URI.
 * Type-checking makes the href a single string and gives the body a document node as its context
 * item. On the first optimize call, prepareForStreaming checks the body's streamability and builds
 * an Inversion of it. That step can also replace the instruction with a non-streamed doc() loop or
 * raise a static error. At run time the parser feeds events through a ContentDetector and a
 * StartTagBuffer into a WatchManager, whose StreamWatch drives the inverted body. iterate runs the
 * same instruction on a second thread through PushToPull and hands its pushed items to the caller
 * as a pull iterator.
 */
package com.welromex.ee.stream;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.InterpretedExpressionCompiler;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.functions.xslt3.SnapshotFn;
import com.welromex.xslt3.instruct.Accumulator;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

/**
 * Instruction to implement xsl:stream
 */
public class StreamInstr extends Instruction {

    /**
     * Holds the expression giving the document URI; typeCheck converts it to a single xs:string.
     */
    private Operand hrefOp;
    /**
     * Holds the body, which is type-checked and optimized with the streamed document node as its
     * context item.
     */
    private Operand bodyOp;

    /**
     * Inverted expression
     */
    private Inversion action;

    /**
     * Set by the first optimize call so that prepareForStreaming runs at most once per instance;
     * copy() prepares its copy separately.
     */
    private boolean checked = false;

    /**
     * Copied into the parse options in processLeavingTail and reported by export unless it is one
     * of the two values skipped there.
     */
    private int validation;
    private SchemaType schemaType;
    /**
     * Accumulators whose watches are registered for each run; export writes their names as one
     * space-separated attribute.
     */
    private List<Accumulator> accumulators = new ArrayList<>();


    /**
     * Create an xsl:stream instruction
     *
     * @param hrefExp the expression that identifies the input file (relative URIs are relative to the static base URI)
     * @param body    the body of the instruction, to be applied to the document identified by the nominated URI
     */

    public StreamInstr(Expression hrefExp, Expression body,
                       int validationMode, SchemaType schemaType, List<Accumulator> accumulators) {
        hrefOp = new Operand(this, hrefExp, OperandRole.SINGLE_ATOMIC);
        bodyOp = new Operand(this, body, new OperandRole(2, OperandUsage.TRANSMISSION));
        validation = validationMode;
        this.schemaType = schemaType;
        this.accumulators = accumulators;
    }

    /**
     * Get the name of this instruction for diagnostic and tracing purposes (return xsl:stream)
     */
    @Override
    public String getExpressionName() {
        return "xsl:stream";
    }

    public Expression getHref() {
        return hrefOp.getChildExpression();
    }

    public void setHref(Expression href) {
        hrefOp.setChildExpression(href);
    }

    public Expression getBody() {
        return bodyOp.getChildExpression();
    }

    public void setBody(Expression body) {
        bodyOp.setChildExpression(body);
    }

    /**
     * Replaces the list by reference, and the new list is read by both export and
     * processLeavingTail.
     */
    public void setUsedAccumulators(List<Accumulator> used) {
        accumulators = used;
    }

    /**
     * Return an iterator over all the sub-expressions of this expression
     *
     * @return an iterator containing the sub-expressions of this expression
     */
    @Override
    public Iterable<Operand> operands() {
        // Operands are reported in the order href, then body.
        return operandList(hrefOp, bodyOp);
    }

    /**
     * Type-check the expression
     */
    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo)
            throws XPathException {
        // The href is checked against the caller's context first, so the static conversion below
        // sees its already checked form.
        hrefOp.typeCheck(visitor, contextInfo);

        // The diagnostic names "xsl:stream/href", so a type error can point to the href attribute.
        RoleDiagnostic role = new RoleDiagnostic(4, "xsl:stream/href", 0);
        hrefOp.setChildExpression(TypeChecker.staticTypeCheck(
                hrefOp.getChildExpression(), SequenceType.SINGLE_STRING, false, role, visitor));

        // The body is checked with a document node as context item, because at run time it is
        // applied to the root of the streamed document.
        ContextItemStaticInfo newType = new ContextItemStaticInfo(NodeKindTest.DOCUMENT, false, true);
        bodyOp.typeCheck(visitor, newType);
        return this;
    }


    /**
     * Optimize the expression
     *
     * @param visitor         the expression visitor
     * @param contextItemType information about the type of the context item
     * @return this expression after optimization
     * @throws XPathException if failures occur
     */

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType)
            throws XPathException {
        ContextItemStaticInfo newType = new ContextItemStaticInfo(NodeKindTest.DOCUMENT, false, true);
        // The href is optimized against the outer context, while the body gets the document
        // context built above.
        hrefOp.optimize(visitor, contextItemType);
        // Streaming optimization is switched on only while the body is optimized; the previous
        // setting is then put back.
        boolean previouslyStreaming = visitor.isOptimizeForStreaming();
        visitor.setOptimizeForStreaming(true);
        bodyOp.optimize(visitor, newType);
        visitor.setOptimizeForStreaming(previouslyStreaming);
        if (!checked) {
            // only prepare once
            checked = true;
            // The caller must use the returned expression, because prepareForStreaming may hand
            // back a ForEach over doc() in place of this instruction.
            return prepareForStreaming(getPackageData());
        }
        return this;
    }

    /**
     * Has three possible results: this instruction with its action set, a non-streaming ForEach
     * with a warning, or a thrown XTSE3430 static error.
     */
    public Expression prepareForStreaming(PackageData pack) throws XPathException {
        Configuration config = pack.getConfiguration();
        int localLicense = pack.getLocalLicenseId();
        boolean streamable;
        // On the local-license path the body's streamability is computed only when the
        // configuration allows the checked feature; its result and reasons are discarded.
        if (localLicense >= 0) {
            if (config.isFeatureAllowedBySecondaryLicense(localLicense, 2)) {
                streamable = true;
                getBody().getStreamability(false, ContextItemStaticInfo.DEFAULT, new ArrayList<>());
            }
        } else {
            // Collects explanations that are appended to the error or warning message if the body
            // is not streamable.
            List<String> reasons = new ArrayList<>();
            int streamability = config.getStreamability();
            if (streamability == Streamability.OFF) {
                reasons.add("Streaming is disabled for this Saxon Configuration");
                streamable = false;
            } else {
                boolean allowExtensions = streamability == Streamability.EXTENDED;
                PostureAndSweep postureAndSweep = getBody().getStreamability(allowExtensions, ContextItemStaticInfo.DEFAULT, reasons);
                // Only a grounded posture counts as streamable; any other posture leads to
                // fallback or an error.
                streamable = postureAndSweep.getPosture() == Posture.GROUNDED;
                if (!streamable) {
                    // Adds a generic reason when the analysis gave none but the posture is
                    // incremental.
                    if (reasons.isEmpty() && postureAndSweep.getPosture().isIncremental()) {
                        reasons.add("The instruction returns nodes from the streamed input document.");
                    }
                    if (!allowExtensions) {
                        // Re-runs the analysis with extensions allowed only to add a hint; it does
                        // not change the result.
                        if (getBody().getStreamability(true, ContextItemStaticInfo.DEFAULT, new ArrayList<>())
                                .getPosture() == Posture.GROUNDED) {
                            reasons.add("The instruction would be streamable if Saxon streaming extensions were enabled.");
                        }
                    }
                }
            }
            if (!streamable) {
                boolean fallback = config.getBooleanProperty("http://saxon.sf.net/feature/streamingFallback");
                if (fallback) {
                    reasons.add("Falling back to non-streaming implementation");
                }
                String message = "The body of the xsl:stream instruction is not streamable";
                // Puts each reason on its own line after a "  *  " marker; two reasons give the
                // heading plus two bullet lines.
                for (String r : reasons) {
                    message += "\n  *  " + r;
                }
                XPathException err = new XPathException(message, "XTSE3430", getLocation());
                err.setIsStaticError(true);
                // With fallback on, the error is only reported as a warning, and the body is run
                // over doc(href) without streaming, keeping this instruction's location.
                if (fallback) {
                    config.getErrorListener().warning(err);
                    Expression doc = SystemFunction.makeCall(
                            "doc", getRetainedStaticContext(), getHref());
                    ExpressionTool.copyLocationInfo(this, doc);
                    return new ForEach(doc, getBody());
                } else {
                    throw err;
                }

            }
        }
        // Reached whenever neither fallback nor an error ended the method; the resulting Inversion
        // is what processLeavingTail later requires.
        action = Inversion.invertExpression(getBody(), false);
        return this;
    }

    @Override
    public boolean createsNewNodes() {
        // The answer comes from one bit of the body's special properties: new nodes are reported
        // when that bit is clear.
        return (bodyOp.getChildExpression().getSpecialProperties() & 0x400000) == 0;
    }

    /**
     * Compute the dependencies of an expression, as the union of the
     * dependencies of its subexpressions, excluding the focus dependencies
     * of the body. This method should be called only once, to compute the
     * dependencies; after that, getDependencies should be called.
     *
     * @return the dependencies, as a bit-mask
     */

    @Override
    public int computeDependencies() {
        int dependencies = 0;
        // The href's dependencies are kept in full, and the body's are masked as described below.
        dependencies |= getHref().getDependencies();
        // the body's focus dependencies are satisfied by the streamed document
        dependencies |= (getBody().getDependencies() & ~0x1e);
        return dependencies;
    }

    @Override
    public int computeSpecialProperties() {
        Expression body = getBody();
        // These three body kinds get a fixed property set; any other body uses the inherited
        // computation.
        if (body instanceof CopyOf ||
                body.isCallOn(SnapshotFn.class) ||
                body instanceof ElementCreator) {
            // These are the expressions that create new nodes
            return 655360;
        }

        return super.computeSpecialProperties();
    }

    public Inversion getAction() {
        return action;
    }

    /**
     * Diagnostic print of expression structure. The abstract expression tree
     * is written to the supplied output destination. Note that the base
     * class implementation is not final, so it can be overridden.
     */
    @Override
    public void export(ExpressionPresenter out) {
        out.startElement("stream", this);
        // The validation attribute is left out for the two mode values tested here.
        if (validation != 4 && validation != 8) {
            out.emitAttribute("validation", Validation.toString(validation));
        }
        if (schemaType != null) {
            out.emitAttribute("type", schemaType.getEQName());
        }
        // Names are joined with single spaces in EQName form, so accumulators a and b with no
        // namespace give "Q{}a Q{}b".
        if (!accumulators.isEmpty()) {
            FastStringBuffer fsb = new FastStringBuffer(FastStringBuffer.C256);
            for (Accumulator acc : accumulators) {
                if (!fsb.isEmpty()) {
                    fsb.append(" ");
                }
                fsb.append(acc.getAccumulatorName().getEQName());
            }
            out.emitAttribute("accum", fsb.toString());
        }
        out.setChildRole("href");
        getHref().export(out);
        out.setChildRole("body");
        getBody().export(out);
        // The action exists only after prepareForStreaming, so an unprepared instruction exports
        // without the inversion.
        if (action != null) {
            action.explain(out);
        }
        out.endElement();
    }


    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    @Override
    public Expression copy() {
        // The href and body are deep-copied, but the schema type and accumulator list are passed
        // by the same references.
        StreamInstr exp =  new StreamInstr(getHref().copy(), getBody().copy(), validation, schemaType, accumulators);
        exp.setRetainedStaticContext(getRetainedStaticContext());
        ExpressionTool.copyLocationInfo(this, exp);
        // The Inversion is not shared: a prepared original makes the copy build its own from the
        // copied body.
        if (action != null) {
            try {
                exp.prepareForStreaming(getPackageData());
            } catch (XPathException e) {
                // copy() cannot throw a checked exception, so a failure here surfaces as an
                // unchecked AssertionError.
                throw new AssertionError("Failure while preparing copy of xsl:stream instruction for streaming");
            }
        }
        return exp;
    }

    @Override
    public Expression promote(PromotionOffer offer) throws XPathException {
        // For offer action 14 the instruction is returned unchanged; every other offer goes to the
        // superclass.
        if (offer.action == 14) {
            return this;
        }
        return super.promote(offer);
    }

    /**
     * Promote this expression if possible
     */

    @Override
    protected void promoteChildren(PromotionOffer offer) throws XPathException {
        // The children are not promoted.
    }


    /**
     * Process this expression as an instruction, writing results to the current
     * outputter
     */

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        Controller controller = context.getController();

        // A new major context with no current template rule is used for the body, so the caller's
        // template rule is not visible to it.
        XPathContextMajor newContext = context.newContext();
        newContext.setCurrentTemplateRule(null);

        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        // The watch manager receives the parse events and dispatches them to the registered
        // watches; it is given the outer context.
        WatchManager watchManager = new WatchManager(pipe);
        watchManager.setXPathContext(context);

        AccumulatorRegistryEE accumulatorRegistry = (AccumulatorRegistryEE)getRetainedStaticContext().getPackageData().getAccumulatorRegistry();

        // Accumulator watches are added only when both the package registry and the accumulator
        // list are present.
        if (accumulatorRegistry != null && accumulators != null) {
            Map<Accumulator, AccumulatorWatch> watchMap = AccumulatorRegistryEE.registerSelectedAccumulators(watchManager, accumulators);
            watchManager.setAccumulatorWatchMap(watchMap);
        }

        // The pipeline is ContentDetector, then StartTagBuffer, then WatchManager; the manager
        // also keeps a reference to the buffer.
        StartTagBuffer startTagBuffer = new StartTagBuffer(watchManager);
        watchManager.setStartTagBuffer(startTagBuffer);
        startTagBuffer.setUnderlyingReceiver(watchManager);
        ContentDetector contentDetector = new ContentDetector(startTagBuffer);

        // A missing action means prepareForStreaming never ran, which happens when optimization
        // was disabled; streaming then fails with SXST0066.
        if (action == null) {
            throw new XPathException("Cannot execute xsl:stream when optimization has been disabled", "SXST0066", getLocation());
        } else {
            // The StreamWatch drives the inverted body, using the new major context, as matching
            // events arrive.
            watchManager.addWatch(new StreamWatch(action, watchManager, newContext));
        }

        // The href is evaluated in the caller's context; typeCheck has already made it a single
        // string.
        AtomicValue hrefVal = (AtomicValue) getHref().evaluateItem(context);
        String href = hrefVal.getStringValue();
        ParseOptions options = context.getConfiguration().getParseOptions();
        options.setSchemaValidationMode(validation);
        options.setTopLevelType(schemaType);
        // With timing on, the absolute URI is logged; if resolution fails with a URI syntax error,
        // the raw href is logged.
        boolean verbose = controller.getConfiguration().isTiming();
        if (verbose) {
            String msg;
            try {
                msg = ResolveURI.makeAbsolute(href, getStaticBaseURIString());
                controller.getConfiguration().getLogger().info("Streaming " + msg);
            } catch (URISyntaxException e) {
                controller.getConfiguration().getLogger().info("Streaming " + href);
            }
        }
        try {
            // Parses the document and pushes its events into the pipeline; the body runs during
            // this call rather than after it.
            DocumentFn.sendDoc(href, getStaticBaseURIString(), context,
                    getLocation(), contentDetector, options);
        } catch (QuitParsingException quit) {
            // parsing was terminated early
            if (verbose) {
                controller.getConfiguration().getLogger().info("Streaming " + href + " : early exit ");
            }
        } catch (XPathException e) {
            // Any other error gets this instruction's location if it has none, and code FODC0002
            // when it has no error code.
            e.maybeSetLocation(getLocation());
            if (e.getErrorCodeQName()==null) {
                e.setErrorCode("FODC0002");
            }
            throw e;
        }
        // Everything has already been written during parsing, so no tail call is returned.
        return null;
    }


    /**
     * Iterate over the items returned by this instruction (that is, the items supplied
     * by the "body" expression)
     */

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Runs this instruction on a separate thread and pulls its pushed items through
        // PushToPull's bounded queue.
        return new PushToPull(this, context).getIterator();
    }

    @Override
    public ExpressionCompiler getExpressionCompiler() {
        // The instruction is always interpreted rather than compiled to bytecode.
        return new InterpretedExpressionCompiler();
    }

    @Override
    protected StreamingAdjunct getStreamingAdjunct() {
        // When xsl:stream sits inside another streamed construct, only its href is analysed, and
        // the body's own streamability is left to prepareForStreaming.
        return new StreamingAdjunct() {
            @Override
            public PostureAndSweep computeStreamability(
                    boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
                // The result is grounded; the sweep is that of the href expression.
                getHref().getStreamability(allowExtensions, contextInfo, reasons);
                return new PostureAndSweep(Posture.GROUNDED, getHref().getSweep());
            }
        };
    }
}
