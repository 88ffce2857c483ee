// Stand-in for the host engine's interface net.sf.saxon.lib.Invalidity: one validation error. Numbers are -1 when
// unknown, and the rest null.
package net.sf.saxon.lib;

public interface Invalidity {

    String getMessage();

    String getErrorCode();

    String getSystemId();

    int getLineNumber();

    int getColumnNumber();

    /** The path to the node found invalid. */
    Object getPath();

    /** The path to the node whose validation went on when the error was found. */
    Object getContextPath();

    /** The part of the XML Schema specification that names the rule broken (1 or 2). */
    int getSchemaPart();

    String getConstraintName();

    String getConstraintReference();
}
