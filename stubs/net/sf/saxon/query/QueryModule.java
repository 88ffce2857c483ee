// Stand-in for the host engine's class net.sf.saxon.query.QueryModule: the static context of a query module.
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.SymbolicName;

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

    public boolean isInheritNamespaces() {
        return true;
    }

    public boolean isPreserveNamespaces() {
        return true;
    }

    public String getDefaultFunctionNamespace() {
        return NamespaceConstant.FN;
    }

    /** The functions known to the query. The stand-in host brings no library of its own. */
    public FunctionLibrary getFunctionLibrary() {
        return new FunctionLibrary() {
            public Expression bind(SymbolicName name, Expression[] staticArgs, StaticContext env) {
                return null;
            }

            public Function getFunctionItem(SymbolicName name, StaticContext env) {
                return null;
            }
        };
    }

    public String getDefaultElementNamespace() {
        return "";
    }

    /** The namespaces predeclared in every query. */
    public NamespaceResolver getNamespaceResolver() {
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
