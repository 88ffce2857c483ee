package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.map.KeyMappingFunction;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageFromStack;
import com.welromex.ee.bytecode.util.MessageTemplate;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.ItemOrderComparer;
import net.sf.saxon.expr.sort.LocalOrderComparer;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compile a KeyFn
 */
public class KeyFnCompiler extends ToIteratorCompiler {

    /**
     * Leaves a SequenceIterator for key() on the stack. arg0 is the key name, arg1 the key value
     * or values, and arg2 the node whose tree is searched.
     */
    public void compileToIterator(CompilerService compiler, Expression expression)
      throws CannotCompileException {
        SystemFunctionCall fnc = (SystemFunctionCall) expression;
        KeyFn fn = (KeyFn) fnc.getTargetFunction();
        Expression arg2 = fnc.getArg(2);

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "KeyFnCompiler");

        LabelInfo notNull = methodInfo.newLabel("notNullKey");
        LabelInfo keySetNotNull = methodInfo.newLabel("notNullKey2");
        LabelInfo end = methodInfo.newLabel("endKey");
        LabelInfo itemOk = methodInfo.newLabel("itemOK");
        LabelInfo keyOk = methodInfo.newLabel("keyOK");
        LabelInfo tryStart = methodInfo.newLabel("L0");
        LabelInfo tryEnd = methodInfo.newLabel("L1");
        LabelInfo tryHandler = methodInfo.newLabel("L2");
        LabelInfo keyTryStart = methodInfo.newLabel("L10");
        LabelInfo keyTryEnd = methodInfo.newLabel("L11");
        LabelInfo keyTryHandler = methodInfo.newLabel("L12");
        LabelInfo errCodeCheck1 = methodInfo.newLabel("errCodeCheck1");
        LabelInfo errCodeCheck2 = methodInfo.newLabel("errCodeCheck2");
        LabelInfo errCodeCheck3 = methodInfo.newLabel("errCodeCheck3");

        // Allocated before the branch because both the static and the run-time key lookup store
        // into it, and both later paths read it.
        int selectedKeySetVar = methodInfo.allocateLocal(KeyDefinitionSet.class);
        // Only the evaluation of arg2 is guarded. Context-related errors are turned into XTDE1270;
        // any other XPathException is rethrown unchanged.
        ga.visitTryCatchBlock(tryStart, tryEnd, tryHandler, "net/sf/saxon/trans/XPathException");

        methodInfo.placeLabel(tryStart);
        compiler.compileToItem(arg2);
        methodInfo.placeLabel(tryEnd);
        ga.goTo(itemOk.label());
        methodInfo.placeLabel(tryHandler);

        // The exception stays under its error code, and the code is duplicated before each of the
        // first two comparisons, so each equals call consumes only a copy.
        ga.dup();
        ga.invokeInstanceMethod(XPathException.class, "getErrorCodeLocalPart");
        ga.dup();
        ga.push("XPDY0002");
        ga.invokeInstanceMethod( String.class, "equals", Object.class);
        ga.ifFalse(errCodeCheck1); // XPDY0002 means there is no context item
        compiler.generateDynamicError("Cannot call the key() function when there is no context item", "XTDE1270", expression.getLocation(), false);
        methodInfo.placeLabel(errCodeCheck1);
        ga.dup();
        ga.push("XPDY0050");
        ga.invokeInstanceMethod( String.class, "equals", Object.class);
        ga.ifFalse(errCodeCheck2); // XPDY0050 means the root of the tree is not a document node
        compiler.generateDynamicError("In the key() function, the node supplied in the third argument " +
                "(or the context node if absent) must be in a tree whose root is a document node",
                                      "XTDE1270", expression.getLocation(), false);
        methodInfo.placeLabel(errCodeCheck2);
        // The last comparison uses the remaining copy of the code without a dup, leaving only the
        // exception on the stack for the rethrow.
        ga.push("XPTY0020");
        ga.invokeInstanceMethod(String.class, "equals", Object.class);
        ga.ifFalse(errCodeCheck3); // XPTY0020 means the context item is not a node
        compiler.generateDynamicError("Cannot call the key() function when the context item is an atomic value", "XTDE1270", expression.getLocation(), false);
        methodInfo.placeLabel(errCodeCheck3);

        ga.throwException(); // rethrow caught XPath exception
        ga.goTo(end.label());
        methodInfo.placeLabel(itemOk);
        visitLineNumber(compiler, ga, expression);

