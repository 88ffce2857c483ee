// Stand-in for the host engine's class net.sf.saxon.Controller.
package net.sf.saxon;

import com.welromex.trans.AccumulatorManagerPE;

import javax.xml.transform.URIResolver;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.lib.TraceListener;

/**
 * Only the controller is set on the pipeline here; the host engine's controller also gives it its
 * URI resolver and the executable's host language, so a resolver set by setURIResolver is not
 * copied into pipelines made here.
 */
public class Controller {

    private final Configuration config;
    private final Executable executable = new Executable();
    private AccumulatorManagerPE accumulatorManager;
    private URIResolver uriResolver;

    public Controller(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public Executable getExecutable() {
        return executable;
    }

    /** The accumulator values of the documents that this transformation reads, made by the configuration. */
    public AccumulatorManagerPE getAccumulatorManager() {
        if (accumulatorManager == null) {
            accumulatorManager = config.makeAccumulatorManager();
        }
        return accumulatorManager;
    }

    /** Whether a trace listener is set: the stand-in has none. */
    public boolean isTracing() {
        return false;
    }

    /** Where xsl:result-document writes: files. */
    public OutputURIResolver getOutputURIResolver() {
        return new OutputURIResolver();
    }

    /** The trace listener: none is set in the stand-in. */
    public TraceListener getTraceListener() {
        return null;
    }

    /** Where fn:trace writes: the configuration's logger. */
    public Logger getTraceFunctionDestination() {
        return config.getLogger();
    }

    /** The resolver through which doc() reads documents; null to read them by their URI. */
    public URIResolver getURIResolver() {
        return uriResolver;
    }

    public void setURIResolver(URIResolver resolver) {
        uriResolver = resolver;
    }

    public PipelineConfiguration makePipelineConfiguration() {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setController(this);
        return pipe;
    }

    public XPathContextMajor newXPathContext() {
        return new XPathContextMajor(this);
    }
}
