// Stand-in for the host engine's class net.sf.saxon.expr.parser.Tokenizer: splits the little that the stand-in
// parser reads (names, string literals, symbols, and the compound keywords of XQuery Update) into tokens.
package net.sf.saxon.expr.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.trans.XPathException;

public class Tokenizer {

    public static final int EOF = 0;
    public static final int SLASH = 2;
    public static final int COMMA = 7;
    public static final int DOLLAR = 21;
    public static final int DOT = 22;
    public static final int ASSIGN = 58;
    public static final int SEMICOLON = 149;
    public static final int NAME = 201;
    public static final int STRING_LITERAL = 202;
    public static final int LPAR = 203;
    public static final int RPAR = 204;
    public static final int QMARK = 213;
    public static final int HASH = 214;
    public static final int ARROW = 215;
    public static final int LCURLY = 216;
    public static final int RCURLY = 217;
    public static final int NUMBER = 218;
    public static final int STAR = 220;
    public static final int PLUS = 221;
    public static final int AT = 222;
    public static final int LSQB = 223;
    public static final int RSQB = 224;
    public static final int EQUALS = Token.EQUALS;

    /**
     * Only these symbols are recognised, so operators such as "<", "!=" or "|" throw XPST0003
     * here, though Saxon's Tokenizer reads them.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:([\\p{L}_][\\w.\\-]*(?::[\\p{L}_][\\w.\\-]*)?)|\"((?:[^\"]|\"\")*)\"|'((?:[^']|'')*)'|([0-9]+)|(:=|=>|[$/,();.?#{}*+@=\\[\\]]))");
    private static final String[][] COMPOUND = {
            {"111", "insert", "node"}, {"111", "insert", "nodes"}, {"112", "delete", "node"}, {"112", "delete", "nodes"},
            {"113", "replace", "node"}, {"114", "replace", "value", "of", "node"}, {"115", "rename", "node"}};

    public int currentToken;
    public String currentTokenValue;
    private final List<Integer> codes = new ArrayList<Integer>();
    private final List<String> values = new ArrayList<String>();
    private int position = -1;

    /**
     * The whole text is split here, and an unreadable character fails the constructor; Saxon's
     * Tokenizer takes its text through tokenize() and reads tokens one at a time as next() is
     * called.
     */
    public Tokenizer(String input) throws XPathException {
        Matcher m = TOKEN.matcher(input);
        int end = 0;
        while (end < input.length() && m.find(end) && m.start() == end) {
            end = m.end();
            if (m.group(1) != null) {
                add(NAME, m.group(1));
            } else if (m.group(2) != null || m.group(3) != null) {
                add(STRING_LITERAL, m.group(2) != null ? m.group(2).replace("\"\"", "\"") : m.group(3).replace("''", "'"));
            } else if (m.group(4) != null) {
                add(NUMBER, m.group(4));
            } else {
                add(symbol(m.group(5)), m.group(5));
            }
        }
        if (!input.substring(end).trim().isEmpty()) {
            throw new XPathException("Unexpected character in query at offset " + end, "XPST0003");
        }
        add(EOF, "");
    }

    private static int symbol(String s) {
        switch (s) {
            case "$": return DOLLAR;
            case "/": return SLASH;
            case ",": return COMMA;
            case "(": return LPAR;
            case ")": return RPAR;
            case ";": return SEMICOLON;
            case ".": return DOT;
            case "?": return QMARK;
            case "#": return HASH;
            case "=>": return ARROW;
            case "{": return LCURLY;
            case "}": return RCURLY;
            case "*": return STAR;
            case "+": return PLUS;
            case "@": return AT;
            case "=": return EQUALS;
            case "[": return LSQB;
            case "]": return RSQB;
            default: return ASSIGN;
        }
    }

    private void add(int code, String value) {
        codes.add(code);
        values.add(value);
        int n = values.size();
        for (String[] c : COMPOUND) {
            int len = c.length - 1;
            if (n >= len && values.subList(n - len, n).equals(List.of(c).subList(1, c.length))) {
                for (int i = 1; i < len; i++) {
                    codes.remove(n - i);
                    values.remove(n - i);
                }
                codes.set(n - len, Integer.parseInt(c[0]));
                values.set(n - len, String.join(" ", List.of(c).subList(1, c.length)));
                return;
            }
        }
        if (code == DOLLAR && n >= 2 && values.get(n - 2).equals("copy") && codes.get(n - 2) == NAME) {
            codes.set(n - 2, 219);
        }
    }

    public void next() {
        position++;
        currentToken = codes.get(position);
        currentTokenValue = values.get(position);
    }

    public int peekAhead() {
        return codes.get(Math.min(position + 1, codes.size() - 1));
    }
}
