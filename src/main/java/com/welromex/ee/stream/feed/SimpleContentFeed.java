/*
 * Merges runs of adjacent text nodes into single text nodes before handing them on. It buffers
 * text and flushes it whenever a non-text item arrives or the feed closes.
 */
package com.welromex.ee.stream.feed;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

/**
 * The feed of simple content: the text nodes that arrive one after another are handed on as one text node when a
 * node of another kind or an atomic value comes, or when the feed closes; zero-length text is dropped.
 */
public class SimpleContentFeed extends ItemFeed {

    /**
     * Holds the string values of the consecutive text nodes seen since the last flush.
     */
    private final FastStringBuffer buffer = new FastStringBuffer(100);

    public SimpleContentFeed(Feed result) {
        // No context is passed, since processItem and flush use only the result and the pipeline
        // configuration.
        super(result, null);
    }

    public void processItem(Item item) throws XPathException {
        if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.TEXT) {
            buffer.append(item.getStringValueCS());
        } else {
            // Flush before passing on the other item, so the merged text keeps its place ahead of
            // it. For example, text "a", text "b" and then element e go out as text "ab" followed
            // by e.
            flush();
            getResult().processItem(item);
        }
    }

    private void flush() throws XPathException {
        // An empty buffer writes nothing, so a run of zero-length text produces no node.
        if (buffer.length() > 0) {
            Orphan text = new Orphan(getPipelineConfiguration().getConfiguration());
            text.setNodeKind(Type.TEXT);
            text.setStringValue(buffer.toString());
            // The buffer is cleared before the text is handed on, so the next run starts empty.
            buffer.setLength(0);
            getResult().processItem(text);
        }
    }

    @Override
    public void close() throws XPathException {
        flush();
        super.close();
    }
}
