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

    static {
        STANDARD.put(513, new StructuredQName("xs", XS, "string"));
        STANDARD.put(530, new StructuredQName("xs", XS, "QName"));
        STANDARD.put(631, new StructuredQName("xs", XS, "untypedAtomic"));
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

    public synchronized StructuredQName getStructuredQName(int nameCode) {
        int fp = nameCode & FP_MASK;
        StructuredQName name = fp < 1024 ? STANDARD.get(fp) : names.get(fp - 1024);
        String prefix = (nameCode >>> 20) == 0 ? name.getPrefix() : prefixes.get(nameCode >>> 20);
        return new StructuredQName(prefix, name.getURI(), name.getLocalPart());
    }
}
