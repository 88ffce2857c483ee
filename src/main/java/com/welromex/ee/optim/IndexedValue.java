package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.One;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ArrayIterator;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;

/**
 * An array-backed sequence that also keeps the indexes built over its items, one per key
 * expression. Repeated lookups with the same key expression reuse them.
 */
public class IndexedValue implements GroundedValue {

    private Item[] value = null;
    /**
     * Item count; value may hold spare slots beyond end, so end, not value.length, is the length.
     */
    private int end;
    private List<Expression> indexedExpressions = new ArrayList<Expression>(3);
    private List<MultiIndex> indexes = new ArrayList<MultiIndex>(3);

    public IndexedValue(SequenceIterator iter) throws XPathException {
        if ((iter.getProperties() & SequenceIterator.LAST_POSITION_FINDER) == 0) {
            // length unknown: grow the array as items arrive
            Item[] array = new Item[20];
            int used = 0;
            Item item;
            while ((item = iter.next()) != null) {
                // Doubling happens when only one free slot is left. For example, with 20 slots the
                // array grows to 38 when used reaches 19.
                if (used >= array.length-1) {
                    Item[] larger = new Item[used * 2];
                    System.arraycopy(array, 0, larger, 0, used);
                    array = larger;
                }
                array[used++] = item;
            }
            // Trimming happens only when more than 2000 slots would go unused; smaller slack is
            // kept.
            if (array.length-used > 2000) {
                Item[] trimmed = new Item[used];
                System.arraycopy(array, 0, trimmed, 0, used);
                array = trimmed;
            }
            value = array;
            end = used;
        } else {
            // The length is known in advance, so the array is sized exactly.
            end = ((LastPositionFinder)iter).getLength();
            value = new Item[end];
            int i = 0;
            Item item;
            while ((item = iter.next()) != null) {
                value[i++] = item;
            }
        }
    }

    public UnfailingIterator iterate() {
        return new ArrayIterator(value, 0, end);
    }


    public Item itemAt(int n) {
        if (n >= 0 && n < end) {
            return value[n];
        } else {
            return null;
        }
    }

    public int getLength() {
        return end;
    }

    /**
     * Return a list of all the items in this sequence that match "values".
     * @param use the expression computing the index key of each item
     * @param values the values to look up
     * @param convertUntypedToOther whether untyped atomic values are converted to the type of the other operand
     * @param firstOnly whether only the first match is required
     * @param comparer the comparer supplying the collation
     * @param context the dynamic context
     * @return an iterator over the items in this sequence that match values
     */

    public SequenceIterator findItems(Expression use, SequenceIterator values,
            boolean convertUntypedToOther, boolean firstOnly, AtomicComparer comparer, XPathContext context)
            throws XPathException {
        MultiIndex index = null;
        // The lists are read and appended under the lock on this value, so entry i of one always
        // corresponds to entry i of the other, and one index is built for each key expression.
        synchronized (this) {
            // First pass matches by identity. The second pass matches by equals and registers the
            // new expression object, so its next lookup is found in the first pass.
            for (int i=0; i<indexedExpressions.size(); i++) {
                Expression indexedExpression = indexedExpressions.get(i);
                if (indexedExpression == use)  {
                    index = indexes.get(i);
                    break;
                }
            }
            if (index == null) {
                for (int i=0; i<indexedExpressions.size(); i++) {
                    Expression indexedExpression = indexedExpressions.get(i);
                    if (indexedExpression.equals(use))  {
                        index = indexes.get(i);
                        indexedExpressions.add(use);
                        indexes.add(index);
                        break;
                    }
                }
            }

            if (index == null) {
                index = new MultiIndex(this);
                indexedExpressions.add(use);
                indexes.add(index);
            }
        }
        return index.findItems(use, values, convertUntypedToOther,
                firstOnly, comparer.getCollator(), context);
    }

    public GroundedValue subsequence(int start, int length) {
        // Clamps start to 0..end and length to what remains before end. For example, end 10,
        // start 8, length 5 gives length 2.
        start = Math.max(0, Math.min(start, end));
        if (length > end - start) {
            length = Math.max(0, end - start);
        }
        return new SequenceExtent(Arrays.asList(value).subList(start, start+length));
    }

    public boolean effectiveBooleanValue() throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate());
    }

    public String getStringValue() throws XPathException {
        return SequenceTool.getStringValue(this);
    }

    public CharSequence getStringValueCS() throws XPathException {
        return SequenceTool.getStringValue(this);
    }

    public Item head() {
        return value.length > 0 ? value[0] : null;
    }

    public GroundedValue reduce() {
        int len = getLength();
        if (len == 0) {
            return EmptySequence.getInstance();
        } else if (len == 1) {
            Item item = itemAt(0);
            // A single grounded item stands for the whole sequence.
            if (item instanceof GroundedValue) {
                return (GroundedValue)item;
            } else {
                return new One<Item>(item);
            }
        } else {
            return this;
        }
    }

}
