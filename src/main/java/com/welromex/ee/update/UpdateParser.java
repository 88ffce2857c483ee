/*
 * Static helpers that XQueryParserEE calls for each XQuery Update expression. Each helper reads
 * the keywords and sub-expressions of its syntax and builds the matching expression object.
 * Insert, replace-node and rename also take the construction mode and namespace settings of the
 * static context at parse time. The copy-modify form is built as nested let expressions, one per
 * variable. Each binds a copy of its value and encloses the CopyModifyExpression.
 */
package com.welromex.ee.update;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trans.XPathException;

/**
 * Parser for the expressions of XQuery Update. XQueryParserEE calls it when the current token starts
 * one of them; each method reads the expression and leaves the token after it current.
 */
public final class UpdateParser {

    /**
     * No instances: every helper is static.
     */
    private UpdateParser() {
    }

    /**
     * insert (node|nodes) SourceExpr (into | as first into | as last into | before | after) TargetExpr
     */
    public static Expression parseInsertExpression(XQueryParserEE p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        // Moves past the token that opened the expression, so the source expression starts at the
        // next token.
        p.nextToken();
        Expression source = p.parseExprSingle();
        // 0 means no valid position has been read. The other values are the codes InsertAction
        // interprets.
        int position = 0;
        if (t.currentToken == Tokenizer.NAME) {
            switch (t.currentTokenValue) {
                case "into":
                    position = 120;
                    break;
                case "before":
                    position = 118;
                    break;
                case "after":
                    position = 119;
                    break;
                case "as":
                    p.nextToken();
                    // After "as", only "first" or "last" is accepted, giving 116 or 117, and
                    // "into" must follow. "as first into" gives 116, while "as into" leaves 0.
                    position = "first".equals(t.currentTokenValue) ? 116 : "last".equals(t.currentTokenValue) ? 117 : 0;
                    p.nextToken();
                    if (position == 0 || !"into".equals(t.currentTokenValue)) {
                        position = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        if (position == 0) {
            // Any missing or unknown position word, including a valid one that is not a NAME
            // token, ends in this syntax error.
            p.grumble("Expected 'into', 'as first into', 'as last into', 'before' or 'after'");
        }
        // Moves past the last position word, "into", "before" or "after", so the target expression
        // starts next.
        p.nextToken();
        Expression target = p.parseExprSingle();
        // The static context is taken to be a QueryModule. Its construction mode and namespace
        // flags are fixed into the expression here.
        QueryModule module = (QueryModule) p.getStaticContext();
        return new InsertExpression(source, target, position, module.getConstructionMode(),
                module.isInheritNamespaces(), module.isPreserveNamespaces());
    }

    /**
     * delete (node|nodes) TargetExpr
     */
    public static Expression parseDeleteExpression(XQueryParserEE p) throws XPathException {
        p.nextToken();
        return new DeleteExpression(p.parseExprSingle());
    }

    /**
     * replace node TargetExpr with ExprSingle
     */
    public static Expression parseReplaceNodeExpression(XQueryParserEE p) throws XPathException {
        p.nextToken();
        Expression target = p.parseExprSingle();
        expectWord(p, "with");
        Expression replacement = p.parseExprSingle();
        return new ReplaceNodeExpression(target, replacement, ((QueryModule) p.getStaticContext()).getConstructionMode());
    }

    /**
     * replace value of node TargetExpr with ExprSingle
     */
    public static Expression parseReplaceValueExpression(XQueryParserEE p) throws XPathException {
        p.nextToken();
        Expression target = p.parseExprSingle();
        expectWord(p, "with");
        return new ReplaceValueExpression(target, p.parseExprSingle());
    }

    /**
     * rename node TargetExpr as NewNameExpr
     */
    public static Expression parseRenameExpression(XQueryParserEE p) throws XPathException {
        p.nextToken();
        Expression target = p.parseExprSingle();
        expectWord(p, "as");
        Expression name = p.parseExprSingle();
        QueryModule module = (QueryModule) p.getStaticContext();
        // The module's namespace resolver and default element namespace are handed to the
        // expression with the target and the name.
        return new RenameExpression(target, name, module.getNamespaceResolver(), module.getDefaultElementNamespace());
    }

    /**
     * copy $VarName := ExprSingle (, $VarName := ExprSingle)* modify ExprSingle return ExprSingle.
     * Each variable is bound to a copy of its value; the copy-modify expression lies within the
     * bindings, and its copy bindings are references to the variables.
     */
    public static Expression parseTransformExpression(XQueryParserEE p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        // The bindings are kept in source order and nested around the result afterwards.
        List<LetExpression> bindings = new ArrayList<LetExpression>();
        do {
            // The first time, this moves past the token that opened the expression; after that,
            // past each comma.
            p.nextToken();
            p.expect(Tokenizer.DOLLAR);
            p.nextToken();
            p.expect(Tokenizer.NAME);
            // The variable name is used as a local name in no namespace. The token text is not
            // resolved against namespace bindings.
            StructuredQName name = new StructuredQName("", "", t.currentTokenValue);
            p.nextToken();
            p.expect(Tokenizer.ASSIGN);
            p.nextToken();
            // Wrapping the value in CopyOf makes the variable hold a copy, so the modify clause
            // changes the copy rather than the original nodes.
            LetExpression let = new LetExpression(name, new CopyOf(p.parseExprSingle()));
            // The variable is declared before the next binding is parsed, so later bindings and
            // the modify and return clauses can refer to it.
            p.declareRangeVariable(let);
            bindings.add(let);
        } while (t.currentToken == Tokenizer.COMMA);
        if (t.currentToken != Tokenizer.NAME || !"modify".equals(t.currentTokenValue)) {
            p.grumble("Expected 'modify'");
        }
        p.nextToken();
        Expression modify = p.parseExprSingle();
        expectWord(p, "return");
        Expression result = p.parseExprSingle();

        Expression[] copies = new Expression[bindings.size()];
        for (int i = 0; i < copies.length; i++) {
            // The copy bindings are references to the variables. A single variable is used
            // directly, and two or more are wrapped in a Block.
            copies[i] = new LocalVariableReference(bindings.get(i));
        }
        CopyModifyExpression cme = new CopyModifyExpression(modify, result,
                ((QueryModule) p.getStaticContext()).getRevalidationMode());
        cme.setCopyBindings(copies.length == 1 ? copies[0] : new Block(copies));
        Expression exp = cme;
        // The expression is built from the last binding outwards. For $a and $b this gives let $a
        // := copy(X) return let $b := copy(Y) return cme. Each pass undeclares one variable,
        // innermost first, matching the order of declaration.
        for (int i = bindings.size() - 1; i >= 0; i--) {
            bindings.get(i).setAction(exp);
            exp = bindings.get(i);
            p.undeclareRangeVariable();
        }
        return exp;
    }

    private static void expectWord(XQueryParserEE p, String word) throws XPathException {
        // The word must be a NAME token with exactly this text.
        if (p.getTokenizer().currentToken != Tokenizer.NAME || !word.equals(p.getTokenizer().currentTokenValue)) {
            p.grumble("Expected '" + word + "'");
        }
        // The expected word is consumed, so the caller continues with the expression after it.
        p.nextToken();
    }
}
