// Stand-in for the host engine's class net.sf.saxon.event.Valve: sends the events to the primary receiver, or to the
// alternative one if the first element is in the given namespace.
package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public class Valve extends ProxyReceiver {

    private interface Event {
        void send(Receiver out) throws XPathException;
    }

    private final String testNamespace;
    private final Receiver alternative;
    private List<Event> held = new ArrayList<Event>();
    private boolean diverted;

    public Valve(String testNamespace, Receiver primary, Receiver alternative) {
        super(primary);
        this.testNamespace = testNamespace;
        this.alternative = alternative;
    }

    public boolean wasDiverted() {
        return diverted;
    }

    public void open() {
        held.add(Receiver::open);
    }

    public void startDocument(int properties) throws XPathException {
        if (held == null) {
            super.startDocument(properties);
        } else {
            held.add(out -> out.startDocument(properties));
        }
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        if (held != null) {
            if (elemName.hasURI(testNamespace)) {
                diverted = true;
                nextReceiver = alternative;
            }
            for (Event e : held) {
                e.send(nextReceiver);
            }
            held = null;
        }
        super.startElement(elemName, typeCode, location, properties);
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
        if (held == null) {
            super.processingInstruction(name, data, location, properties);
        } else {
            held.add(out -> out.processingInstruction(name, data, location, properties));
        }
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        if (held == null) {
            super.comment(content, location, properties);
        } else {
            held.add(out -> out.comment(content, location, properties));
        }
    }
}
