// Stand-in for the host engine's class net.sf.saxon.ma.arrays.SimpleArrayItem: an array held as a list of members,
// which as a function of one argument gives the member at that position (from 1).
package net.sf.saxon.ma.arrays;

import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.IntegerValue;

public class SimpleArrayItem extends AbstractFunction implements ArrayItem {

    private final List<Sequence> members;

    public SimpleArrayItem(List<Sequence> members) {
        this.members = members;
    }

    public Sequence get(int index) {
        return members.get(index);
    }

    public int arrayLength() {
        return members.size();
    }

    public int getArity() {
        return 1;
    }

    public FunctionItemType getFunctionItemType() {
        return ArrayItemType.ANY_ARRAY_TYPE;
    }

    public StructuredQName getFunctionName() {
        return null;
    }

    public String getDescription() {
        return "array";
    }

    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        long index = ((IntegerValue) args[0].head()).longValue();
        if (index < 1 || index > members.size()) {
            throw new XPathException("Array index " + index + " out of bounds (1 to " + members.size() + ")", "FOAY0001");
        }
        return members.get((int) index - 1);
    }
}
