// Stand-in for the host engine's class net.sf.saxon.event.PipelineConfiguration.
package net.sf.saxon.event;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

public class PipelineConfiguration {

    private final Configuration config;
    private Controller controller;
    private UnfailingErrorListener errorListener = new StandardErrorListener();
    private URIResolver uriResolver;
    private SchemaURIResolver schemaURIResolver;
    private int hostLanguage = Configuration.XQUERY;
    private ParseOptions parseOptions = new ParseOptions();
    private boolean useXsiSchemaLocation;
    private final Map<String, Object> components = new HashMap<String, Object>();

    public PipelineConfiguration(Configuration config) {
        this.config = config;
    }

    /** A copy of another pipeline configuration, to be changed without changing it. */
    public PipelineConfiguration(PipelineConfiguration p) {
        config = p.config;
        controller = p.controller;
        errorListener = p.errorListener;
        uriResolver = p.uriResolver;
        schemaURIResolver = p.schemaURIResolver;
        hostLanguage = p.hostLanguage;
        parseOptions = p.parseOptions;
        useXsiSchemaLocation = p.useXsiSchemaLocation;
        components.putAll(p.components);
    }

    /** The transformation that the pipeline belongs to, or null. */
    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public UnfailingErrorListener getErrorListener() {
        return errorListener;
    }

    /** Sets the error listener; one that may throw is wrapped so that its exception comes back unchecked. */
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener instanceof UnfailingErrorListener ? (UnfailingErrorListener) listener : new Unfailing(listener);
    }

    private static class Unfailing implements UnfailingErrorListener {

        private final ErrorListener base;

        Unfailing(ErrorListener base) {
            this.base = base;
        }

        private static UncheckedXPathException unchecked(TransformerException e) {
            return new UncheckedXPathException(e instanceof XPathException ? (XPathException) e : new XPathException(e));
        }

        public void warning(TransformerException e) {
            try {
                base.warning(e);
            } catch (TransformerException t) {
                throw unchecked(t);
            }
        }

        public void error(TransformerException e) {
            try {
                base.error(e);
            } catch (TransformerException t) {
                throw unchecked(t);
            }
        }

        public void fatalError(TransformerException e) {
            try {
                base.fatalError(e);
            } catch (TransformerException t) {
                throw unchecked(t);
            }
        }
    }

    public URIResolver getURIResolver() {
        return uriResolver;
    }

    public void setURIResolver(URIResolver resolver) {
        uriResolver = resolver;
    }

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        schemaURIResolver = resolver;
    }

    public int getHostLanguage() {
        return hostLanguage;
    }

    public void setHostLanguage(int language) {
        hostLanguage = language;
    }

    public ParseOptions getParseOptions() {
        return parseOptions;
    }

    public void setParseOptions(ParseOptions options) {
        parseOptions = options;
    }

    public void setUseXsiSchemaLocation(boolean use) {
        useXsiSchemaLocation = use;
    }

    /**
     * Components can only be stored here; the host engine's class also has a getter to read them
     * back.
     */
    public void setComponent(String name, Object value) {
        components.put(name, value);
    }

    /** Writes warnings and errors to the standard error stream, with their line numbers. */
    private static class StandardErrorListener implements UnfailingErrorListener {

        private static void print(String kind, TransformerException e) {
            String where = e.getLocator() == null || e.getLocator().getLineNumber() < 0
                    ? "" : " on line " + e.getLocator().getLineNumber();
            // Only the line number is given here, while the host engine's standard listener also
            // reports the column and the module.
            System.err.println(kind + where + ": " + e.getMessage());
        }

        public void warning(TransformerException e) {
            print("Warning", e);
        }

        public void error(TransformerException e) {
            print("Error", e);
        }

        public void fatalError(TransformerException e) {
            print("Error", e);
        }
    }
}
