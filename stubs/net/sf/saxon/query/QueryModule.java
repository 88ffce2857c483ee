// Stand-in for the host engine's class net.sf.saxon.query.QueryModule: the static context of a query module.
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

public class QueryModule implements StaticContext {

    private final Configuration config;
    private int revalidationMode = Validation.SKIP;
    private String baseURI;

    public QueryModule(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public int getConstructionMode() {
        return Validation.PRESERVE;
    }

    /**
     * This and isPreserveNamespaces are fixed to true here, while Saxon's module takes them from a
     * declare copy-namespaces declaration.
     */
    public boolean isInheritNamespaces() {
        return true;
    }

    public boolean isPreserveNamespaces() {
        return true;
    }

    public String getDefaultFunctionNamespace() {
        return NamespaceConstant.FN;
    }

    /**
     * The functions known to the query: the configuration's vendor functions, bound through its library, and of the
     * host's standard functions only fn:concat (as a function item).
     */
    public FunctionLibrary getFunctionLibrary() {
        FunctionLibrary vendor = config.getVendorFunctionLibrary();
        return new FunctionLibrary() {
            public Expression bind(SymbolicName name, Expression[] staticArgs, StaticContext env) throws XPathException {
                return vendor.bind(name, staticArgs, env);
            }

            public Function getFunctionItem(SymbolicName name, StaticContext env) throws XPathException {
                if (name.getComponentName().equals(new StructuredQName("", NamespaceConstant.FN, "concat")) && name.getArity() >= 2) {
                    return new CallableFunction(name.getArity(), "concat", (context, args) -> {
                        StringBuilder sb = new StringBuilder();
                        for (Sequence arg : args) {
                            Item item = arg.iterate().next();
                            sb.append(item == null ? "" : item.getStringValue());
                        }
                        return new StringValue(sb);
                    });
                }
                return vendor.getFunctionItem(name, env);
            }
        };
    }

    public String getDefaultElementNamespace() {
        // This is always no namespace here; Saxon's module follows a declare default element
        // namespace declaration.
        return "";
    }

    /** The namespaces predeclared in every query. */
    public NamespaceResolver getNamespaceResolver() {
        // Only these fixed prefixes resolve; Saxon's resolver also knows the prefixes that the
        // query declares with declare namespace.
        return (prefix, useDefault) -> {
            switch (prefix) {
                case "xml": return NamespaceConstant.XML;
                case "xs": return NamespaceConstant.SCHEMA;
                case "xsi": return NamespaceConstant.SCHEMA_INSTANCE;
                case "fn": return NamespaceConstant.FN;
                case "local": return NamespaceConstant.LOCAL;
                case "": return useDefault ? getDefaultElementNamespace() : "";
                default: return null;
            }
        };
    }

    public void setBaseURI(String uri) {
        baseURI = uri;
    }

    public String getStaticBaseURI() {
        return baseURI;
    }

    public void setRevalidationMode(int mode) {
        revalidationMode = mode;
    }

    public int getRevalidationMode() {
        return revalidationMode;
    }
}
