package com.welromex.ee.s9api;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.trans.Outcome;
import com.welromex.ee.validate.InvalidityReportGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorListener;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.StandardInvalidityHandler;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Whitespace;

/**
 * Schema validator: this class implements schema-validation functions that are available
 * in Saxon-EE and not in Saxon-HE or Saxon-PE.
 */

public class SchemaValidatorImpl extends SchemaValidator {

    private Processor processor;
    private boolean lax;
    private InvalidityHandler invalidityHandler;
    private Destination destination;
    private QName documentElementName;
    private SchemaType documentElementType;
    private boolean expandAttributeDefaults = true;
    private boolean useXsiSchemaLocation;
    private boolean keepStatistics;
    private ValidationStatistics latestStatistics = null;
    private GlobalParameterSet suppliedParams = new GlobalParameterSet();
    private InvalidityReportGenerator reportHandler = null;

    private ExecutorService executorService = null;
    /**
     * Default pool size for validateMultiple; setThreadCount and validateMultiple itself may
     * change it.
     */
    private int threadCount = java.lang.Runtime.getRuntime().availableProcessors();

    public SchemaValidatorImpl(Processor processor) {
        this.processor = processor;
        this.useXsiSchemaLocation = (boolean) processor.getConfigurationProperty(
                "http://saxon.sf.net/feature/useXsiSchemaLocation");

        invalidityHandler = new StandardInvalidityHandler(processor.getUnderlyingConfiguration());
    }

    /**
     * Say whether validation is to be strict (the default) or lax.
     *
     * @param lax true if validation is to be lax. If true, then if no element or attribute
     *            declaration is found for an element or attribute, validation of that element
     *            or attribute is skipped. If false, then missing declarations are treated
     *            as errors.
     */

    @Override
    public void setLax(boolean lax) {
        this.lax = lax;
    }

    /**
     * Ask whether validation is to be strict (the default) or lax.
     *
     * @return true if validation is to be lax. If true, then if no element or attribute
     *         declaration is found for an element or attribute, validation of that element
     *         or attribute is skipped. If false, then missing declarations are treated
     *         as errors.
     */
    @Override
    public boolean isLax() {
        return lax;
    }

    /**
     * Set the ErrorListener to be used while validating instance documents.
     * The listener is wrapped in an InvalidityHandler that replaces the current one.
     *
     * @param listener the ErrorListener to be used.
     */

    @Override
    public void setErrorListener(ErrorListener listener) {
        // Replaces whatever handler is active, including the default one and any report generator.
        invalidityHandler = new InvalidityHandlerWrappingErrorListener(listener);
    }

    /**
     * Get the ErrorListener being used while validating instance documents.
     *
     * @return the ErrorListener wrapped by the current invalidity handler, or null if
     * the current invalidity handler does not wrap an ErrorListener.
     */

    @Override
    public ErrorListener getErrorListener() {
        if (invalidityHandler instanceof InvalidityHandlerWrappingErrorListener) {
            return ((InvalidityHandlerWrappingErrorListener) invalidityHandler).getErrorListener();
        } else {
            // This is also the result for the default StandardInvalidityHandler installed by the
            // constructor.
            return null;
        }
    }

    /**
     * Switch on validation reporting. This generates a validation report document summarizing
     * the errors encountered in the instance document.
     *
     * @param destination the destination for the validation reports.
     * @throws SaxonApiException if any failure occurs
     */
    @Override
    public void setValidityReporting(Destination destination) throws SaxonApiException {
        reportHandler = new InvalidityReportGenerator(processor.getUnderlyingConfiguration(), destination);
        // The report generator becomes the active invalidity handler. A later setErrorListener or
        // setInvalidityHandler replaces it as handler, but getReportingHandler still returns it.
        setInvalidityHandler(reportHandler);
    }

    @Override
    public InvalidityHandler getReportingHandler() {
        return reportHandler;
    }

    @Override
    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    /**
     * Set the invalidity handler, overriding the default InvalidityHandler
     * @param invalidityHandler the handler to be used
     */
    @Override
    public void setInvalidityHandler(InvalidityHandler invalidityHandler) {
        this.invalidityHandler = invalidityHandler;
    }

