// Stand-in for the host engine's class net.sf.saxon.expr.instruct.SlotManager: the shape of a stack frame, which
// the stand-in's frames (keyed by binding) do not need.
package net.sf.saxon.expr.instruct;

public class SlotManager {
}
