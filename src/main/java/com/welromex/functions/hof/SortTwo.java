package com.welromex.functions.hof;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SortOne;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

/**
 * Sorts a sequence using sort keys computed by a supplied key function.
 */

public class SortTwo extends SortOne {


    /**
     * Evaluate the function to return the sorted sequence
     *
     * @param context     The XPath dynamic evaluation context
     * @param arguments   The values of the arguments supplied to the function
     * @return the input items in sorted order
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs during the evaluation of the expression
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Sequence input = arguments[0];
        List<ItemToBeSorted> inputList = new ArrayList<ItemToBeSorted>();
        int i = 0;

        // The second argument is the key function. Only its first item is used.
        Function key = (Function)arguments[1].head();
        Item item;
        SequenceIterator iterator = input.iterate();
        while ((item = iterator.next()) != null) {
            ItemToBeSorted member = new ItemToBeSorted();
            member.value = item;
            // Input order is recorded as 0, 1, 2, ... alongside each item.
            member.originalPosition = i++;
            // The key function is called once per item, and its result is fully grounded before
            // sorting starts. Empty input gives doSort an empty list.
            member.sortKey = SequenceTool.toGroundedValue(key.call(context, new Sequence[]{item}));
            inputList.add(member);
        }
        return doSort(inputList, context);
    }

}
