// Stand-in for the host engine's class net.sf.saxon.lib.ParseOptions.
package net.sf.saxon.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.function.Supplier;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationParams;

import org.xml.sax.EntityResolver;
import org.xml.sax.XMLReader;

public class ParseOptions {

    /** 1 strict, 2 lax, 3 preserve, 4 strip/skip, 8 by type. */
    private int schemaValidation = 4;
    /**
     * The DTD mode is stored but has no getter here; Saxon's class also offers
     * getDTDValidationMode.
     */
    private int dtdValidation = 4;
    private XMLReader xmlReader;
    private Supplier<XMLReader> xmlReaderMaker;
    private EntityResolver entityResolver;
    private boolean pleaseClose;
    private ValidationParams validationParams = new ValidationParams();
    private InvalidityHandler invalidityHandler;
    private ValidationStatisticsRecipient statisticsRecipient;
    private boolean expandAttributeDefaults = true;
    private SchemaType topLevelType;
    private StructuredQName topLevelElement;

    public ParseOptions() {
    }

    public ParseOptions(ParseOptions p) {
        schemaValidation = p.schemaValidation;
        dtdValidation = p.dtdValidation;
        xmlReader = p.xmlReader;
        xmlReaderMaker = p.xmlReaderMaker;
        entityResolver = p.entityResolver;
        pleaseClose = p.pleaseClose;
        validationParams = p.validationParams;
        invalidityHandler = p.invalidityHandler;
        statisticsRecipient = p.statisticsRecipient;
        expandAttributeDefaults = p.expandAttributeDefaults;
        topLevelType = p.topLevelType;
        topLevelElement = p.topLevelElement;
    }

    public void setSchemaValidationMode(int mode) {
        schemaValidation = mode;
    }

    public int getSchemaValidationMode() {
        return schemaValidation;
    }

    public void setDTDValidationMode(int mode) {
        dtdValidation = mode;
    }

    public XMLReader getXMLReader() {
        return xmlReader;
    }

    public void setXMLReader(XMLReader reader) {
        xmlReader = reader;
    }

    /**
     * This stub has no setter for this, the entity resolver or the close-after-use flag, so they
     * stay null or false; Saxon's class lets each be set.
     */
    public Supplier<XMLReader> getXMLReaderMaker() {
        return xmlReaderMaker;
    }

    public EntityResolver getEntityResolver() {
        return entityResolver;
    }

    public boolean isPleaseCloseAfterUse() {
        return pleaseClose;
    }

    public ValidationParams getValidationParams() {
        return validationParams;
    }

    public void setValidationParams(ValidationParams params) {
        validationParams = params;
    }

    /** Where validation errors go; null leaves them to the pipeline's error listener. */
    public void setInvalidityHandler(InvalidityHandler handler) {
        invalidityHandler = handler;
    }

    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    public void setValidationStatisticsRecipient(ValidationStatisticsRecipient recipient) {
        statisticsRecipient = recipient;
    }

    public ValidationStatisticsRecipient getValidationStatisticsRecipient() {
        return statisticsRecipient;
    }

    /** The stand-in's parser always checks entity references. */
    public void setCheckEntityReferences(boolean check) {
    }

    public void setExpandAttributeDefaults(boolean expand) {
        expandAttributeDefaults = expand;
    }

    public boolean isExpandAttributeDefaults() {
        return expandAttributeDefaults;
    }

    /** The stand-in strips no whitespace text, as Whitespace.NONE asks. */
    public void setStripSpace(int strip) {
    }

    /** The type that the outermost element must have, or null. */
    public void setTopLevelType(SchemaType type) {
        topLevelType = type;
    }

    public SchemaType getTopLevelType() {
        return topLevelType;
    }

    /** The declaration that the outermost element is validated against, by name, or null. */
    public void setTopLevelElement(StructuredQName name) {
        topLevelElement = name;
    }

    public StructuredQName getTopLevelElement() {
        return topLevelElement;
    }

    /** Closes the stream or reader of a stream source. */
    public static void close(Source source) {
        if (source instanceof StreamSource) {
            try {
                InputStream in = ((StreamSource) source).getInputStream();
                Reader reader = ((StreamSource) source).getReader();
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
