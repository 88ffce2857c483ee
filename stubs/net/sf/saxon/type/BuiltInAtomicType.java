// Stand-in for the host engine's class net.sf.saxon.type.BuiltInAtomicType.
package net.sf.saxon.type;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;

/** The built-in atomic types, each knowing its base type; fingerprints come from the name pool's standard names. */
public class BuiltInAtomicType implements AtomicType {

    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    private static final Map<Integer, BuiltInAtomicType> BY_FINGERPRINT = new HashMap<Integer, BuiltInAtomicType>();

    /**
     * Only these types are defined here; types such as xs:duration, xs:gYear, xs:hexBinary and
     * xs:base64Binary, which Saxon defines, are absent, so forFingerprint gives null for their
     * fingerprints.
     */
    public static final BuiltInAtomicType ANY_ATOMIC = new BuiltInAtomicType("anyAtomicType", null);
    public static final BuiltInAtomicType UNTYPED_ATOMIC = new BuiltInAtomicType("untypedAtomic", ANY_ATOMIC);
    public static final BuiltInAtomicType STRING = new BuiltInAtomicType("string", ANY_ATOMIC);
    public static final BuiltInAtomicType NORMALIZED_STRING = new BuiltInAtomicType("normalizedString", STRING);
    public static final BuiltInAtomicType TOKEN = new BuiltInAtomicType("token", NORMALIZED_STRING);
    public static final BuiltInAtomicType LANGUAGE = new BuiltInAtomicType("language", TOKEN);
    public static final BuiltInAtomicType NMTOKEN = new BuiltInAtomicType("NMTOKEN", TOKEN);
    public static final BuiltInAtomicType NAME = new BuiltInAtomicType("Name", TOKEN);
    public static final BuiltInAtomicType NCNAME = new BuiltInAtomicType("NCName", NAME);
    public static final BuiltInAtomicType ID = new BuiltInAtomicType("ID", NCNAME);
    public static final BuiltInAtomicType IDREF = new BuiltInAtomicType("IDREF", NCNAME);
    public static final BuiltInAtomicType BOOLEAN = new BuiltInAtomicType("boolean", ANY_ATOMIC);
    public static final BuiltInAtomicType DECIMAL = new BuiltInAtomicType("decimal", ANY_ATOMIC);
    public static final BuiltInAtomicType INTEGER = new BuiltInAtomicType("integer", DECIMAL);
    public static final BuiltInAtomicType NON_POSITIVE_INTEGER = new BuiltInAtomicType("nonPositiveInteger", INTEGER);
    public static final BuiltInAtomicType NEGATIVE_INTEGER = new BuiltInAtomicType("negativeInteger", NON_POSITIVE_INTEGER);
    public static final BuiltInAtomicType LONG = new BuiltInAtomicType("long", INTEGER);
    public static final BuiltInAtomicType INT = new BuiltInAtomicType("int", LONG);
    public static final BuiltInAtomicType SHORT = new BuiltInAtomicType("short", INT);
    public static final BuiltInAtomicType BYTE = new BuiltInAtomicType("byte", SHORT);
    public static final BuiltInAtomicType NON_NEGATIVE_INTEGER = new BuiltInAtomicType("nonNegativeInteger", INTEGER);
    public static final BuiltInAtomicType POSITIVE_INTEGER = new BuiltInAtomicType("positiveInteger", NON_NEGATIVE_INTEGER);
    public static final BuiltInAtomicType UNSIGNED_LONG = new BuiltInAtomicType("unsignedLong", NON_NEGATIVE_INTEGER);
    public static final BuiltInAtomicType UNSIGNED_INT = new BuiltInAtomicType("unsignedInt", UNSIGNED_LONG);
    public static final BuiltInAtomicType UNSIGNED_SHORT = new BuiltInAtomicType("unsignedShort", UNSIGNED_INT);
    public static final BuiltInAtomicType UNSIGNED_BYTE = new BuiltInAtomicType("unsignedByte", UNSIGNED_SHORT);
    public static final BuiltInAtomicType FLOAT = new BuiltInAtomicType("float", ANY_ATOMIC);
    public static final BuiltInAtomicType DOUBLE = new BuiltInAtomicType("double", ANY_ATOMIC);
    public static final BuiltInAtomicType DATE = new BuiltInAtomicType("date", ANY_ATOMIC);
    public static final BuiltInAtomicType DATE_TIME = new BuiltInAtomicType("dateTime", ANY_ATOMIC);
    public static final BuiltInAtomicType DATE_TIME_STAMP = new BuiltInAtomicType("dateTimeStamp", DATE_TIME);
    public static final BuiltInAtomicType TIME = new BuiltInAtomicType("time", ANY_ATOMIC);
    public static final BuiltInAtomicType ANY_URI = new BuiltInAtomicType("anyURI", ANY_ATOMIC);
    public static final BuiltInAtomicType QNAME = new BuiltInAtomicType("QName", ANY_ATOMIC);

    private final int fingerprint;
    private final StructuredQName name;
    private final BuiltInAtomicType baseType;

    private BuiltInAtomicType(String localName, BuiltInAtomicType baseType) {
        this.fingerprint = NamePool.getStandardFingerprint(XS, localName);
        this.name = new StructuredQName("xs", XS, localName);
        this.baseType = baseType;
        BY_FINGERPRINT.put(fingerprint, this);
    }

    static BuiltInAtomicType forFingerprint(int fingerprint) {
        return BY_FINGERPRINT.get(fingerprint);
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public StructuredQName getStructuredQName() {
        return name;
    }

    /** The base type; the base of xs:anyAtomicType is taken as xs:anyType. */
    public SchemaType getBaseType() {
        // XSD and Saxon give xs:anySimpleType as the base of xs:anyAtomicType; this stub skips
        // that step and gives xs:anyType.
        return baseType == null ? AnyType.getInstance() : baseType;
    }

    public String toString() {
        return name.getDisplayName();
    }
}
