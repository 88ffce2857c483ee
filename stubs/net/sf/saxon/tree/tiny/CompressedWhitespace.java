// Stand-in for the host engine's class net.sf.saxon.tree.tiny.CompressedWhitespace.
package net.sf.saxon.tree.tiny;

/**
 * Whitespace held in a long: up to eight runs, one a byte from the most significant end, each the
 * character in the top two bits (space, newline, tab, carriage return) and the run length in the
 * low six. A zero byte ends the value.
 */
public class CompressedWhitespace implements CharSequence {

    private static final char[] CHARS = {' ', '\n', '\t', '\r'};

    private final String value;

    public CompressedWhitespace(long compressedValue) {
        StringBuilder sb = new StringBuilder();
        for (int shift = 56; shift >= 0; shift -= 8) {
            int run = (int) (compressedValue >>> shift) & 0xff;
            for (int i = 0; i < (run & 0x3f); i++) {
                sb.append(CHARS[run >>> 6]);
            }
        }
        value = sb.toString();
    }

    public int length() {
        return value.length();
    }

    public char charAt(int index) {
        return value.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return value.subSequence(start, end);
    }

    public String toString() {
        return value;
    }
}