    /**
     * Say whether validation is to collect statistics. When switched on, statistics
     * are collected for each validation episode, and those of the most recent one are kept.
     * Any previously kept statistics are discarded.
     *
     * @param keep true if statistics are to be kept; false if not kept.
     */
    @Override
    public void setCollectStatistics(boolean keep) {
        this.keepStatistics = keep;
        // Switching collection either on or off discards the previous episode's statistics, so
        // reportValidationStatistics writes nothing until the next validate.
        latestStatistics = null;
    }

    @Override
    public boolean isCollectStatistics() {
        return keepStatistics;
    }

    /**
     * Report the statistics from the most recent validation, if any have been collected
     * @param destination the destination for the report.
     */
    @Override
    public void reportValidationStatistics(Destination destination) throws SaxonApiException {
        // Nothing is written when no statistics have been kept.
        if (latestStatistics != null) {
            latestStatistics.report(processor, destination);
        }
    }

    /**
     * Say whether the xsi:schemaLocation and xsi:noNamespaceSchemaLocation attributes in
     * the instance document are to be recognized.
     *
     * @param recognize true if these attributes are to be recognized; false if to be ignored.
     */

    @Override
    public void setUseXsiSchemaLocation(boolean recognize) {
        this.useXsiSchemaLocation = recognize;
    }

    /**
     * Ask whether the xsi:schemaLocation and xsi:noNamespaceSchemaLocation attributes in
     * the instance document are to be recognized.
     *
     * @return true if these attributes are to be recognized; false if to be ignored
     */

    @Override
    public boolean isUseXsiSchemaLocation() {
        return useXsiSchemaLocation;
    }

    /**
     * Set the destination for the validated output.
     * <p>A destination must not be set when validating multiple documents.</p>
     *
     * @param destination the destination. The supplied Destination is incorporated into
     *                    a pipeline that is used for all calls on {@link #validate(javax.xml.transform.Source)}; the results
     *                    from different calls on validate are concatenated into this output.
     */

    @Override
    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    /**
     * Get the destination being used for validated output.
     *
     * @return the destination set using {@link #setDestination}, or null if none has been set.
     */
    @Override
    public Destination getDestination() {
        return destination;
    }

    /**
     * Set the name of a top-level element declaration in the schema to be used during
     * validation. If specified, validation will use the schema declaration for the element
     * with this name, rather than looking for a declaration of the element as defined by
     * the <code>xsi:schemaLocation</code> or <code>xsi:noNamespaceSchemaLocation</code>
     * attributes in the instance document.
     *
     * @param name the name of the top-level element declaration against which the document element is to be validated.
     *             If null, the document element is validated against its own declaration in the schema
     *             as found through the xsi:schemaLocation attribute or through the processor
     *             configuration.
     */

    @Override
    public void setDocumentElementName(QName name) {
        documentElementName = name;
    }

    /**
     * Get the name of a top-level element declaration against which the document element is to be validated.
     *
     * @return the element name against which the document element is to be validated.
     * If not previously set, null is returned.
     */
    @Override
    public QName getDocumentElementName() {
        return documentElementName;
    }

    /**
     * Set the name of a top-level type definition in the sschema to be used during
     * validation of the document element.
     *
     * @param name the name of the type definition in the schema against which the content of the document element
     *             is to be validated.
     * @throws SaxonApiException if the schema contains no type with this name
     */

    @Override
    public void setDocumentElementTypeName(QName name) throws SaxonApiException {
        Configuration config = processor.getUnderlyingConfiguration();
        // documentElementType is overwritten before the check, so an unknown name also clears any
        // previously set type.
        documentElementType = config.getSchemaType(name.getStructuredQName());
        if (documentElementType == null) {
            throw new SaxonApiException("Unknown type " + name.getClarkName());
        }
    }

