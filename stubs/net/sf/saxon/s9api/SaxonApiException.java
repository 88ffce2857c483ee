// Stand-in for the host engine's class net.sf.saxon.s9api.SaxonApiException.
package net.sf.saxon.s9api;

public class SaxonApiException extends Exception {

    public SaxonApiException(String message) {
        super(message);
    }

    public SaxonApiException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
