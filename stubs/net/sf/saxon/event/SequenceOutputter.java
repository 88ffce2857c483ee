// Stand-in for the host engine's class net.sf.saxon.event.SequenceOutputter: a SequenceWriter that keeps the items in
// a list.
package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.SequenceExtent;

public class SequenceOutputter extends SequenceWriter {

    private final List<Item> list = new ArrayList<Item>();

    public SequenceOutputter(PipelineConfiguration pipe) {
        super(pipe);
    }

    public void write(Item item) {
        list.add(item);
    }

    public Sequence getSequence() {
        // Always wraps the list in a SequenceExtent, unlike Saxon, which gives an empty sequence
        // for no items and the item itself for one.
        return new SequenceExtent(list);
    }

    public List<Item> getList() {
        return list;
    }

    public Item getFirstItem() {
        return list.isEmpty() ? null : list.get(0);
    }
}
