/*
 * Keeps a stack of content validators in step with the element nesting and tells the shared
 * ValidationContext about each element start and end, so that paths and per-type counts follow the
 * document. Every event goes to the validator on top; only startElement and endElement change the
 * stack.
 */
package com.welromex.ee.validate;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Routes the events of a document to the content validator of the element they belong to. A start tag goes to
 * the validator of the parent (which checks that the child is allowed and makes the child's validator); the
 * attributes, content and end tag go to the child's validator. The bottom of the stack is the
 * {@link DocumentValidator}. Each validator passes the events on to the receiver after the validation pipeline.
 */
public class ValidationStack extends ProxyReceiver {

    /**
     * The top is the validator of the innermost open element; the document validator stays at the
     * bottom for the whole run.
     */
    private final Deque<ContentValidator> stack = new ArrayDeque<ContentValidator>();
    private final ValidationContext context;

    public ValidationStack(DocumentValidator documentValidator, Receiver next) {
        super(next);
        stack.push(documentValidator);
        context = documentValidator.getValidationContext();
    }

    public void open() throws XPathException {
        stack.peek().open();
    }

    public void startDocument(int properties) throws XPathException {
        stack.peek().startDocument(properties);
    }

    public void endDocument() throws XPathException {
        // Once every element has ended, the top is the document validator again, so document-level
        // events reach it.
        stack.peek().endDocument();
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        ContentValidator parent = stack.peek();
        // Entered into the context before the parent sees the tag, so any error the parent reports
        // about this child already carries the child's path.
        context.startElement(elemName);
        parent.startElement(elemName, typeCode, location, properties);
        // The parent creates the child's validator while it handles the start tag, so the
        // validator can only be fetched after that call.
        ContentValidator child = parent.getChildValidator();
        // Counted against the annotation the child validator gives, not against the typeCode
        // passed in.
        context.countElement(child.getAnnotation());
        stack.push(child);
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
        stack.peek().namespace(namespaceBinding, properties);
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException {
        stack.peek().attribute(attName, typeCode, value, location, properties);
    }

    public void startContent() throws XPathException {
        stack.peek().startContent();
    }

    public void endElement() throws XPathException {
        // Popped first so that the end tag goes to the element's own validator; the context leaves
        // the element only afterwards, so errors raised at the end tag still carry its path.
        stack.pop().endElement();
        context.endElement();
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        stack.peek().characters(chars, location, properties);
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
        stack.peek().processingInstruction(name, data, location, properties);
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        stack.peek().comment(content, location, properties);
    }

    public void close() throws XPathException {
        stack.peek().close();
    }
}
