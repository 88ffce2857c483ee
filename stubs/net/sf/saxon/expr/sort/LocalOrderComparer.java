// Stand-in for the host engine's class net.sf.saxon.expr.sort.LocalOrderComparer: document order of the nodes
// of one tree.
package net.sf.saxon.expr.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;

public class LocalOrderComparer implements ItemOrderComparer {

    private static final LocalOrderComparer INSTANCE = new LocalOrderComparer();

    public static LocalOrderComparer getInstance() {
        return INSTANCE;
    }

    public int compare(Item a, Item b) {
        return Arrays.compare(position((NodeInfo) a), position((NodeInfo) b));
    }

    /** The node's place below the root: at each level, its attributes come first, then its children. */
    private static int[] position(NodeInfo node) {
        List<Integer> steps = new ArrayList<Integer>();
        for (NodeInfo parent; (parent = node.getParent()) != null; node = parent) {
            int i = 0;
            for (byte axis : new byte[]{AxisInfo.ATTRIBUTE, AxisInfo.CHILD}) {
                AxisIterator iter = parent.iterateAxis(axis);
                for (NodeInfo n; (n = iter.next()) != null && !n.equals(node); ) {
                    i++;
                }
            }
            steps.add(0, i);
        }
        return steps.stream().mapToInt(Integer::intValue).toArray();
    }
}
