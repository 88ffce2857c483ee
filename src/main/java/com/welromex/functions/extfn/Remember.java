/*
 * Wraps a function item in a memoizing function item whose results are cached for as long as that
 * item lives. Each call builds a key from its arguments and looks it up in a map shared by all
 * calls to the item. Only on a miss does it call the wrapped function and store the fully read
 * result.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * remember($f): a memo function: a function item of the same arity as $f that calls $f once for each distinct
 * list of arguments (atomic values compared by type and value, other items by identity) and then gives the
 * remembered result
 */
public class Remember extends VendorFunction {

    public Remember() {
        super("remember", 1, SequenceType.SINGLE_ITEM, SequenceType.SINGLE_ITEM);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Function f = Sort.function(arguments[0]);
        // Each remember() call gets its own cache. It is a concurrent map, so overlapping calls
        // can read and store without corrupting it.
        Map<List<Object>, Sequence> memo = new ConcurrentHashMap<List<Object>, Sequence>();
        return new CallableFunction(f.getArity(), "memo function", (c, args) -> {
            List<Object> key = new ArrayList<Object>();
            for (Sequence arg : args) {
                for (Item item : Sort.items(arg)) {
                    // An atomic value becomes its type followed by its text, so the integer 1 and
                    // the string "1" make different keys, while two separate integer 1 values make
                    // equal ones. Other items go in as themselves and compare by their own equals.
                    key.add(item instanceof AtomicValue ? ((AtomicValue) item).getItemType() + " " + item.getStringValue() : item);
                }
                // A null closes each argument, so the argument lists (1,2),() and (1),(2) give
                // different keys: [1,2,null,null] versus [1,null,2,null].
                key.add(null);
            }
            Sequence result = memo.get(key);
            if (result == null) {
                // The result is read into a SequenceExtent, so the stored value can be iterated
                // again on later hits.
                result = new SequenceExtent(f.call(c, args).iterate());
                memo.put(key, result);
            }
            return result;
        });
    }
}
