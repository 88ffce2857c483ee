/*
 * Builds and checks a restricted atomic type in three stages. The schema reader names it, gives it
 * a base (a reference to resolve or a type set directly) and adds facets. fixup then resolves the
 * base, fixing up a chain of user-defined bases first and falling back to xs:string when the base
 * is missing or circular. validate checks each facet's own value against the resolved base, and
 * validateContent normalizes an instance value, checks it against the base type and then against
 * this type's facets. validate, getWhitespaceAction and validateContent all read baseType, so
 * fixup must run before them.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A user-defined atomic type: a restriction of a built-in or user-defined atomic type by constraining facets.
 * A value is valid if it is valid for the base type and passes this type's facets: one of the enumerations, one
 * of the patterns, and every other facet.
 */
public class UserSimpleType implements SimpleType {

    private final Location location;
    private StructuredQName name;
    /**
     * -1 means no fingerprint, as for an anonymous type that is never passed to setTypeName.
     */
    private int fingerprint = -1;
    /**
     * Used by fixup only when setBaseType has not already set baseType directly.
     */
    private TypeReference baseTypeReference;
    private SimpleType baseType;
    /**
     * Kept in declaration order; validateContent walks them in this order and returns at the first
     * length, bound or digit facet that fails.
     */
    private final List<Facet> facets = new ArrayList<Facet>();
    /**
     * Fixup progress: 0 not started, 1 in progress, 2 done; finding 1 on entry means the chain of
     * base types has led back to this type.
     */
    private int state = 0;

    public UserSimpleType(EnterpriseConfiguration config, Location location) {
        this.location = location;
    }

    /**
     * Name the type; an anonymous type has no name
     *
     * @param name        the name
     * @param fingerprint the fingerprint of the name in the name pool
     */
    public void setTypeName(StructuredQName name, int fingerprint) {
        this.name = name;
        this.fingerprint = fingerprint;
    }