        int itemArg2Var = methodInfo.allocateLocal(Item.class);
        // The item is saved and then held as the origin node. originVar is reused for the tree
        // lookup, the subtree test and the filter.
        ga.storeLocal(itemArg2Var);
        ga.loadLocal(itemArg2Var);
        int originVar = methodInfo.allocateLocal(NodeInfo.class);
        ga.storeLocal(originVar);
        ga.loadLocal(originVar);
        ga.invokeInstanceMethod(NodeInfo.class, "getTreeInfo");
        int rootVar = methodInfo.allocateLocal(TreeInfo.class);
        ga.storeLocal(rootVar);
        // The origin's root must be a document node; otherwise XTDE1270 is raised, the same code
        // used for the translated errors.
        ga.loadLocal(originVar);
        ga.invokeInstanceMethod( NodeInfo.class, "getRoot");
        ga.invokeInstanceMethod(NodeInfo.class, "getNodeKind");
        ga.push(net.sf.saxon.type.Type.DOCUMENT);
        LabelInfo isDocLab = methodInfo.newLabel("isDocLab");
        ga.ifICmp(Opcodes.IFEQ, isDocLab.label());
        compiler.generateDynamicError("In the key() function, the node supplied in the third argument " +
                "(or the context node if absent) must be in a tree whose root is a document node",
                                      "XTDE1270", expression.getLocation(), true);
        methodInfo.placeLabel(isDocLab);
        KeyDefinitionSet staticKeySet = fn.getStaticKeySet();
        // A key set known at compile time is loaded as a constant. Otherwise the name string from
        // arg0 is resolved at run time against the retained static context.
        if (staticKeySet == null) {
            visitAnnotation(compiler, " staticKeySet-is-Null");
            Expression arg0 = fnc.getArg(0);
            compiler.compileToItem(arg0);
            ga.invokeInstanceMethod(Item.class, "getStringValue");
            int givenKeyNameVar = methodInfo.allocateLocal(String.class);
            ga.storeLocal(givenKeyNameVar);
            ga.visitTryCatchBlock(keyTryStart, keyTryEnd, keyTryHandler, "net/sf/saxon/trans/XPathException");
            methodInfo.placeLabel(keyTryStart);
            ga.loadLocal(givenKeyNameVar);
            ga.push( false);
            ga.push( true);
            allocateStatic(compiler, fnc.getRetainedStaticContext());
            ga.invokeStaticMethod(StructuredQName.class, "fromLexicalQName", CharSequence.class, boolean.class, boolean.class, NamespaceResolver.class);
            methodInfo.placeLabel(keyTryEnd);
            ga.goTo(keyOk.label());
            methodInfo.placeLabel(keyTryHandler);
            // Stack [exception] becomes "Invalid key name: " followed by the exception message,
            // which is raised as XTDE1260.
            ga.invokeInstanceMethod(XPathException.class, "getMessage");
            ga.newInstance(StringBuilder.class);
            ga.dup();
            ga.push("Invalid key name: ");
            ga.invokeConstructor(StringBuilder.class, String.class);
            ga.swap();
            ga.invokeInstanceMethod(StringBuilder.class, "append", String.class);
            ga.invokeInstanceMethod(StringBuilder.class, "toString");
            compiler.generateParameterizedDynamicError(MessageFromStack.getInstance(), "XTDE1260", expression.getLocation(), false);
            ga.goTo(end);
            methodInfo.placeLabel(keyOk);
            // Stack [qname] is reordered to KeyManager, qname for getKeyDefinitionSet. A null
            // result means no key has that name, and XTDE1260 reports the name string as given.
            allocateStatic(compiler, fn.getKeyManager());
            ga.swap();
            ga.invokeInstanceMethod(KeyManager.class, "getKeyDefinitionSet", StructuredQName.class);
            ga.storeLocal(selectedKeySetVar);
            ga.loadLocal(selectedKeySetVar);
            ga.ifNonNull(keySetNotNull.label());
            MessageTemplate mt = new MessageTemplate(ga, "Key '{$1}' has not been defined", givenKeyNameVar);
            compiler.generateParameterizedDynamicError(mt, "XTDE1260", expression.getLocation(), false);
            ga.goTo(end.label());
            methodInfo.placeLabel(keySetNotNull);
            // Released only on this path, the one that allocated it.
            methodInfo.releaseLocal(givenKeyNameVar);
        } else {
            ExpressionCompiler.allocateStatic(compiler, staticKeySet);
            ga.storeLocal(selectedKeySetVar);
        }


