// Stand-in for the host engine's class net.sf.saxon.type.Converter: converts atomic values of one type to another.
package net.sf.saxon.type;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.value.AtomicValue;

public abstract class Converter {

    /** The converted value, or a ValidationFailure. */
    public abstract ConversionResult convert(AtomicValue input);

    public boolean isAlwaysSuccessful() {
        return false;
    }

    /** The stand-in's converters make no QNames, so they need no namespaces. */
    public void setNamespaceResolver(NamespaceResolver resolver) {
    }
}