    /**
     * Get the name of a top-level type definition in the sschema to be used during
     * validation of the document element.
     *
     * @return the name of the type against which the document element is to be validated.
     * If not previously set, null is returned.
     */
    @Override
    public QName getDocumentElementTypeName() {
        if (documentElementType == null) {
            return null;
        } else {
            return new QName(documentElementType.getStructuredQName());
        }
    }

    @Override
    protected SchemaType getDocumentElementType() {
        return documentElementType;
    }


    /**
     * Indicate whether the validator should expand default values specified in the schema (for
     * both elements and attributes). The default is true.
     *
     * @param expand true if default values defined in the schema for both elements and attributes
     *               are to be expanded when missing. If false, then default values are ignored.
     */
    @Override
    public void setExpandAttributeDefaults(boolean expand) {
        this.expandAttributeDefaults = expand;
    }

    /**
     * Determine whether validation will result in default values defined in the schema (both
     * element and attribute defaults) being expanded when missing.
     *
     * @return true if default values defined in the schema for both elements and attributes
     * will be expanded when missing. Default values are ignored if false is returned.
     */
    @Override
    public boolean isExpandAttributeDefaults() {
        return expandAttributeDefaults;
    }

    /**
     * Set the value of a schema parameter to be used during validation.
     *
     * @param name the name of the parameter.
     * @param value the value of the parameter, or null to clear a previously set value.
     */
    @Override
    public void setParameter(QName name, XdmValue value) {
        suppliedParams.put(name.getStructuredQName(),
                value == null ? null : value.getUnderlyingValue());
    }

    /**
     * Get the value of a schema parameter to be used during validation.
     *
     * @param name the name of the parameter.
     * @return the value previously supplied for the parameter
     */
    @Override
    public XdmValue getParameter(QName name) {
        return XdmValue.wrap(suppliedParams.get(name.getStructuredQName()));
    }

    class ValidationTask implements Callable<Outcome<Boolean>> {
        private Source source;
        private ValidationCompletionAction action = null;
        private InvalidityHandler handler = null;

        public ValidationTask(Source s, InvalidityHandler handler, ValidationCompletionAction action) {
            source = s;
            this.handler = handler;
            this.action = action;
        }

        @Override
        public Outcome<Boolean> call() throws Exception {
            Configuration config = processor.getUnderlyingConfiguration();
            try {
                Controller controller = new Controller(config);
                controller.getExecutable().setSchemaAware(true);

                PipelineConfiguration pipe = controller.makePipelineConfiguration();
                pipe.setUseXsiSchemaLocation(useXsiSchemaLocation);
                pipe.setHostLanguage(Configuration.XML_SCHEMA);
                ParseOptions options = new ParseOptions();
                options.setCheckEntityReferences(true);
                options.setValidationParams(convertParams(suppliedParams, config.getDeclaredSchemaParameters()));
                options.setInvalidityHandler(handler);
                options.setCheckEntityReferences(true);
                options.setExpandAttributeDefaults(expandAttributeDefaults);
                options.setSchemaValidationMode(lax ? Validation.LAX : Validation.STRICT);
                options.setStripSpace(Whitespace.NONE);
                options.setTopLevelType(documentElementType);
                if (documentElementName != null) {
                    options.setTopLevelElement(new StructuredQName(
                            documentElementName.getPrefix(),
                            documentElementName.getNamespaceURI(),
                            documentElementName.getLocalName()));
                }

                // With no destination the validated events are discarded; only the invalidity
                // handler sees the results.
                Receiver output = destination == null ? new Sink(pipe) :
                    destination.getReceiver(config);
                output.setPipelineConfiguration(pipe);

                Receiver receiver = config.getDocumentValidator(output, source.getSystemId(), options);
                // The receiver validates already: the Sender must not put a second validator in front of it
                options.setSchemaValidationMode(Validation.SKIP);
                Sender.send(source, receiver, options);
            } catch (XPathException e) {
                return new Outcome<>(e);
            } catch (SaxonApiException e) {
                return new Outcome<>(e);
            }  finally {
                // finish() runs whether or not validation succeeded. If it throws, that exception
                // replaces the returned Outcome and surfaces through Future.get as an
                // ExecutionException.
                if(action != null) {
                    action.finish();
                }
            }       
            return new Outcome<>(true);
        }
    }

