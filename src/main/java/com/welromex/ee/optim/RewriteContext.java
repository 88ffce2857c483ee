/*
 * Serves as the static context for parsing rewrite definitions and records the variables they
 * mention. Each distinct name gets a slot number, and a unification fills the public slots array
 * with the expression bound to each slot. allocateSlots clears those bindings before the next
 * unification.
 */
package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;

/**
 * The static context in which the definitions of the pattern optimisation are read, and the bindings that one
 * unification gives their variables: slot n holds the expression bound to the variable of local slot n.
 */
public class RewriteContext implements StaticContext {

    private final Configuration config;
    /**
     * Indexed by slot number; bindVariable grows it by one for each new name.
     */
    public Expression[] slots = new Expression[0];
    private final List<StructuredQName> variables = new ArrayList<StructuredQName>();

    public RewriteContext(Configuration config) {
        this.config = config;
    }

    /**
     * A variable of a definition: the first mention of a name takes the next slot, later ones share it.
     */
    public Expression bindVariable(StructuredQName name) {
        // Names a, b, a get slots 0, 1, 0, which leaves slots two entries long.
        int slot = variables.indexOf(name);
        if (slot < 0) {
            slot = variables.size();
            variables.add(name);
            slots = Arrays.copyOf(slots, slot + 1);
        }
        // A new binding each time, so references to one name share only the slot number.
        LetExpression binding = new LetExpression(name, null);
        binding.setSlotNumber(slot);
        return new LocalVariableReference(binding);
    }

    /** Clear the bindings of an earlier unification, keeping the slots. */
    public void allocateSlots() {
        // Every binding becomes null, and the length stays the same.
        slots = new Expression[slots.length];
    }

    /** A context for evaluating a definition's when condition, with no focus. */
    public XPathContext makeEarlyEvaluationContext() {
        // A new Controller is made on every call.
        return new Controller(config).newXPathContext();
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** The prefixes xs and fn, and no default namespace. */
    public NamespaceResolver getNamespaceResolver() {
        // The empty prefix maps to no namespace, and any other prefix gives null, meaning unbound.
        return (prefix, useDefault) -> prefix.equals("xs") ? NamespaceConstant.SCHEMA
                : prefix.equals("fn") ? NamespaceConstant.FN : prefix.isEmpty() ? "" : null;
    }

    public String getDefaultFunctionNamespace() {
        return NamespaceConstant.FN;
    }

    /** Definitions call only the built-in functions that the parser knows by name: no library is searched. */
    public FunctionLibrary getFunctionLibrary() {
        return null;
    }
}
