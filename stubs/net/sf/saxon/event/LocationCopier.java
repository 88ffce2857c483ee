// Stand-in for the host engine's class net.sf.saxon.event.LocationCopier.
package net.sf.saxon.event;

public class LocationCopier implements CopyInformee {

    /**
     * The argument is ignored and no location is copied here, unlike the host engine's copier.
     */
    public LocationCopier(boolean wholeDocument) {
    }
}
