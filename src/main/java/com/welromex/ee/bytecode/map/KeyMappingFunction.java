/*
 * Maps each key value to the nodes that have that key in one document by asking the key manager.
 * The key set, document and dynamic context are fixed when the function is made, and every value
 * mapped uses them.
 */
package com.welromex.ee.bytecode.map;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Maps each value of a key() call to the nodes of the document that have it as a key value.
 */
public class KeyMappingFunction implements MappingFunction {

    private final XPathContext context;
    private final TreeInfo doc;
    private final KeyManager keyManager;
    private final KeyDefinitionSet keySet;

    public KeyMappingFunction(XPathContext context, TreeInfo doc, KeyManager keyManager, KeyDefinitionSet keySet) {
        this.context = context;
        this.doc = doc;
        this.keyManager = keyManager;
        this.keySet = keySet;
    }

    /**
     * The item must be an atomic value, or the cast throws ClassCastException; each value yields
     * its own iterator of matching nodes.
     */
    public SequenceIterator map(Item value) throws XPathException {
        return keyManager.selectByKey(keySet, doc, (AtomicValue) value, context);
    }
}
