// Stand-in for the host engine's class net.sf.saxon.expr.parser.ExpressionVisitor.
package net.sf.saxon.expr.parser;

public class ExpressionVisitor {

    private boolean optimizeForStreaming;

    public boolean isOptimizeForStreaming() {
        return optimizeForStreaming;
    }

    public void setOptimizeForStreaming(boolean optimizeForStreaming) {
        this.optimizeForStreaming = optimizeForStreaming;
    }
}
