/*
 * Checks string values against built-in atomic types and orders them for the bounds facets and
 * enumerations. validate is the entry point: user-defined simple types check themselves, while
 * built-ins are whitespace-normalized by whitespaceOf and normalize and then tested by
 * checkBuiltIn, using a pattern or parser per type plus inRange for the integer subtypes. compare
 * and isOrdered share temporal, so dates and times compare as points in time. Every method is
 * static and keeps no state, and type tests walk the base-type chain by identity.
 */
package com.welromex.ee.schema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.DecimalValue;

/**
 * The rules of the built-in atomic types: whitespace normalization, the lexical space of each type (with the
 * value ranges of the integer types), and the ordering of values that the bounds facets and enumerations use.
 */
public final class SimpleTypeChecker {

    /**
     * Codes for the three whitespace actions, as returned by whitespaceOf and taken by normalize.
     */
    public static final int PRESERVE = 0;
    public static final int REPLACE = 1;
    public static final int COLLAPSE = 2;

    /**
     * A name without a colon: a letter or underscore first, then letters, digits and the listed
     * punctuation and combining ranges; used for both halves of a QName.
     */
    private static final String NCNAME = "[\\p{L}_][\\p{L}\\p{N}_.\\-\\u00B7\\u0300-\\u036F\\u203F-\\u2040]*";
    /**
     * Optional timezone suffix, either Z or a signed hh:mm offset, added to the date and time
     * patterns.
     */
    private static final String TZ = "(Z|[+-]\\d{2}:\\d{2})?";

    private SimpleTypeChecker() {
    }

    /**
     * Validate a string against a simple type
     *
     * @param type     a built-in atomic type or a user-defined simple type
     * @param value    the value as written
     * @param resolver resolves prefixes in QName values; may be null
     * @return null if the value is valid, else a message saying why not
     */
    public static String validate(SimpleType type, String value, NamespaceResolver resolver) {
        // User-defined types apply their own base type and facets, so no normalization is done
        // here for them.
        if (type instanceof UserSimpleType) {
            return ((UserSimpleType) type).validateContent(value, resolver);
        } else if (type instanceof BuiltInAtomicType) {
            BuiltInAtomicType b = (BuiltInAtomicType) type;
            // Normalization comes first, so " 42 " is a valid xs:int because collapse turns it
            // into "42" before the integer pattern runs.
            return checkBuiltIn(b, normalize(value, whitespaceOf(b)), resolver);
        }
        // Any other simple type, neither user-defined nor a built-in atomic type, is accepted
        // without a check.
        return null;
    }

