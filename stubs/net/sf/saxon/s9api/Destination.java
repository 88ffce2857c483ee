// Stand-in for the host engine's interface net.sf.saxon.s9api.Destination.
package net.sf.saxon.s9api;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;

public interface Destination {

    Receiver getReceiver(Configuration config) throws SaxonApiException;

    void close() throws SaxonApiException;
}
