// Stand-in for the host engine's class net.sf.saxon.expr.SystemFunctionCall: a call on a built-in function.
package net.sf.saxon.expr;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.KeyFnCompiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.Concat;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.functions.EndsWith;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.Replace;
import net.sf.saxon.functions.StartsWith;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.Tokenize_3;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

public class SystemFunctionCall extends FunctionCall {

    private final SystemFunction target;
    private final List<Operand> arguments = new ArrayList<Operand>();

    public SystemFunctionCall(SystemFunction target, Expression... arguments) {
        this.target = target;
        for (Expression arg : arguments) {
            this.arguments.add(new Operand(this, arg, OperandRole.INSPECT));
        }
    }

    public Iterable<Operand> operands() {
        return arguments;
    }

    public SystemFunction getTargetFunction() {
        return target;
    }

    public Expression getArg(int n) {
        return arguments.get(n).getChildExpression();
    }

    public boolean isCallOn(Class<? extends SystemFunction> function) {
        return function.isInstance(target);
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        super.setRetainedStaticContext(rsc);
        target.setRetainedStaticContext(rsc);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // This stub evaluates every argument in full before the call, even one the function never
        // reads. The host can pass its arguments lazily.
        Sequence[] values = new Sequence[arguments.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new SequenceExtent(getArg(i).iterate(context));
        }
        return target.call(context, values).iterate();
    }

    /**
     * A call on a string function with literal arguments is evaluated once, as the host pre-evaluates it: the result
     * is a literal (of the one item, if there is one).
     */
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        typeCheckChildren(visitor, contextInfo);
        // This stub pre-evaluates only these six functions, and only when every argument is a
        // literal. The host's class pre-evaluates other built-in functions with constant arguments
        // too.
        boolean constant = target instanceof Contains || target instanceof StartsWith || target instanceof EndsWith
                || target instanceof Replace || target instanceof Tokenize_3 || target instanceof Concat;
        for (Operand o : arguments) {
            constant &= o.getChildExpression() instanceof Literal;
        }
        if (!constant) {
            return this;
        }
        GroundedValue value = new SequenceExtent(iterate(null));
        return Literal.makeLiteral(value.getLength() == 1 ? value.itemAt(0) : value);
    }

    /** The nodes of an argument declared atomic are atomized; the result holds no nodes of the map. */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        SequenceType[] types = ((SpecificFunctionType) target.getFunctionItemType()).getArgumentTypes();
        for (int i = 0; i < arguments.size(); i++) {
            PathMap.PathMapNodeSet nodes = getArg(i).addToPathMap(pathMap, pathMapNodeSet);
            if (nodes != null && types[i].getPrimaryType() instanceof AtomicType) {
                nodes.setAtomized();
            }
        }
        return null;
    }

    public Expression copy() {
        Expression[] args = new Expression[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = getArg(i).copy();
        }
        return new SystemFunctionCall(target, args);
    }

    /** A call on key() has a byte-code compiler of the project's. */
    public ExpressionCompiler getExpressionCompiler() {
        return target instanceof KeyFn ? new KeyFnCompiler() : null;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(target.getDescription()).append('(');
        for (int i = 0; i < arguments.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(getArg(i));
        }
        return sb.append(')').toString();
    }

    /** Equal when calling the same function on equal arguments. */
    public boolean equals(Object other) {
        if (!(other instanceof SystemFunctionCall) || ((SystemFunctionCall) other).target.getClass() != target.getClass()
                || ((SystemFunctionCall) other).arguments.size() != arguments.size()) {
            return false;
        }
        for (int i = 0; i < arguments.size(); i++) {
            if (!getArg(i).equals(((SystemFunctionCall) other).getArg(i))) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = target.getClass().hashCode();
        for (int i = 0; i < arguments.size(); i++) {
            h = 31 * h + Objects.hashCode(getArg(i));
        }
        return h;
    }
}
