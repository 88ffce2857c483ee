// Stand-in for the host engine's class net.sf.saxon.expr.instruct.TemplateRule: the body of an xsl:template with a
// match pattern, the target of a rule.
package net.sf.saxon.expr.instruct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.RuleTarget;
import net.sf.saxon.trans.XPathException;

public class TemplateRule implements RuleTarget, Location {

    private Expression body;
    private boolean declaredStreamable;

    public Expression getBody() {
        return body;
    }

    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    /** The body is streamable when its analysis finds it neither free-ranging nor roaming. */
    public boolean isActuallyStreamable(boolean allowExtensions, List<String> reasons) {
        PostureAndSweep ps = body.getStreamability(allowExtensions, ContextItemStaticInfo.DEFAULT, reasons);
        return ps.getSweep() != Sweep.FREE_RANGING && ps.getPosture() != Posture.ROAMING;
    }

    /** Inverting a template into watches and feeds belongs to the streaming jobs, which do not reach the stand-in yet. */
    public void makeInversion() throws XPathException {
        throw new XPathException("Template inversion is not available in the host stand-in");
    }

    public void explainProperties(ExpressionPresenter out) {
        out.emitAttribute("streamable", declaredStreamable + "");
    }
}
