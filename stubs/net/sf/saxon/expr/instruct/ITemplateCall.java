// Stand-in for the host engine's interface net.sf.saxon.expr.instruct.ITemplateCall: an instruction that calls templates
// with parameters.
package net.sf.saxon.expr.instruct;

public interface ITemplateCall {

    WithParam[] getActualParams();

    WithParam[] getTunnelParams();
}
