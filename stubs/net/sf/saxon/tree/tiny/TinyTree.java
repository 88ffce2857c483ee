// Stand-in for the host engine's class net.sf.saxon.tree.tiny.TinyTree. The stand-in's trees are all tree/linked
// nodes, so no node is ever found in one of these.
package net.sf.saxon.tree.tiny;

public class TinyTree {
}
