// Stand-in for the host engine's class net.sf.saxon.event.LocationCopier.
package net.sf.saxon.event;

public class LocationCopier implements CopyInformee {

    private final boolean wholeDocument;

    public LocationCopier(boolean wholeDocument) {
        this.wholeDocument = wholeDocument;
    }
}
