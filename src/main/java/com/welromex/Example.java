package com.welromex;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.jaxp.SchemaFactoryImpl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Does the host's part for each job: creates an {@link EnterpriseConfiguration} and runs the job on the files
 * given, printing the result.
 * <pre>java -cp CLASSPATH com.welromex.Example JOB FILE...</pre>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            usage();
            return;
        }
        switch (args[0]) {
            case "schema":
                schema(args[1], System.out);
                break;
            case "jaxp":
                if (args.length < 3) {
                    usage();
                    return;
                }
                jaxp(args[1], args[2], System.out);
                break;
            default:
                usage();
        }
    }

    private static void usage() {
        System.err.println("usage: Example JOB FILE...\n"
                + "  schema XSD      compile a schema; print its global elements and types, or its errors\n"
                + "  jaxp XSD XML    validate XML against the schema through JAXP; print \"valid\" or the errors");
    }

    /**
     * Job J2: compile a schema and print its global element and type names, or the schema errors with their
     * line numbers.
     *
     * @param xsd the schema document
     * @param out where to print
     */
    static void schema(String xsd, PrintStream out) {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        SchemaCompiler compiler = config.makeSchemaCompiler();
        compiler.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
                out.println("Warning" + where(e.getLocator()) + ": " + e.getMessage());
            }

            public void error(TransformerException e) {
                out.println("Error" + where(e.getLocator()) + ": " + e.getMessage());
            }

            public void fatalError(TransformerException e) {
                error(e);
            }
        });
        try {
            PreparedSchema schema = compiler.compile(new StreamSource(new File(xsd)));
            config.addSchema(schema);
            for (ElementDecl decl : schema.getElementDecls()) {
                out.println("element " + decl.getComponentName().getClarkName());
            }
            for (SchemaType type : schema.getTypes()) {
                out.println("type " + type.getStructuredQName().getClarkName());
            }
        } catch (SchemaException e) {
            out.println(e.getMessage());
        }
    }

    /**
     * Job J3: validate an instance document through JAXP (SchemaFactoryImpl and ValidatorImpl) and print "valid",
     * or each error with its line.
     *
     * @param xsd the schema document
     * @param xml the instance document
     * @param out where to print
     * @throws IOException if a document cannot be read
     */
    static void jaxp(String xsd, String xml, PrintStream out) throws IOException {
        ErrorHandler printing = new ErrorHandler() {
            public void warning(SAXParseException e) {
                out.println("Warning on line " + e.getLineNumber() + ": " + e.getMessage());
            }

            public void error(SAXParseException e) {
                out.println("Error on line " + e.getLineNumber() + ": " + e.getMessage());
            }

            public void fatalError(SAXParseException e) {
                error(e);
            }
        };
        try {
            SchemaFactoryImpl factory = new SchemaFactoryImpl(new EnterpriseConfiguration());
            factory.setErrorHandler(printing);
            Schema schema = factory.newSchema(new StreamSource(new File(xsd)));
            Validator validator = schema.newValidator();
            validator.setErrorHandler(printing);
            validator.validate(new StreamSource(new File(xml)));
            out.println("valid");
        } catch (SAXParseException e) {
            // reported to the error handler already
        } catch (SAXException e) {
            out.println(e.getException() != null ? e.getException().getMessage() : e.getMessage());
        }
    }

    private static String where(SourceLocator loc) {
        if (loc == null || loc.getLineNumber() < 0) {
            return "";
        }
        String file = loc.getSystemId() == null ? "" : " of " + loc.getSystemId().substring(loc.getSystemId().lastIndexOf('/') + 1);
        return " on line " + loc.getLineNumber() + file;
    }
}
