// Stand-in for the host engine's class net.sf.saxon.expr.StringLiteral.
package net.sf.saxon.expr;

import net.sf.saxon.value.StringValue;

public class StringLiteral extends Literal {

    public StringLiteral(String value) {
        super(new StringValue(value));
    }

    public StringLiteral(StringValue value) {
        super(value);
    }

    public String getStringValue() {
        return ((StringValue) getValue()).getStringValue();
    }
}
