// Stand-in for the host engine's class net.sf.saxon.event.CommentStripper: drops comments and processing instructions.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Location;

/**
 * Text on both sides of a dropped comment reaches the next receiver as two character events here;
 * the host engine's stripper buffers text so that it arrives joined.
 */
public class CommentStripper extends ProxyReceiver {

    public CommentStripper(Receiver next) {
        super(next);
    }

    public void comment(CharSequence content, Location location, int properties) {
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties) {
    }
}