    public StructuredQName getStructuredQName() {
        return name;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public void setBaseTypeReference(TypeReference reference) {
        baseTypeReference = reference;
    }

    public void setBaseType(SimpleType base) {
        baseType = base;
    }

    public SchemaType getBaseType() {
        return baseType;
    }

    public void addFacet(Facet facet) {
        facets.add(facet);
    }

    /**
     * Get a description of the type for messages
     *
     * @return the type's name, or "an anonymous type"
     */
    public String getDescription() {
        return name == null ? "an anonymous type" : "type " + name.getDisplayName();
    }

    public void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException {
        UserComplexType.checkDerivation(this, base, block);
    }

    /**
     * Resolve the base type, which must be simple and must not be derived from this type
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public void fixup(SchemaCompiler compiler) throws SchemaException {
        if (state == 2) {
            return;
        } else if (state == 1) {
            // For A restricting B restricting A, A's fixup calls B's, which calls A's again and
            // lands here. The cycle is reported once and A's base becomes xs:string, so both calls
            // then finish instead of looping.
            compiler.error("The definition of " + getDescription() + " is circular", location);
            baseType = BuiltInAtomicType.STRING;
            return;
        }
        state = 1;
        // A base set directly wins over the reference. If the reference does not resolve, t is
        // null, baseType stays null and is replaced by xs:string below.
        if (baseType == null && baseTypeReference != null) {
            baseTypeReference.fixup(compiler);
            SchemaType t = baseTypeReference.getTarget();
            if (t != null && !(t instanceof SimpleType)) {
                compiler.error("The base type of the simple " + getDescription() + " must be a simple type", location);
            } else {
                baseType = (SimpleType) t;
            }
        }
        // The base is fixed up first, so the whole chain down to a built-in type is resolved
        // before any facet of this type is checked.
        if (baseType instanceof UserSimpleType) {
            ((UserSimpleType) baseType).fixup(compiler);
        }
        if (baseType == null) {
            // reported already: carry on as a string so that the facets can still be checked
            baseType = BuiltInAtomicType.STRING;
        }
        state = 2;
    }

    /**
     * Check that the facet values make sense for the base type: bounds and enumerations must be valid values of
     * the base type, lengths and digit counts non-negative integers, patterns valid regular expressions
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        BuiltInAtomicType builtIn = SimpleTypeChecker.getBuiltInBaseType(this);
        for (Facet f : facets) {
            String n = f.getName();
            String msg = null;
            if (n.equals("pattern")) {
                try {
                    f.getPattern();
                } catch (IllegalArgumentException e) {
                    msg = "Invalid regular expression " + SimpleTypeChecker.quote(f.getValue()) + ": " + e.getMessage();
                }
            } else if (n.equals("enumeration") || n.startsWith("min") && !n.equals("minLength")
                    || n.startsWith("max") && !n.equals("maxLength")) {
                msg = SimpleTypeChecker.validate(baseType, f.getValue(), null);
                if (msg == null && !n.equals("enumeration") && !SimpleTypeChecker.isOrdered(builtIn)) {
                    msg = "The facet " + n + " does not apply to " + builtIn.getStructuredQName().getDisplayName();
                } else if (msg != null) {
                    msg = "Invalid value for facet " + n + ": " + msg;
                }
            } else if (n.equals("whiteSpace")) {
                msg = f.getValue().matches("preserve|replace|collapse") ? null : "Invalid value for whiteSpace: " + f.getValue();
            } else if (n.endsWith("Digits") && !SimpleTypeChecker.isDerivedFrom(builtIn, BuiltInAtomicType.DECIMAL)) {
                msg = "The facet " + n + " applies only to decimal types";
            } else if (n.endsWith("ength") || n.endsWith("Digits")) {
                // Also matches length, minLength and maxLength. An optional plus sign is allowed,
                // so "+5" and "5" pass, while "-1" and "2.0" fail.
                msg = f.getValue().trim().matches("\\+?\\d+") ? null : "The value of " + n + " must be a non-negative integer";
            } else {
                msg = "The facet " + n + " is not supported";
            }
            // Every faulty facet is reported, not only the first, unless compiler.error throws.
            if (msg != null) {
                compiler.error(msg, f.getLocation());
            }
        }
    }

    /**
     * Get the whitespace handling of this type: its own whiteSpace facet, or that of its base type
     *
     * @return PRESERVE, REPLACE or COLLAPSE of {@link SimpleTypeChecker}
     */
    public int getWhitespaceAction() {
        // The first whiteSpace facet decides; any value other than preserve or replace is treated
        // as collapse.
        for (Facet f : facets) {
            if (f.getName().equals("whiteSpace")) {
                return f.getValue().equals("preserve") ? SimpleTypeChecker.PRESERVE
                        : f.getValue().equals("replace") ? SimpleTypeChecker.REPLACE : SimpleTypeChecker.COLLAPSE;
            }
        }
        // With no facet of its own, the type takes the handling of its base, recursing through
        // user-defined bases until a built-in type answers.
        return baseType instanceof UserSimpleType ? ((UserSimpleType) baseType).getWhitespaceAction()
                : SimpleTypeChecker.whitespaceOf((BuiltInAtomicType) baseType);
    }

    /**
     * Validate a value against this type
     *
     * @param value    the value as written
     * @param resolver resolves QName prefixes; may be null
     * @return null if valid, else the reason it is not
     */
    public String validateContent(String value, NamespaceResolver resolver) {
        // The value is normalized once, and all facets see the normalized form: with collapse, "
        // ab  " is checked as "ab".
        String v = SimpleTypeChecker.normalize(value, getWhitespaceAction());
        // Checking the base type first applies every inherited facet before this type's own.
        String msg = SimpleTypeChecker.validate(baseType, v, resolver);
        if (msg != null) {
            return msg;
        }
        BuiltInAtomicType builtIn = SimpleTypeChecker.getBuiltInBaseType(this);
        List<String> enumeration = new ArrayList<String>();
        boolean enumerationMatched = false;
        boolean hasPattern = false;
        boolean patternMatched = false;
        for (Facet f : facets) {
            String n = f.getName();
            String fv = f.getValue();
            switch (n) {
                case "enumeration":
                    enumeration.add(fv);
                    // Values are compared with compare, not string equality, after the same
                    // whitespace handling as the value; whether any enumeration matched is only
                    // known after the loop.
                    enumerationMatched |= SimpleTypeChecker.compare(builtIn, v,
                            SimpleTypeChecker.normalize(fv, getWhitespaceAction())) == 0;
                    break;
                case "pattern":
                    hasPattern = true;
                    // Several patterns are alternatives: matching any one of them is enough.
                    patternMatched |= f.getPattern().matcher(v).matches();
                    break;
                case "length":
                case "minLength":
                case "maxLength": {
                    // Length counts code points, so one letter followed by one emoji has String
                    // length 3 but length 2 here.
                    int len = v.codePointCount(0, v.length());
                    int limit = Integer.parseInt(fv.trim().replace("+", ""));
                    if (n.equals("length") ? len != limit : n.equals("minLength") ? len < limit : len > limit) {
                        return "the value " + SimpleTypeChecker.quote(v) + " has length " + len + ", but " + n + " is " + limit;
                    }
                    break;
                }
                case "minInclusive":
                case "maxInclusive":
                case "minExclusive":
                case "maxExclusive": {
                    // c compares the value with the bound: for maxExclusive=10 and value 10, c is
                    // 0, so c < 0 is false and the value fails.
                    int c = SimpleTypeChecker.compare(builtIn, v, SimpleTypeChecker.normalize(fv, SimpleTypeChecker.COLLAPSE));
                    boolean ok = n.equals("minInclusive") ? c >= 0 : n.equals("maxInclusive") ? c <= 0
                            : n.equals("minExclusive") ? c > 0 : c < 0;
                    if (!ok) {
                        return "the value " + SimpleTypeChecker.quote(v) + " breaks the facet " + n + "=" + SimpleTypeChecker.quote(fv);
                    }
                    break;
                }
                case "totalDigits":
                case "fractionDigits": {
                    // Stripping trailing zeros leaves only significant digits. "123.4500" becomes
                    // 123.45 (precision 5, scale 2): totalDigits 5, fractionDigits 2. "1200"
                    // becomes 1.2E+3 with scale -2: fractionDigits 0, totalDigits 2 - (-2) = 4.
                    // "0.001" has precision 1 and scale 3: totalDigits max(1, 3) = 3.
                    BigDecimal d = new BigDecimal(v.startsWith("+") ? v.substring(1) : v).stripTrailingZeros();
                    int scale = Math.max(d.scale(), 0);
                    int digits = n.equals("totalDigits") ? Math.max(d.precision() - Math.min(d.scale(), 0), scale) : scale;
                    if (digits > Integer.parseInt(fv.trim().replace("+", ""))) {
                        return "the value " + SimpleTypeChecker.quote(v) + " has more digits than " + n + "=" + fv.trim() + " allows";
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Enumeration and pattern failures are only decided here, because any later facet in the
        // list could still have supplied the match.
        if (!enumeration.isEmpty() && !enumerationMatched) {
            return "the value " + SimpleTypeChecker.quote(v) + " is not in the enumeration " + enumeration + " of " + getDescription();
        }
        if (hasPattern && !patternMatched) {
            return "the value " + SimpleTypeChecker.quote(v) + " does not match the pattern of " + getDescription();
        }
        return null;
    }

    public String toString() {
        return getDescription();
    }
}
