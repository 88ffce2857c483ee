// Stand-in for the host engine's class net.sf.saxon.expr.instruct.CopyOf: deep copies of the selected nodes, each the
// root of a new tree.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.SequenceExtent;

public class CopyOf extends Expression {

    private final Operand selectOp;

    public CopyOf(Expression select) {
        selectOp = new Operand(this, select, OperandRole.ABSORB);
    }

    public Iterable<Operand> operands() {
        return operandList(selectOp);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> copies = new ArrayList<Item>();
        SequenceIterator iter = selectOp.getChildExpression().iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            if (item instanceof NodeInfo) {
                // Every node is copied the same way in this stub, with no copy-namespaces or
                // validation choice, unlike Saxon's copy-of, which takes both from the
                // instruction.
                TinyBuilder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
                ((NodeInfo) item).copy(builder, 6, getLocation());
                item = builder.getCurrentRoot();
            }
            copies.add(item);
        }
        return new SequenceExtent(copies).iterate();
    }

    /**
     * The type annotation of a copied attribute validated as asked: validation strip gives xs:untypedAtomic; the
     * stand-in host is not schema-aware, so any other validation is refused.
     */
    public static SchemaType validateAttribute(NodeInfo attribute, SimpleType type, int validation, XPathContext context)
            throws XPathException {
        if (type == null && validation == Validation.STRIP) {
            return BuiltInAtomicType.UNTYPED_ATOMIC;
        }
        throw new XPathException("Validation of a copied attribute requires a schema-aware configuration", "XTTE1510");
    }

    public Expression copy() {
        return new CopyOf(selectOp.getChildExpression().copy());
    }
}
