// Stand-in for the host engine's interface net.sf.saxon.event.CopyInformee.
package net.sf.saxon.event;

/**
 * Declares no method here; the host engine's interface has one through which it is told of each
 * element node copied.
 */
public interface CopyInformee {
}
