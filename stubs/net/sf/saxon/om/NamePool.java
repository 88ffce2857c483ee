// Stand-in for the host engine's class net.sf.saxon.om.NamePool.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A name code is a prefix number (upper bits) and a fingerprint (the bits of FP_MASK). Fingerprints
 * below 1024 are the host's standard names; names allocated at run time start at 1024.
 */
public class NamePool {

    public static final int FP_MASK = 0xfffff;

    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    private static final Map<Integer, StructuredQName> STANDARD = new HashMap<Integer, StructuredQName>();

    /** The standard names of the XML Schema namespace, each after its fingerprint. */
    private static final Object[] XS_NAMES = {
        513, "string", 541, "positiveInteger", 572, "anyType", 575, "dateTimeStamp", 617, "schema", 630, "untyped",
        631, "untypedAtomic", 700, "anyAtomicType", 701, "anySimpleType", 702, "boolean", 703, "decimal",
        704, "integer", 705, "nonPositiveInteger", 706, "negativeInteger", 707, "long", 708, "int", 709, "short",
        710, "byte", 711, "nonNegativeInteger", 712, "unsignedLong", 713, "unsignedInt", 714, "unsignedShort",
        715, "unsignedByte", 716, "float", 717, "double", 718, "date", 719, "dateTime", 720, "time", 721, "anyURI",
        722, "QName", 723, "normalizedString", 724, "token", 725, "language", 726, "NMTOKEN", 727, "Name",
        728, "NCName", 729, "ID", 730, "IDREF"
    };

    /** The standard names of the XSLT namespace that the project makes elements for, each after its fingerprint. */
    private static final Object[] XSL_NAMES = {128, "accept", 152, "expose", 186, "override", 196, "stream", 204, "use-package"};

    static {
        for (int i = 0; i < XS_NAMES.length; i += 2) {
            STANDARD.put((Integer) XS_NAMES[i], new StructuredQName("xs", XS, (String) XS_NAMES[i + 1]));
        }
        for (int i = 0; i < XSL_NAMES.length; i += 2) {
            STANDARD.put((Integer) XSL_NAMES[i], new StructuredQName("xsl", "http://www.w3.org/1999/XSL/Transform", (String) XSL_NAMES[i + 1]));
        }
    }

    /** The standard fingerprint of a name, or -1. */
    public static int getStandardFingerprint(String uri, String localName) {
        // Only the names in the two tables are known here, so other standard names give -1 and
        // their fingerprints make getStructuredQName throw; the host knows all its standard names.
        for (Map.Entry<Integer, StructuredQName> e : STANDARD.entrySet()) {
            if (e.getValue().getLocalPart().equals(localName) && e.getValue().getURI().equals(uri)) {
                return e.getKey();
            }
        }
        return -1;
    }

    private final List<StructuredQName> names = new ArrayList<StructuredQName>();
    private final Map<StructuredQName, Integer> fingerprints = new HashMap<StructuredQName, Integer>();
    private final List<String> prefixes = new ArrayList<String>();

    public NamePool() {
        prefixes.add("");
        for (Map.Entry<Integer, StructuredQName> e : STANDARD.entrySet()) {
            fingerprints.put(e.getValue(), e.getKey());
        }
    }

    public synchronized int allocate(String prefix, String uri, String localName) {
        StructuredQName name = new StructuredQName("", uri, localName);
        Integer fp = fingerprints.get(name);
        if (fp == null) {
            // No limit is checked here, so fingerprints past FP_MASK spill into the prefix bits;
            // the host pool refuses to allocate past its limit.
            fp = 1024 + names.size();
            names.add(name);
            fingerprints.put(name, fp);
        }
        int prefixCode = prefixes.indexOf(prefix);
        if (prefixCode < 0) {
            prefixCode = prefixes.size();
            prefixes.add(prefix);
        }
        return (prefixCode << 20) | fp;
    }

    public String getClarkName(int nameCode) {
        return getStructuredQName(nameCode).getClarkName();
    }

    public String getDisplayName(int nameCode) {
        return getStructuredQName(nameCode).getDisplayName();
    }

    public synchronized StructuredQName getStructuredQName(int nameCode) {
        int fp = nameCode & FP_MASK;
        StructuredQName name = fp < 1024 ? STANDARD.get(fp) : names.get(fp - 1024);
        String prefix = (nameCode >>> 20) == 0 ? name.getPrefix() : prefixes.get(nameCode >>> 20);
        return new StructuredQName(prefix, name.getURI(), name.getLocalPart());
    }
}
