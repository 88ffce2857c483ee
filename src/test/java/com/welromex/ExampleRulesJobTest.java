/*
 * Runs the rules job on rules.xml with a settings string, then compares the mode name and rule
 * listing with RULES or REWRITTEN. The helper run checks two things: the whole output contains a
 * fragment of the mode's explanation, and it ends with the error for an index definition that
 * lacks index.value. It then cuts the output just after "explain: <", so the explanation, which
 * differs from mode to mode, stays out of the equality check.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job J13 through the start: each mode that the configuration makes picks the rule, and the next-match rule, that plain
 * matching picks, and explains itself; the definitions switch their features on unless the settings turn them off:
 * the rewrite rewrites the class-token test, and index definitions index the rules they unify with.
 */
public class ExampleRulesJobTest {

    /**
     * Each line gives an element's path and attributes, then the rule chosen for it, then the rule
     * next-match would choose, or "no rule".
     */
    private static final String RULES = "/doc: *, next-match: no rule\n"
            + "/doc/section class=\"- topic/section \": *, next-match: no rule\n"
            + "/doc/section/item type=\"a\": *[@type = 'a'], next-match: *\n"
            + "/doc/section/item type=\"b\": *[@type = 'b'], next-match: *\n"
            + "/doc/section/item type=\"d\": item[@type = 'd'], next-match: *\n"
            + "/doc/section/item type=\"e\": section//*[@type = 'e'], next-match: *\n"
            + "/doc/section/p class=\"- topic/p \": *[contains(@class, ' topic/p ')], next-match: p\n"
            + "/doc/section/para type=\"c\": *[@type = 'c'], next-match: *\n"
            + "/doc/item type=\"a\": *[@type = 'a'], next-match: *\n"
            + "/doc/item: *, next-match: no rule\n"
            + "/doc/note: note, next-match: note\n"
            + "/doc/para: *, next-match: no rule\n"
            + "explain: <";

    /** The same with the rule for the class token rewritten by the rewrite definition, which plain matching does not do. */
    private static final String REWRITTEN = RULES.replace("/doc/section/p class=\"- topic/p \": *[contains(@class, ' topic/p ')], next-match: p",
            "/doc/section/p class=\"- topic/p \": *[tokenize(@class) = 'topic/p'], next-match: p"
                    + "  (plain search: *[contains(@class, ' topic/p ')], next-match: p)");

    /** The job's output up to the start of the mode's explanation, which the test of each mode checks for its part. */
    private static String run(String settings, String explained) throws Exception {
        String out = Example.run("rules", "examples/rules.xml", settings);
        // The fragment is looked for in the whole output, because the cut below removes it.
        assertTrue(out, out.contains(explained));
        assertTrue(out.endsWith("an index definition without index.value: index must have @pattern,@index.expr,@index.value attributes"));
        // "explain: <" is 10 characters long, so the substring ends just after it, which is also
        // where RULES ends.
        return out.substring(0, out.indexOf("explain: <") + 10);
    }

    @Test
    public void modeEEWithPreconditions() throws Exception {
        assertEquals("ModeEE\n" + RULES, run("preconditions=true,rules=true,rewrites=false,index.rules=false", "<c.Exp index=\"0\" exp=\"@type\">"));
    }

    @Test
    public void modeExperimentalWithComparisonIndex() throws Exception {
        // These settings do not turn the rewrite off, so the expected listing is REWRITTEN.
        assertEquals("ModeExperimental\n" + REWRITTEN, run("index.comparison.predicates=true,index.minUses=2",
                "<ruleCases key=\"e\"><ancestorQualifiedRuleCase"));
    }

    @Test
    public void modeExperimentalChoiceWithWhichOf() throws Exception {
        assertEquals("ModeExperimentalChoice\n" + REWRITTEN, run("rules=true,which=true", "<ruleSet type=\"element()\"><CombinedChoice>"));
    }

    @Test
    public void modeExperimentalChoiceWithoutRuleOptimizationExplainsItsRuleChains() throws Exception {
        // With rule optimisation not switched on, the explanation lists rule elements showing
        // precedence, priority and sequence number.
        assertEquals("ModeExperimentalChoice\n" + REWRITTEN, run("which=true", "<rule prec=\"2\" prio=\"0.5\" seq=\"9\">"));
    }

    @Test
    public void rewriteOfTheClassTokenTestWithItsTokenizedPrecondition() throws Exception {
        assertEquals("ModeEE\n" + REWRITTEN, run("rewrites=true,preconditions=true,token=true,precondition.minUses=1,index.rules=false", "<c.Tok>"));
    }

    @Test
    public void indexDefinitionsFindTheRulesTheyUnifyWith() throws Exception {
        // rewrites=false keeps the plain contains test, so the listing is RULES. The index
        // definition still finds the three rules that unify with 'topic/p'.
        assertEquals("ModeExperimental\n" + RULES, run("dita2=true,rewrites=false", "<elementRuleIndex expr=\"tokenize(@class)\"><value value=\"'topic/p'\" n.rules=\"3\">"
                + "<rule match=\"*[contains(@class, ' topic/p ')]\""));
    }
}
