// Stand-in for the host engine's class net.sf.saxon.expr.instruct.UserFunction: parameters, a result type and a body.
package net.sf.saxon.expr.instruct;

import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

public class UserFunction {

    private UserFunctionParameter[] parameters;
    private SequenceType resultType = SequenceType.ANY_SEQUENCE;
    private Expression body;

    public void setParameterDefinitions(UserFunctionParameter[] parameters) {
        this.parameters = parameters;
    }

    public UserFunctionParameter[] getParameterDefinitions() {
        return parameters;
    }

    public void setResultType(SequenceType resultType) {
        this.resultType = resultType;
    }

    public Expression getBody() {
        return body;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    public int getArity() {
        return parameters.length;
    }

    public SequenceType getArgumentType(int n) {
        return parameters[n].getRequiredType();
    }

    public FunctionItemType getFunctionItemType() {
        SequenceType[] argTypes = new SequenceType[parameters.length];
        for (int i = 0; i < argTypes.length; i++) {
            argTypes[i] = parameters[i].getRequiredType();
        }
        return new SpecificFunctionType(argTypes, resultType);
    }

    public SlotManager getStackFrameMap() {
        // This stub returns a new, empty map on every call, so slots allocated through one call
        // are not seen through the next; Saxon's UserFunction keeps one stack frame map for the
        // function.
        return new SlotManager();
    }

    /** Check the body, then have it compiled to byte code where the configuration does that. */
    public void typeCheck(ExpressionVisitor visitor) throws XPathException {
        body = body.typeCheck(visitor, ContextItemStaticInfo.DEFAULT);
        CompilerService compiler = body.getConfiguration() == null ? null : body.getConfiguration().getCompilerService();
        if (compiler != null) {
            body = compiler.compileToByteCode(body);
        }
    }

    public void export(ExpressionPresenter out) {
        body.export(out);
    }

    /** Bind the arguments to the parameters in the new stack frame and evaluate the body. */
    public Sequence call(XPathContextMajor context, Sequence[] actualArgs) throws XPathException {
        for (int i = 0; i < parameters.length; i++) {
            context.setLocalVariable(parameters[i], actualArgs[i]);
        }
        return new SequenceExtent(body.iterate(context));
    }
}
