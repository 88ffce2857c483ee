// Stand-in for the host engine's class net.sf.saxon.expr.sort.SortKeyDefinitionList: the sort keys, major key first.
package net.sf.saxon.expr.sort;

import java.util.Arrays;
import java.util.Iterator;

public class SortKeyDefinitionList implements Iterable<SortKeyDefinition> {

    private final SortKeyDefinition[] keys;

    public SortKeyDefinitionList(SortKeyDefinition... keys) {
        this.keys = keys;
    }

    public Iterator<SortKeyDefinition> iterator() {
        return Arrays.asList(keys).iterator();
    }
}
