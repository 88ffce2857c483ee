// Stand-in for the host engine's class net.sf.saxon.serialize.CharacterMap: a named xsl:character-map.
package net.sf.saxon.serialize;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;

public class CharacterMap {

    private final StructuredQName name;

    public CharacterMap(StructuredQName name) {
        this.name = name;
    }

    public void export(ExpressionPresenter out) {
        // Writes only the map's name; Saxon's export also writes each mapping.
        out.startElement("charMap");
        out.emitAttribute("name", name);
        out.endElement();
    }
}