    /**
    * Interface for action that should be invoked after validation is complete.
    */
    interface ValidationCompletionAction {
        public void finish() throws SaxonApiException;
    }

    /**
     Set the thread count to use during multiple document validation.
     Values below 1 are treated as 1.
     @param tc The number of threads
     */
    public void setThreadCount(int tc) {
        // The value is stored as given; the clamp to at least 1 happens in validateMultiple.
        this.threadCount = tc;
    }
    
    @Override
    public void validateMultiple(Iterable<Source> sources) throws SaxonApiException {
        // When the configuration forbids multithreading the pool gets a single thread. Both this
        // and the clamp below overwrite the threadCount field itself, so the lowered value
        // persists into later calls.
        if(!processor.getUnderlyingConfiguration().getBooleanProperty("http://saxon.sf.net/feature/allow-multithreading")) {
            threadCount = 1;
        }
        if (threadCount < 1) {
                threadCount = 1;
            }
        executorService = Executors.newFixedThreadPool(threadCount);

        // Each task would otherwise obtain a receiver from the same Destination concurrently.
        if(this.destination != null) {
            throw new IllegalStateException("Cannot validate multiple documents when destination is set externally");
        }
        Destination reportDestination = null;
        List<XdmNode> reportDocs = Collections.synchronizedList(new ArrayList<>());
        if(this.reportHandler != null) {
            reportDestination = reportHandler.getDestination();
        }
        
        InvalidityHandler singleTaskHandler = invalidityHandler;
        ValidationCompletionAction completionAction = null;
        BlockingQueue<Future<Outcome<Boolean>>> queue = new LinkedBlockingQueue<>();
        // Every source is submitted before any result is examined, and futures are queued in
        // submission order. singleTaskHandler and completionAction are reassigned only when
        // reporting is on, so without a report handler every task gets the validator's invalidity
        // handler and no completion action.
        for(Source s : sources) {
            if(this.reportHandler != null) {          
                // Create a single report handler for each validation task
                XdmDestination dest = new XdmDestination();
                // A fresh report generator per source, writing into its own XdmDestination, keeps
                // concurrent tasks from interleaving events in a single report. The version string
                // is "1.1" only when the configuration reports XSD version 11, and "1.0"
                // otherwise.
                singleTaskHandler= new InvalidityReportGenerator(processor.getUnderlyingConfiguration(), dest);
                final InvalidityReportGenerator singleReportHandler = ((InvalidityReportGenerator)singleTaskHandler);
                singleReportHandler.setXsdVersion(processor.getUnderlyingConfiguration().getXsdVersion() == 11 ? "1.1" : "1.0");
                try{
                    singleReportHandler.startReporting(s.getSystemId());
                } catch(XPathException e) {
                    executorService.shutdownNow();
                    throw new SaxonApiException(e);
                }
                // Create the completion handler for collecting up the report results
                completionAction = new ValidationCompletionAction() {
                   // Runs on the worker thread from the task's finally block, so a report is
                   // collected even for a document that failed. The list is synchronized because
                   // several workers add to it at once, and reports therefore land in completion
                   // order, not in the order of the sources.
                   public void finish() throws SaxonApiException {
                        try{
                           singleReportHandler.endReporting();
                           reportDocs.add(((XdmDestination)singleReportHandler.getDestination()).getXdmNode()); 
                        } catch (XPathException e) {
                            throw new SaxonApiException(e);
                        }                   
                    }
                }; 
            }       
            Future<Outcome<Boolean>> result = executorService.submit(new ValidationTask(s, singleTaskHandler, completionAction));
            queue.add(result);
        }
        // No more tasks
        executorService.shutdown();
        /* Blocks until all tasks have completed or the timeout expires; the flag indicates
         * whether all tasks have completed.
         */
        boolean finish = false;
        try {
          // If the wait is interrupted, finish stays false, so the pending tasks are cancelled and
          // the method still fails with the exception below.
          finish = executorService.awaitTermination(24, TimeUnit.HOURS);
        } catch (InterruptedException e) {
          executorService.shutdownNow();
          // Preserve the interruption flag
          Thread.currentThread().interrupt();
        }
        if (!finish) {
          throw new SaxonApiException("Some validation task(s) failed to complete within 24 hours");
        }

        // Iterate over the outcomes and report on any errors
        for(Future<Outcome<Boolean>> futureOutcome :queue) {
            try {
                // get() does not block here because the pool has already terminated.
                // XPathException outcomes, which are the parse and validation failures, are
                // tolerated so that the remaining documents and the combined report still proceed.
                // Any other exception stops the loop and is thrown before the combined report is
                // written.
                Outcome<Boolean> outcome = futureOutcome.get();
                Exception ex = outcome.getException();
                if(ex != null) {
                    if(!(ex instanceof XPathException)) {
                        throw new SaxonApiException(ex);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e)  {
                // An ExecutionException arises when call() itself throws, for example a
                // SaxonApiException from the completion action or a runtime exception. Such
                // failures are thrown, like any other exception.
                throw new SaxonApiException(e.getCause());
            }
        }
        // Accumulate the individual reports into a single report
        Location loc = ExplicitLocation.UNKNOWN_LOCATION;
        // The per-document reports are wrapped in one no-namespace validation-reports element and
        // sent to the destination supplied to setValidityReporting. The top-level report generator
        // itself is never started on this path; only its destination is used.
        if(reportDestination != null) {
            Receiver receiver = reportDestination.getReceiver(processor.getUnderlyingConfiguration());
            try{
                receiver.open();
                receiver.startDocument(0);
                receiver.startElement(new NoNamespaceName("validation-reports"), Untyped.getInstance(), loc, 0);
                receiver.startContent();
                for(XdmNode node : reportDocs) {
                    node.getUnderlyingNode().copy(receiver, 0, loc);
                }
                receiver.endElement();
                receiver.endDocument();
            } catch (XPathException e) {
               throw new SaxonApiException(e);
            } finally {
                try {
                    receiver.close();
                } catch (XPathException e) {
                    throw new SaxonApiException(e);
                }
            }           
        }   
    }
    
    /**
     * Validate a supplied XML document. The document must be well-formed XML. The events
     * resulting from parsing the document are fed directly into a validating receiver whose
     * output is sent to the registered {@link Destination}.
     *
     * @param source the XML to be validated
     * @throws SaxonApiException if the source is not well-formed, or if any other failure occurs
     *                           (for example if the output cannot be written, or type annotations are
     *                           not permitted in the output).
     */

    @Override
    public void validate(Source source) throws SaxonApiException {
        Configuration config = processor.getUnderlyingConfiguration();

        Receiver receiver = getReceiver(config, source.getSystemId());

        try {
            // The report generator is driven directly here even if setInvalidityHandler or
            // setErrorListener has since replaced it as the active handler. endReporting in the
            // finally block closes the report even when parsing fails.
            if (reportHandler != null) {
                reportHandler.setXsdVersion(config.getXsdVersion() == 11 ? "1.1" : "1.0");
                reportHandler.startReporting(source.getSystemId());    // Create a new report document for the validation episode
            }

            ParseOptions options = new ParseOptions();
            options.setCheckEntityReferences(true);
            options.setValidationParams(convertParams(suppliedParams, config.getDeclaredSchemaParameters()));
            options.setInvalidityHandler(invalidityHandler);
            if (keepStatistics) {
                // A new statistics object is made for each call, so only the most recent episode's
                // figures are kept. When statistics are off, this call leaves the previous figures
                // untouched.
                latestStatistics = new ValidationStatistics();
                options.setValidationStatisticsRecipient(latestStatistics.recipient);
            }

            Sender.send(source, receiver, options);
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        } finally {
            if (reportHandler != null) {
                // Complete the validation report for this episode
                try {
                    // If endReporting fails, its exception replaces any exception already leaving
                    // the try block.
                    reportHandler.endReporting();
                } catch (XPathException e1) {
                    throw new SaxonApiException(e1);
                }

            }
        }
    }

    protected ValidationParams convertParams(GlobalParameterSet suppliedParams, Collection<GlobalParam> declaredParams)
            throws XPathException {
        ValidationParams vp = new ValidationParams();
        // A throwaway Controller supplies the dynamic context used to convert values to the
        // declared types.
        XPathContext context = new Controller(processor.getUnderlyingConfiguration()).newXPathContext();
        // Only declared schema parameters are converted. Supplied values for undeclared names are
        // ignored, and a declared parameter with no converted value is left out of the result.
        for (GlobalParam cp : declaredParams) {
            Sequence value = suppliedParams.convertParameterValue(cp.getVariableQName(), cp.getRequiredType(), true, context);
            if (value != null) {
                // A lazily evaluated value is materialized into a SequenceExtent so that the
                // stored parameter is a grounded value.
                if (!(value instanceof GroundedValue)) {
                    value = SequenceExtent.makeSequenceExtent(value.iterate());
                }
                vp.put(cp.getVariableQName(), value);
            }
        }
        return vp;
    }

    /**
     * When using the <code>SchemaValidator</code> as a JAXP <code>Receiver</code>, the
     * application should call this method to get the <code>Receiver</code> to use to receive
     * the input document.
     *
     * @param config the Configuration to be used
     * @throws SaxonApiException if any failure occurs
     */
    @Override
    public Receiver getReceiver(Configuration config) throws SaxonApiException {
        return getReceiver(config, null);
    }

    /**
     * systemId may be null, as it is when called from the public overload.
     */
    private Receiver getReceiver(Configuration config, String systemId) throws SaxonApiException {

        Controller controller = new Controller(config);
        Executable exec = controller.getExecutable();

        // Give the executable a schema-aware top-level package carrying the schema's licence id
        PackageData pack = new PackageData(config);
        // The cast requires an EnterpriseConfiguration; any other Configuration fails here with a
        // ClassCastException.
        pack.setLocalLicenseId(((EnterpriseConfiguration) config).getSuperSchema().getLocalLicenseId());
        pack.setSchemaAware(true);
        exec.setTopLevelPackage(pack);
        exec.setSchemaAware(true);

        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        pipe.setUseXsiSchemaLocation(useXsiSchemaLocation);
        pipe.setHostLanguage(Configuration.XML_SCHEMA);
        ParseOptions options = pipe.getParseOptions();
        options.setCheckEntityReferences(true);
        options.setExpandAttributeDefaults(expandAttributeDefaults);
        options.setSchemaValidationMode(lax ? Validation.LAX : Validation.STRICT);
        options.setStripSpace(Whitespace.NONE);
        options.setTopLevelType(documentElementType);
        options.setInvalidityHandler(invalidityHandler);
        if (documentElementName != null) {
            options.setTopLevelElement(new StructuredQName(
                    documentElementName.getPrefix(),
                    documentElementName.getNamespaceURI(),
                    documentElementName.getLocalName()));
        }

        try {
            options.setValidationParams(convertParams(suppliedParams, config.getDeclaredSchemaParameters()));
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }

        // Every receiver built here writes into the same Destination, which is how the output of
        // successive validate calls is concatenated.
        Receiver output = destination == null ? new Sink(pipe) :
                destination.getReceiver(config);
        output.setPipelineConfiguration(pipe);

        return config.getDocumentValidator(output, systemId, options);

    }


    /**
     * Close the validator, releasing resources. If a {@link Destination} was supplied using
     * {@link #setDestination}, it is closed and the reference to it is released.
     *
     * @throws SaxonApiException if an error occurs closing resources (for example, if an output
     *                           file cannot be written)
     */

    @Override
    public void close() throws SaxonApiException {
        if (destination != null) {
            // Dropping the reference means later validate calls send their output to a Sink, and
            // validateMultiple is permitted again.
            destination.close();
            destination = null;
        }
    }


}
