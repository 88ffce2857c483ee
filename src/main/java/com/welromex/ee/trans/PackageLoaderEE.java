/*
 * Registers, once when the class loads, extra entries in the inherited static eMap so that
 * exported elements named gcEE, indexedFilter, indexedLookup, stream and switch are rebuilt as
 * their EE expression classes. Each loader reads attributes and child expressions from the element
 * through the PackageLoaderPE passed in and returns the new expression. The stream loader also
 * registers completion actions, so resolving accumulators and preparing for streaming are not done
 * inside its loadFrom call.
 */
package com.welromex.ee.trans;

import com.welromex.ee.optim.GeneralComparisonEE;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.optim.IndexedLookupExpression;
import com.welromex.ee.optim.SwitchExpression;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.trans.PackageLoaderPE;
import com.welromex.xslt3.instruct.Accumulator;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.ComponentCode;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * A PackageLoader for handling extension instructions and other objects defined by Saxon EE.
 */
public class PackageLoaderEE extends PackageLoaderPE {

    /**
     * Only hands the configuration to PackageLoaderPE; the EE loaders come from the static block,
     * not from this constructor.
     */
    public PackageLoaderEE(Configuration config) {
        super(config);
    }

    static {
        // eMap is static, so these entries are shared by every loader and are put in just once,
        // when the class is initialised.
        eMap.put("gcEE",
                 new ExpressionLoader() {
                     public Expression loadFrom(PackageLoaderPE loader, NodeInfo element)
                             throws XPathException {
                         String opAtt = element.getAttributeValue("", "op");
                         // The op attribute text is turned into the operator code by the inherited
                         // getOperator helper.
                         int op = getOperator(opAtt);
                         Expression lhs = loader.getFirstChildExpression(element);
                         Expression rhs = loader.getSecondChildExpression(element);
                         String compAtt = element.getAttributeValue("", "comp");
                         AtomicComparer comp = loader.makeAtomicComparer(compAtt, element);
                         // The comparer is set after construction, from the comp attribute read
                         // above.
                         GeneralComparison gc = new GeneralComparisonEE(lhs, op, rhs);
                         gc.setAtomicComparer(comp);
                         return gc;
                     }
                 });

        eMap.put("indexedFilter",
                 new ExpressionLoader() {
                     public Expression loadFrom(PackageLoaderPE loader, NodeInfo element)
                             throws XPathException {
                         Expression lhs = loader.getFirstChildExpression(element);
                         Expression rhs = loader.getSecondChildExpression(element);
                         String useAtt = element.getAttributeValue("", "use");
                         // The casts throw ClassCastException if the first child is not a variable
                         // reference or the second is not a comparison; the flag is true only when
                         // use is exactly "left", so an absent or other value gives false.
                         return new IndexedFilterExpression((VariableReference) lhs, (ComparisonExpression) rhs, "left".equals(useAtt));
                     }
                 });

        eMap.put("indexedLookup",
                 new ExpressionLoader() {
                     public Expression loadFrom(PackageLoaderPE loader, NodeInfo element)
                             throws XPathException {
                         String compAtt = element.getAttributeValue("", "comp");
                         AtomicComparer comp = loader.makeAtomicComparer(compAtt, element);
                         // The comparer is built before the children are read; the first child
                         // must be a variable reference for the cast below.
                         Expression base = loader.getFirstChildExpression(element);
                         Expression lookup = loader.getSecondChildExpression(element);
                         return new IndexedLookupExpression((VariableReference) base, lookup, comp);
                     }
                 });

        eMap.put("stream",
                 new ExpressionLoader() {
                     public Expression loadFrom(PackageLoaderPE loader, NodeInfo element)
                             throws XPathException {
                         // Validation starts at STRIP, the validation attribute can override it,
                         // and a type attribute then forces BY_TYPE whatever that attribute said,
                         // e.g. validation="strict" plus a type gives BY_TYPE.
                         int validation = Validation.STRIP;
                         String valAtt = element.getAttributeValue("", "validation");
                         if (valAtt != null) {
                             validation = Validation.getCode(valAtt);
                         }
                         SchemaType schemaType = null;
                         StructuredQName typeAtt = loader.getQNameAttribute(element, "type");
                         if (typeAtt != null) {
                             schemaType = loader.getConfiguration().getSchemaType(typeAtt);
                             validation = Validation.BY_TYPE;
                         }
                         Expression body = loader.getExpressionWithRole(element, "body");
                         Expression href = loader.getExpressionWithRole(element, "href");
                         // The instruction starts with an empty accumulator list; the completion
                         // action below replaces it when an accum attribute is present.
                         final StreamInstr inst = new StreamInstr(href, body, validation, schemaType, new ArrayList<Accumulator>());
                         String accumulatorNames = element.getAttributeValue("", "accum");
                         if (accumulatorNames != null) {
                             final List<StructuredQName> accNameList = new ArrayList<StructuredQName>();
                             // Names are split on whitespace and each token is parsed as an
                             // EQName, so "Q{u}a Q{u}b" gives two names.
                             StringTokenizer tokenizer = new StringTokenizer(accumulatorNames);
                             while (tokenizer.hasMoreTokens()) {
                                 String token = tokenizer.nextToken();
                                 StructuredQName name = StructuredQName.fromEQName(token);
                                 accNameList.add(name);
                             }
                             loader.addCompletionAction(
                                     new PackageLoaderPE.Action() {
                                         // This field is set when the action object is created, so
                                         // it holds the package on top of the stack during
                                         // loading, not at the time perform runs.
                                         final StylesheetPackage pack = loader.getPackStack().peek();
                                         public void perform() throws XPathException {
                                             List<Accumulator> list = new ArrayList<Accumulator>();
                                             // For each name in attribute order every registered
                                             // accumulator is scanned; a name with no match adds
                                             // nothing, and each match is cast to Accumulator.
                                             for (StructuredQName sn : accNameList) {
                                                 for (ComponentCode test : pack.getAccumulatorRegistry().getAllAccumulators()) {
                                                     if (((Accumulator)test).getAccumulatorName().equals(sn)) {
                                                         list.add((Accumulator)test);
                                                     }
                                                 }
                                             }
                                             // Replaces the empty list given to the constructor.
                                             inst.setUsedAccumulators(list);
                                         }
                                     });
                         }

                         loader.addCompletionAction(
                                 new PackageLoaderPE.Action() {
                                     public void perform() throws XPathException {
                                         // Unlike the accumulator action, this reads the pack
                                         // stack only when perform runs.
                                         inst.prepareForStreaming(loader.getPackStack().peek());
                                     }
                                 }
                         );
                         // The instruction is returned before either completion action has run.
                         return inst;
                     }
                 });

        eMap.put("switch",
                 new ExpressionLoader() {
                     public Expression loadFrom(PackageLoaderPE loader, NodeInfo element)
                             throws XPathException {
                         SwitchExpression.SwitchCaseInfo info = new SwitchExpression.SwitchCaseInfo();
                         // The collation is looked up by the URI in the coll attribute.
                         info.collation = loader.getConfiguration().getCollation(element.getAttributeValue("", "coll"));
                         info.commonlhs = loader.getExpressionWithRole(element, "value");
                         info.defaultAction = loader.getExpressionWithRole(element, "default");
                         // iterate over the child "case" elements
                         AxisIterator cases = element.iterateAxis((byte) 3,
                                                                  new NameTest(Type.ELEMENT, "http://ns.welromex.com/xslt/export", "case", loader.getConfiguration().getNamePool()));
                         NodeInfo aCase;
                         // Each case's first child must be a Literal wrapping an atomic value, or
                         // the casts fail; values and actions grow together so entry i of each
                         // belongs to the same case.
                         while ((aCase = cases.next()) != null) {
                             Expression val = loader.getFirstChildExpression(aCase);
                             AtomicValue av = (AtomicValue)((Literal)val).getValue();
                             info.values.add(av);
                             info.actions.add(loader.getSecondChildExpression(aCase));
                         }
                         // Called once, after every case is added, so the index covers all values.
                         info.makeIndex();
                         return new SwitchExpression(info);
                     }
                 });

    }


}
