// Stand-in for the host engine's class net.sf.saxon.expr.sort.MergeGroupingIterator: where an xsl:merge is, its
// current group (the items of each merge source, by source name) and the merge key of that group.
package net.sf.saxon.expr.sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.Item;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Holds one fixed group and iterates nothing; Saxon's MergeGroupingIterator steps through the
 * merged groups as a GroupIterator.
 */
public class MergeGroupingIterator {

    private final Map<String, List<Item>> groupBySource;
    private final List<AtomicValue> key;

    /**
     * @param groupBySource the items of the group from each source, in the order of the sources
     * @param key           the merge key values of the group
     */
    public MergeGroupingIterator(Map<String, List<Item>> groupBySource, List<AtomicValue> key) {
        this.groupBySource = groupBySource;
        this.key = key;
    }

    /** All the items of the current group, source by source. */
    public SequenceExtent getCurrentGroup() {
        List<Item> all = new ArrayList<Item>();
        groupBySource.values().forEach(all::addAll);
        return new SequenceExtent(all);
    }

    /** The items of the current group from the named source, or null if no source has that name. */
    public SequenceExtent getCurrentGroup(String source) {
        List<Item> items = groupBySource.get(source);
        return items == null ? null : new SequenceExtent(items);
    }

    public SequenceExtent getCurrentMergeKey() {
        return new SequenceExtent(key);
    }
}