    /**
     * Test whether a type is the given built-in type or derived from it
     *
     * @param type the type
     * @param base the built-in type
     * @return true if derived
     */
    public static boolean isDerivedFrom(SchemaType type, BuiltInAtomicType base) {
        // Compares by identity from the type itself upward, so a type counts as derived from
        // itself; the walk ends where the base is null.
        for (SchemaType t = type; t != null; t = t.getBaseType()) {
            if (t == base) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the built-in atomic type from which a simple type is derived
     *
     * @param type the type
     * @return its nearest built-in ancestor, or null
     */
    public static BuiltInAtomicType getBuiltInBaseType(SchemaType type) {
        // Gives the first built-in on the way up, so a user type restricting xs:short yields
        // xs:short, not xs:integer.
        for (SchemaType t = type; t != null; t = t.getBaseType()) {
            if (t instanceof BuiltInAtomicType) {
                return (BuiltInAtomicType) t;
            }
        }
        return null;
    }

    /**
     * Get the whitespace handling of a built-in type: preserve for xs:string, replace for xs:normalizedString,
     * collapse for every other type
     *
     * @param type the built-in type
     * @return PRESERVE, REPLACE or COLLAPSE
     */
    public static int whitespaceOf(BuiltInAtomicType type) {
        if (type == BuiltInAtomicType.STRING || type == BuiltInAtomicType.ANY_ATOMIC
                || type == BuiltInAtomicType.UNTYPED_ATOMIC) {
            return PRESERVE;
        }
        return type == BuiltInAtomicType.NORMALIZED_STRING ? REPLACE : COLLAPSE;
    }

    /**
     * Normalize whitespace
     *
     * @param value  the value
     * @param action PRESERVE, REPLACE or COLLAPSE
     * @return the normalized value
     */
    public static String normalize(String value, int action) {
        if (action == PRESERVE) {
            return value;
        }
        // Replace maps each tab, newline and carriage return to one space and never changes the
        // length: "a\tb" becomes "a b".
        String replaced = value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        // Collapse also trims and squeezes runs of spaces: "  a\t\n b " becomes "a b".
        return action == REPLACE ? replaced : replaced.trim().replaceAll(" +", " ");
    }

    /**
     * Check a normalized value against the lexical space (and range) of a built-in type
     *
     * @param b        the type
     * @param v        the normalized value
     * @param resolver resolves QName prefixes; may be null
     * @return null if valid, else the reason
     */
    public static String checkBuiltIn(BuiltInAtomicType b, String v, NamespaceResolver resolver) {
        boolean ok;
        // Every subtype of xs:integer uses the same pattern and then its range; a leading plus
        // sign is dropped before the BigInteger is built.
        if (isDerivedFrom(b, BuiltInAtomicType.INTEGER)) {
            ok = v.matches("[+-]?\\d+") && inRange(b, new BigInteger(v.startsWith("+") ? v.substring(1) : v));
        } else if (b == BuiltInAtomicType.DECIMAL) {
            // makeDecimalValue returns either a DecimalValue or a validation failure, so the
            // instanceof test serves as the lexical check.
            ok = DecimalValue.makeDecimalValue(v, true) instanceof DecimalValue;
        } else if (b == BuiltInAtomicType.BOOLEAN) {
            ok = v.matches("true|false|1|0");
        } else if (b == BuiltInAtomicType.FLOAT || b == BuiltInAtomicType.DOUBLE) {
            // Matches forms such as "1", "1.", ".5", "-2.5E3", "INF", "-INF" and "NaN"; "+INF"
            // does not match.
            ok = v.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?|-?INF|NaN");
        } else if (isDerivedFrom(b, BuiltInAtomicType.DATE_TIME) || b == BuiltInAtomicType.DATE
                || b == BuiltInAtomicType.TIME) {
            // The value must name a real date or time, so "2021-02-30" fails; xs:dateTimeStamp
            // also needs a timezone, so "2021-01-01T00:00:00" passes for xs:dateTime but fails for
            // it.
            ok = temporal(b, v) != null && (b != BuiltInAtomicType.DATE_TIME_STAMP || v.matches(".*(Z|[+-]\\d{2}:\\d{2})"));
        } else if (b == BuiltInAtomicType.QNAME) {
            // With no resolver only the form is checked; with one, the prefix (or "" for an
            // unprefixed name, looked up with the default namespace allowed) must map to a URI.
            ok = v.matches("(" + NCNAME + ":)?" + NCNAME)
                    && (resolver == null || resolver.getURIForPrefix(v.contains(":") ? v.substring(0, v.indexOf(':')) : "", true) != null);
        } else if (isDerivedFrom(b, BuiltInAtomicType.NCNAME)) {
            ok = v.matches(NCNAME);
        } else if (b == BuiltInAtomicType.NAME) {
            ok = v.matches("[\\p{L}_:][\\p{L}\\p{N}_:.\\-\\u00B7\\u0300-\\u036F\\u203F-\\u2040]*");
        } else if (b == BuiltInAtomicType.NMTOKEN) {
            ok = v.matches("[\\p{L}\\p{N}_:.\\-\\u00B7\\u0300-\\u036F\\u203F-\\u2040]+");
        } else if (b == BuiltInAtomicType.LANGUAGE) {
            ok = v.matches("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");
        } else {
            // string, normalizedString, token and anyURI accept any (normalized) string
            ok = true;
        }
        // The message names the type by its display name, as in: the value "300" is not a valid
        // xs:byte.
        return ok ? null : "the value " + quote(v) + " is not a valid " + b.getStructuredQName().getDisplayName();
    }

    /**
     * Walks from the type up through its built-in ancestors and fails if the value breaks the
     * bounds of any one it finds by local name; null means no bound on that side. For
     * xs:unsignedByte and 256 the first step already fails on 255; for xs:byte the wider checks of
     * xs:short, xs:int and xs:long follow but cannot fail once xs:byte has passed.
     */
    private static boolean inRange(BuiltInAtomicType b, BigInteger i) {
        String[][] ranges = {
            {"nonPositiveInteger", null, "0"}, {"negativeInteger", null, "-1"},
            {"long", "-9223372036854775808", "9223372036854775807"}, {"int", "-2147483648", "2147483647"},
            {"short", "-32768", "32767"}, {"byte", "-128", "127"},
            {"nonNegativeInteger", "0", null}, {"positiveInteger", "1", null},
            {"unsignedLong", "0", "18446744073709551615"}, {"unsignedInt", "0", "4294967295"},
            {"unsignedShort", "0", "65535"}, {"unsignedByte", "0", "255"}};
        for (SchemaType t = b; t instanceof BuiltInAtomicType; t = t.getBaseType()) {
            for (String[] r : ranges) {
                if (r[0].equals(t.getStructuredQName().getLocalPart())
                        && ((r[1] != null && i.compareTo(new BigInteger(r[1])) < 0)
                        || (r[2] != null && i.compareTo(new BigInteger(r[2])) > 0))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Parses a date, time or dateTime (timezone dropped), or gives null. */
    private static Comparable<?> temporal(BuiltInAtomicType b, String v) {
        try {
            if (b == BuiltInAtomicType.DATE) {
                // Years must have exactly four digits; the timezone is checked by the pattern and
                // then cut off, so the result is a LocalDate with no offset.
                return v.matches("\\d{4}-\\d{2}-\\d{2}" + TZ) ? LocalDate.parse(v.substring(0, 10)) : null;
            } else if (b == BuiltInAtomicType.TIME) {
                // The trailing timezone is stripped so LocalTime can parse the rest, so times
                // compare by clock time whatever their offsets.
                return v.matches("\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?" + TZ) ? LocalTime.parse(v.replaceAll("(Z|[+-]\\d{2}:\\d{2})$", "")) : null;
            } else if (v.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?" + TZ)) {
                // With an offset the value becomes an Instant, so "2020-01-01T10:00:00+02:00"
                // equals "2020-01-01T08:00:00Z"; without one it stays a LocalDateTime.
                if (v.matches(".*(Z|[+-]\\d{2}:\\d{2})")) {
                    return OffsetDateTime.parse(v).toInstant();
                }
                return LocalDateTime.parse(v);
            }
        } catch (DateTimeParseException e) {
            // Impossible field values such as month 13 make the java.time parsers throw, and that
            // becomes "not a temporal value".
            return null;
        }
        return null;
    }

    /**
     * Compare two valid values of a built-in type in its value space: numbers by number, dates and times by time,
     * anything else as strings
     *
     * @param b the built-in type of both values
     * @param a the first (normalized) value
     * @param c the second (normalized) value
     * @return negative, zero or positive, as for compareTo
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(BuiltInAtomicType b, String a, String c) {
        // Decimals and every integer subtype compare by value, so "1.50" equals "1.5" and "+7"
        // equals "7".
        if (isDerivedFrom(b, BuiltInAtomicType.DECIMAL)) {
            return new BigDecimal(a.startsWith("+") ? a.substring(1) : a).compareTo(new BigDecimal(c.startsWith("+") ? c.substring(1) : c));
        } else if (b == BuiltInAtomicType.FLOAT || b == BuiltInAtomicType.DOUBLE) {
            // INF and -INF are mapped by hand before parseDouble; Double.compare places NaN above
            // INF and treats it as equal to itself.
            return Double.compare(toDouble(a), toDouble(c));
        } else if (b == BuiltInAtomicType.BOOLEAN) {
            // "1" and "true" are the same value, as are "0" and "false", and false sorts first.
            return Boolean.compare(a.equals("true") || a.equals("1"), c.equals("true") || c.equals("1"));
        }
        Comparable ta = temporal(b, a);
        Comparable tc = temporal(b, c);
        // Both sides must give the same java.time class; a dateTime with an offset (an Instant)
        // against one without (a LocalDateTime) falls through to string order.
        if (ta != null && tc != null && ta.getClass() == tc.getClass()) {
            return ta.compareTo(tc);
        }
        // Strings, names, URIs and unparsable temporal values compare char by char.
        return a.compareTo(c);
    }

    /**
     * Ask whether the values of a built-in type are ordered, so that the bounds facets apply to them
     *
     * @param b the type
     * @return true for numbers, dates and times
     */
    public static boolean isOrdered(BuiltInAtomicType b) {
        return isDerivedFrom(b, BuiltInAtomicType.DECIMAL) || b == BuiltInAtomicType.FLOAT || b == BuiltInAtomicType.DOUBLE
                || isDerivedFrom(b, BuiltInAtomicType.DATE_TIME) || b == BuiltInAtomicType.DATE || b == BuiltInAtomicType.TIME;
    }

    private static double toDouble(String s) {
        return s.equals("INF") ? Double.POSITIVE_INFINITY : s.equals("-INF") ? Double.NEGATIVE_INFINITY : Double.parseDouble(s);
    }

    static String quote(String s) {
        return "\"" + s + "\"";
    }
}
