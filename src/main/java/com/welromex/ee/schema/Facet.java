/*
 * Holds one constraining facet as a name and its unparsed value, with the location for error
 * messages. It answers which names are facets in XSD 1.0 and 1.1. For a pattern facet it compiles
 * the value once, through RegexTranslator, into a java.util.regex Pattern.
 */
package com.welromex.ee.schema;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sf.saxon.expr.parser.Location;

/**
 * A constraining facet of a simple type (enumeration, pattern, length, minLength, maxLength, minInclusive,
 * maxInclusive, minExclusive, maxExclusive, totalDigits, fractionDigits, whiteSpace). The value is kept as
 * written; its meaning depends on the base type, against which {@link UserSimpleType} applies it.
 */
public class Facet {

    /**
     * The facet names valid in every XSD version; isFacetName accepts these for any version
     * number.
     */
    private static final List<String> FACETS_10 = Arrays.asList("length", "minLength", "maxLength", "pattern",
            "enumeration", "whiteSpace", "maxInclusive", "maxExclusive", "minExclusive", "minInclusive",
            "totalDigits", "fractionDigits");
    /**
     * Accepted only when the version passed is 11.
     */
    private static final List<String> FACETS_11 = Arrays.asList("assertion", "explicitTimezone");

    private final String name;
    private final String value;
    private final Location location;
    /**
     * Null until getPattern first compiles the value, then reused.
     */
    private Pattern pattern;

    /**
     * Create a facet
     *
     * @param name     the facet name, the local name of the XSD element that declares it
     * @param value    its value attribute
     * @param location where it was declared
     */
    public Facet(String name, String value, Location location) {
        this.name = name;
        this.value = value;
        this.location = location;
    }

    /**
     * Ask whether a name is that of a facet in a version of XSD
     *
     * @param name    the local name
     * @param version 10 for XSD 1.0, 11 for XSD 1.1
     * @return true if the name is a facet name in that version
     */
    public static boolean isFacetName(String name, int version) {
        // For example, "assertion" gives false with version 10 and true with 11. "pattern" gives
        // true with both. A version other than 11 gets the 1.0 names alone.
        return FACETS_10.contains(name) || (version == 11 && FACETS_11.contains(name));
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Get the pattern of a pattern facet, compiled from its XSD regular expression
     *
     * @return the compiled pattern
     * @throws IllegalArgumentException if the value is not a valid XSD regular expression
     */
    public Pattern getPattern() {
        if (pattern == null) {
            try {
                // The translator throws IllegalArgumentException for constructs XSD forbids;
                // Java's own syntax errors surface as PatternSyntaxException.
                pattern = Pattern.compile(RegexTranslator.translate(value));
            } catch (PatternSyntaxException e) {
                // Converted so that callers catch a single exception type for any bad pattern,
                // carrying the description without Java's pattern excerpt.
                throw new IllegalArgumentException(e.getDescription());
            }
        }
        return pattern;
    }
}
