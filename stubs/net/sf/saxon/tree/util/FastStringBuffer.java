// Stand-in for the host engine's class net.sf.saxon.tree.util.FastStringBuffer.
package net.sf.saxon.tree.util;

public final class FastStringBuffer implements CharSequence {

    public static final int C256 = 256;

    private final StringBuilder buffer;

    public FastStringBuffer(int initialSize) {
        buffer = new StringBuilder(initialSize);
    }

    public void append(String s) {
        buffer.append(s);
    }

    public void append(CharSequence s) {
        buffer.append(s);
    }

    public void setLength(int length) {
        buffer.setLength(length);
    }

    public int length() {
        return buffer.length();
    }

    public char charAt(int index) {
        return buffer.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return buffer.subSequence(start, end);
    }

    public String toString() {
        return buffer.toString();
    }
}
