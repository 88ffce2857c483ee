// Stand-in for the host engine's class net.sf.saxon.type.ValidationParams.
package net.sf.saxon.type;

import java.util.HashMap;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;

public class ValidationParams extends HashMap<StructuredQName, Sequence> {
}
