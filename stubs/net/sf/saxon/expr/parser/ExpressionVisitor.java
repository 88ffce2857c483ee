// Stand-in for the host engine's class net.sf.saxon.expr.parser.ExpressionVisitor.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.StaticContext;

public class ExpressionVisitor {

    private boolean optimizeForStreaming;

    public static ExpressionVisitor make(StaticContext env) {
        // This stub drops the static context; Saxon's visitor keeps it and returns it from
        // getStaticContext().
        return new ExpressionVisitor();
    }

    public boolean isOptimizeForStreaming() {
        return optimizeForStreaming;
    }

    public void setOptimizeForStreaming(boolean optimizeForStreaming) {
        this.optimizeForStreaming = optimizeForStreaming;
    }
}
