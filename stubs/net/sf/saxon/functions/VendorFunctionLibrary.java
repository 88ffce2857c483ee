// Stand-in for the host engine's class net.sf.saxon.functions.VendorFunctionLibrary: the functions of the vendor
// namespace. Registered extension functions are bound as calls (or as what their rewrite gives) and handed out as
// function items; of its own the base library knows call($f, $args...), a dynamic call of the function item $f.
package net.sf.saxon.functions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.DynamicFunctionCall;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

public class VendorFunctionLibrary implements FunctionLibrary {

    private final Map<StructuredQName, ExtensionFunctionDefinition> functions = new HashMap<StructuredQName, ExtensionFunctionDefinition>();

    /**
     * Empty in this stub, so only saxon:call and registered functions are found; Saxon's vendor
     * library fills itself here with its own saxon: namespace functions.
     */
    protected void init() {
    }

    public void registerFunction(ExtensionFunctionDefinition function) {
        functions.put(function.getFunctionQName(), function);
    }

    /** The registered definition of this name that takes this many arguments, or null. */
    private ExtensionFunctionDefinition lookup(SymbolicName name) {
        ExtensionFunctionDefinition def = functions.get(name.getComponentName());
        return def != null && name.getArity() >= def.getMinimumNumberOfArguments()
                && name.getArity() <= def.getMaximumNumberOfArguments() ? def : null;
    }

    public Expression bind(SymbolicName functionName, Expression[] staticArgs, StaticContext env) throws XPathException {
        StructuredQName name = functionName.getComponentName();
        if (name.hasURI(NamespaceConstant.SAXON) && name.getLocalPart().equals("call") && staticArgs.length > 0) {
            return new DynamicFunctionCall(staticArgs[0], Arrays.copyOfRange(staticArgs, 1, staticArgs.length));
        }
        ExtensionFunctionDefinition def = lookup(functionName);
        if (def == null) {
            return null;
        }
        ExtensionFunctionCall call = def.makeCallExpression();
        Expression rewritten = call.rewrite(env, staticArgs);
        return rewritten != null ? rewritten : new IntegratedFunctionCall(name, call, staticArgs);
    }

    /** A call of the vendor function with this local name. */
    public Expression makeSaxonFunction(String localName, Expression[] arguments, StaticContext env) throws XPathException {
        return bind(new SymbolicName(158, new StructuredQName("", NamespaceConstant.SAXON, localName), arguments.length),
                arguments, env);
    }

    public Function getFunctionItem(SymbolicName functionName, StaticContext env) throws XPathException {
        ExtensionFunctionDefinition def = lookup(functionName);
        if (def == null) {
            return null;
        }
        return new CallableFunction(functionName.getArity(), def.getFunctionQName().getDisplayName(), (context, args) -> {
            ExtensionFunctionCall call = def.makeCallExpression();
            call.supplyStaticContext(env, 0, null);
            return call.call(context, args);
        });
    }

    public FunctionLibrary copy() {
        VendorFunctionLibrary copy = new VendorFunctionLibrary();
        copy.init();
        return copy;
    }
}
