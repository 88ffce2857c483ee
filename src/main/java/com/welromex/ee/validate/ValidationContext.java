/*
 * Holds the state that every validator of one validation episode shares, built from the pipeline
 * configuration and the requested options. ValidationStack calls startElement and endElement
 * around each element so that getPath names the current element, and it calls countElement once
 * each element's validator exists. Any validator may then call reportError, which stamps the
 * failure with that path and a location before handing it on. The path and the sibling-count maps
 * are kept as parallel stacks, so every start must be matched by exactly one end. sendStatistics
 * hands over whatever counts have built up by the time it is called.
 */
package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.ValidationStatisticsRecipient;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

/**
 * What the validators of one validation episode share: the options the validation was asked with, the pipeline
 * configuration (whose parse options, those of the current parse, name the invalidity handler that receives the
 * validation errors, or else whose error listener does, and the recipient of the statistics), the start tag buffer
 * in front of the validators, the path to the current element, and the counts of errors reported and of elements
 * validated against each type.
 */
public class ValidationContext {

    /**
     * The XML Schema instance namespace, in which getXSIType looks for the attribute named type.
     */
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final PipelineConfiguration pipe;
    private final ParseOptions validationOptions;
    /**
     * Set from outside after construction; getXSIType treats a null buffer as meaning there is no
     * xsi:type.
     */
    private StartTagBufferEE startTagBuffer;
    /**
     * Null until getController first needs one, then reused for the rest of the episode.
     */
    private Controller controller;
    private int errorCount = 0;
    /**
     * One step per open element, outermost first; each step is a display name with its position
     * among siblings of the same name, e.g. item[2].
     */
    private final Deque<String> path = new ArrayDeque<String>();
    /**
     * The top map counts how many children of each name the current element has started so far;
     * there is always one more map than there are path steps, and the bottom map counts the
     * outermost elements.
     */
    private final Deque<Map<StructuredQName, Integer>> siblings = new ArrayDeque<Map<StructuredQName, Integer>>();
    /**
     * Linked, so the statistics list the types in the order they were first met.
     */
    private final Map<SchemaType, Integer> elementsPerType = new LinkedHashMap<SchemaType, Integer>();