        Expression arg1 = fnc.getArg(1);
        // When arg1 may hold several values, each value goes through a KeyMappingFunction built
        // from the context, tree, key manager and key set. The combined result is then ordered by
        // DocumentOrderIterator with LocalOrderComparer, since all matches come from the one tree
        // in rootVar.
        if (Cardinality.allowsMany(arg1.getCardinality())) {
                ga.newInstance(DocumentOrderIterator.class);
                ga.dup();
                ga.newInstance(MappingIterator.class);
                ga.dup();
                compiler.compileToIterator(arg1);
                ga.newInstance(KeyMappingFunction.class);
                ga.dup();
                compiler.generateGetContext();
                ga.loadLocal(rootVar);
                ga.checkClass(TreeInfo.class);
                allocateStatic(compiler, fn.getKeyManager());
                ga.loadLocal(selectedKeySetVar);
                ga.invokeConstructor(KeyMappingFunction.class, XPathContext.class, TreeInfo.class, KeyManager.class, KeyDefinitionSet.class);
                ga.invokeConstructor(MappingIterator.class, SequenceIterator.class, MappingFunction.class);
                ga.invokeStaticMethod(LocalOrderComparer.class, "getInstance");
                ga.invokeConstructor(DocumentOrderIterator.class, SequenceIterator.class, ItemOrderComparer.class);
        } else {
            compiler.compileToItem(arg1);
            visitLineNumber(compiler, ga, expression);
            ga.checkClass(AtomicValue.class);
             int atomicValueVar = methodInfo.allocateLocal(AtomicValue.class);
             ga.storeLocal(atomicValueVar);
             ga.loadLocal(atomicValueVar);
             // An empty single arg1 arrives as null and yields an empty iterator at once, skipping
             // subtree filtering.
             ga.ifNonNull(notNull.label());
             ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
             ga.goTo(end);
             methodInfo.placeLabel(notNull);
             allocateStatic(compiler, fn.getKeyManager());
             ga.loadLocal(selectedKeySetVar);
             ga.loadLocal(rootVar);
             ga.checkClass(TreeInfo.class);
             ga.loadLocal(atomicValueVar);
             compiler.generateGetContext();
             // selectByKey(keySet, tree, value, context) gives the result for this single value.
             ga.invokeInstanceMethod(KeyManager.class, "selectByKey", KeyDefinitionSet.class, TreeInfo.class, AtomicValue.class, XPathContext.class);
            methodInfo.releaseLocal(atomicValueVar);
        }

        int allResultsVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(allResultsVar);

         // getInternal is read at compile time, so only one of these two paths is generated.
         if (fn.getInternal()) {
             // internal call: the results are not filtered to the subtree
             ga.loadLocal(allResultsVar);
         } else {
               visitAnnotation(compiler, "KeyFnCompiler - internalIsFalse");
               LabelInfo searchSubtree = methodInfo.newLabel("searchSubtree");
               // Results are returned unfiltered when the origin and the value in rootVar compare
               // equal. Otherwise each result passes through a KeyFn.SubtreeFilter built on the
               // origin node.
               ga.loadLocal(originVar);
               ga.loadLocal(rootVar);
               ga.ifCmp(Type.getType(NodeInfo.class), Opcodes.IFNE, searchSubtree.label());
               ga.loadLocal(allResultsVar);
               ga.goTo(end);
               methodInfo.placeLabel(searchSubtree);

                 visitAnnotation(compiler, "Filtering key subtree");
                 ga.newInstance(ItemMappingIterator.class);
                 ga.dup();
                 ga.loadLocal(allResultsVar);
                 ga.newInstance(KeyFn.SubtreeFilter.class);
                 ga.dup();
                 ga.loadLocal(originVar);
                 ga.invokeConstructor(KeyFn.SubtreeFilter.class, NodeInfo.class);
                 ga.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class, ItemMappingFunction.class);
         }
        methodInfo.releaseLocal(allResultsVar);

        // Paths that reach this label with a result leave one SequenceIterator on the stack; the
        // cast gives the merged paths a single stack type.
        methodInfo.placeLabel(end);

        ga.checkClass(SequenceIterator.class);
        // These releases run at compile time, after all code using the locals has been generated,
        // so jumps to end do not skip them.
        methodInfo.releaseLocal(selectedKeySetVar);
        methodInfo.releaseLocal(itemArg2Var);
        methodInfo.releaseLocal(originVar);
        methodInfo.releaseLocal(rootVar);

    }




}
