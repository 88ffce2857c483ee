// Stand-in for the host engine's class net.sf.saxon.expr.instruct.TemplateRule: the body of an xsl:template with a
// match pattern, the target of a rule.
package net.sf.saxon.expr.instruct;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.TemplateInversion;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.RuleTarget;
import net.sf.saxon.trans.XPathException;

public class TemplateRule implements RuleTarget, Location {

    private Expression body;
    private boolean declaredStreamable;
    private final SlotManager stackFrameMap = new SlotManager();
    private TemplateInversion inversion;

    public Expression getBody() {
        return body;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    public void setDeclaredStreamable(boolean streamable) {
        declaredStreamable = streamable;
    }

    /** The shape of the template's stack frame: the slots of its local variables. */
    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    /** Have the body compiled to byte code where the configuration does that, as the host does when it prepares the rule. */
    public void compileBody() {
        CompilerService compiler = body == null || body.getConfiguration() == null ? null : body.getConfiguration().getCompilerService();
        if (compiler != null) {
            body = compiler.compileToByteCode(body);
        }
    }

    /** Evaluate the body with the context given (focus, stack frame and current rule set by the caller). */
    public void apply(XPathContextMajor context) throws XPathException {
        body.process(context);
    }

    /** The body is streamable when its analysis finds it neither free-ranging nor roaming. */
    public boolean isActuallyStreamable(boolean allowExtensions, List<String> reasons) {
        PostureAndSweep ps = body.getStreamability(allowExtensions, ContextItemStaticInfo.DEFAULT, reasons);
        return ps.getSweep() != Sweep.FREE_RANGING && ps.getPosture() != Posture.ROAMING;
    }

    /** Invert the body into watches and feeds (the project's TemplateInversion), for streamed input. */
    public void makeInversion() throws XPathException {
        TemplateInversion t = new TemplateInversion(this);
        t.invert();
        t.setStackFrame(stackFrameMap);
        inversion = t;
    }

    public TemplateInversion getInversion() {
        return inversion;
    }

    public void explainProperties(ExpressionPresenter out) {
        out.emitAttribute("streamable", declaredStreamable + "");
    }
}