    public ValidationContext(PipelineConfiguration pipe, ParseOptions validationOptions) {
        this.pipe = pipe;
        this.validationOptions = validationOptions;
        // The document-level map, so that startElement always has a parent map to count in, even
        // for the outermost element.
        siblings.push(new HashMap<StructuredQName, Integer>());
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Get the options the validation was asked with
     *
     * @return the options given to the configuration's document validator
     */
    public ParseOptions getValidationOptions() {
        return validationOptions;
    }

    public EnterpriseConfiguration getConfiguration() {
        return (EnterpriseConfiguration) pipe.getConfiguration();
    }

    public void setStartTagBuffer(StartTagBufferEE buffer) {
        startTagBuffer = buffer;
    }

    public StartTagBufferEE getStartTagBuffer() {
        return startTagBuffer;
    }

    /**
     * Get the controller under which expressions evaluated during validation run
     *
     * @return the controller (one for this episode, made on first use)
     */
    public Controller getController() {
        if (controller == null) {
            controller = new Controller(pipe.getConfiguration());
        }
        return controller;
    }

    /**
     * Get the type named by the xsi:type attribute of the element whose start tag is buffered
     *
     * @return the type, or null if there is no xsi:type attribute (or it names no known type, which is reported)
     * @throws XPathException if the error listener gives up on the error
     */
    public SchemaType getXSIType() throws XPathException {
        // No buffer, or no attribute named type in the XSI namespace, both mean there is no
        // xsi:type.
        String value = startTagBuffer == null ? null : startTagBuffer.getAllAttributes().getValue(XSI, "type");
        if (value == null) {
            return null;
        }
        try {
            // The buffered start tag serves as the namespace resolver, so a prefix in the value is
            // resolved against the namespaces in scope on that element; a malformed value or an
            // unbound prefix throws and lands in the catch below.
            StructuredQName name = StructuredQName.fromLexicalQName(value, true, false, startTagBuffer);
            SchemaType type = getConfiguration().getSchemaType(name);
            if (type != null) {
                return type;
            }
            // An unknown type is reported rather than thrown, so validation can go on; the method
            // then falls through to return null, as the malformed case does.
            reportError(new ValidationFailure("Unknown type " + name.getDisplayName() + " in xsi:type"),
                    startTagBuffer.getElementLocation());
        } catch (XPathException e) {
            reportError(new ValidationFailure("Invalid xsi:type " + value + ": " + e.getMessage()),
                    startTagBuffer.getElementLocation());
        }
        return null;
    }

    /**
     * Note the start of an element, whose validation errors then carry its path
     *
     * @param name the element's name
     */
    public void startElement(NodeName name) {
        // merge returns the updated count, so the first item child gets 1 and the second gets 2,
        // which yields the step item[2].
        int position = siblings.peek().merge(name.getStructuredQName(), 1, Integer::sum);
        path.addLast(name.getDisplayName() + "[" + position + "]");
        // A fresh map for this element's own children; endElement pops it again.
        siblings.push(new HashMap<StructuredQName, Integer>());
    }

    /**
     * Note the end of the current element
     */
    public void endElement() {
        // Needs a matching startElement; without one, removeLast throws NoSuchElementException.
        path.removeLast();
        siblings.pop();
    }

    /**
     * Get the path to the current element
     *
     * @return the path, for example /order[1]/item[2], where [n] counts the element among its siblings of the
     * same name; "/" outside the outermost element
     */
    public String getPath() {
        // With no open element the join is empty, so the result is just /.
        return "/" + String.join("/", path);
    }

    /**
     * Count an element validated against a type
     *
     * @param type the type that the element was annotated with
     */
    public void countElement(SchemaType type) {
        // Each element adds one to its type's count; merge starts a type seen for the first time
        // at 1.
        elementsPerType.merge(type, 1, Integer::sum);
    }

    /**
     * Hand the counts of elements validated against each type to the recipient named by the parse options, if any
     */
    public void sendStatistics() {
        // Reads the pipeline's parse options, not the validation options held in this object.
        ValidationStatisticsRecipient recipient = pipe.getParseOptions().getValidationStatisticsRecipient();
        if (recipient != null) {
            // The map passed here is the same one that countElement keeps updating.
            recipient.notifyValidationStatistics(elementsPerType);
        }
    }

    /**
     * Report a validation error, with the path to the current element, to the invalidity handler of the parse
     * options, or if there is none to the error listener, and count it. Validation goes on unless the handler or
     * listener throws.
     *
     * @param failure  the error
     * @param location where it was found, used if the failure has no location of its own
     * @throws XPathException if the handler or error listener throws
     */
    public void reportError(ValidationFailure failure, javax.xml.transform.SourceLocator location) throws XPathException {
        // Counted before delivery, so the count includes an error that the handler or listener
        // then throws on.
        errorCount++;
        // A location or path that the failure already carries is kept; only missing ones are
        // filled in, and the path is taken from the element current at the time of this call.
        if (failure.getLocator() == null) {
            failure.setLocator(location);
        }
        if (failure.getPath() == null) {
            failure.setPath(getPath());
        }
        // When a handler is present it replaces the error listener: the failure goes to it
        // unchanged and the listener is never told.
        InvalidityHandler handler = pipe.getParseOptions().getInvalidityHandler();
        if (handler != null) {
            handler.reportInvalidity(failure);
            return;
        }
        try {
            // The listener receives the failure turned into an exception; whether validation goes
            // on depends on whether the listener throws.
            pipe.getErrorListener().error(failure.makeException());
        } catch (UncheckedXPathException e) {
            // An unchecked wrapper thrown by the listener is unwrapped, so callers see the checked
            // XPathException that this method declares.
            throw e.getXPathException();
        }
    }

    /**
     * Counts every reportError call in this episode, whether or not a handler or listener then
     * stopped validation.
     */
    public int getErrorCount() {
        return errorCount;
    }
}
