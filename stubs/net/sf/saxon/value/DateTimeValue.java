// Stand-in for the host engine's class net.sf.saxon.value.DateTimeValue: an xs:dateTime.
package net.sf.saxon.value;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.type.BuiltInAtomicType;

public class DateTimeValue extends AtomicValue {

    private final OffsetDateTime value;

    private DateTimeValue(OffsetDateTime value) {
        this.value = value;
    }

    /** The current date and time (the context, if any, is not consulted). */
    public static DateTimeValue getCurrentDateTime(XPathContext context) {
        return new DateTimeValue(OffsetDateTime.now());
    }

    /** The instant as an xs:dateTime in UTC. */
    public static DateTimeValue fromJavaInstant(Instant instant) {
        return new DateTimeValue(instant.atOffset(ZoneOffset.UTC));
    }

    public BuiltInAtomicType getItemType() {
        return BuiltInAtomicType.DATE_TIME;
    }

    public String getStringValue() {
        // Java omits zero seconds, giving 12:00Z where Saxon's xs:dateTime form is 12:00:00Z.
        return value.toString();
    }
}
