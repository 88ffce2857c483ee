// Stand-in for the host engine's instruction net.sf.saxon.expr.instruct.AnalyzeString: splits the string value of
// select by the regular expression and evaluates matching or nonMatching on each part, the part being the context
// item (and the current regex iterator giving the groups of a match).
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class AnalyzeString extends Expression {

    private final Operand select, regex, flags, matching, nonMatching;
    private final RegularExpression pattern;

    public AnalyzeString(Expression select, Expression regex, Expression flags, Expression matching,
                         Expression nonMatching, RegularExpression pattern) {
        this.select = new Operand(this, select, OperandRole.INSPECT);
        this.regex = new Operand(this, regex, OperandRole.INSPECT);
        this.flags = new Operand(this, flags, OperandRole.INSPECT);
        this.matching = new Operand(this, matching, OperandRole.INSPECT);
        this.nonMatching = new Operand(this, nonMatching, OperandRole.INSPECT);
        this.pattern = pattern;
    }

    public Iterable<Operand> operands() {
        return operandList(select, regex, flags, matching, nonMatching);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item input = select.getChildExpression().evaluateItem(context);
        List<Item> result = new ArrayList<Item>();
        if (input == null) {
            return new SequenceExtent(result).iterate();
        }
        RegularExpression re = pattern != null ? pattern : new RegularExpression(
                regex.getChildExpression().evaluateItem(context).getStringValue(),
                flags.getChildExpression().evaluateItem(context).getStringValue());
        RegexIterator parts = re.analyze(input.getStringValue());
        XPathContext c = context.newMinorContext();
        c.setCurrentRegexIterator(parts);
        for (Item part; (part = parts.next()) != null; ) {
            // setContextItem leaves no focus iterator, so position() and last() do not count
            // through the parts. In the host, the substrings are the focus, so position() gives
            // each part's place among them.
            c.setContextItem(part);
            SequenceIterator iter = (parts.isMatching() ? matching : nonMatching).getChildExpression().iterate(c);
            for (Item item; (item = iter.next()) != null; ) {
                result.add(item);
            }
        }
        return new SequenceExtent(result).iterate();
    }

    public Expression copy() {
        return new AnalyzeString(select.getChildExpression().copy(), regex.getChildExpression().copy(),
                flags.getChildExpression().copy(), matching.getChildExpression().copy(),
                nonMatching.getChildExpression().copy(), pattern);
    }
}
