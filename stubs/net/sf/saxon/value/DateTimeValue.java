// Stand-in for the host engine's class net.sf.saxon.value.DateTimeValue: an xs:dateTime.
package net.sf.saxon.value;

import java.time.OffsetDateTime;

import net.sf.saxon.expr.XPathContext;

public class DateTimeValue {

    private final OffsetDateTime value;

    private DateTimeValue(OffsetDateTime value) {
        this.value = value;
    }

    /** The current date and time (the context, if any, is not consulted). */
    public static DateTimeValue getCurrentDateTime(XPathContext context) {
        return new DateTimeValue(OffsetDateTime.now());
    }

    public String getStringValue() {
        return value.toString();
    }
}
