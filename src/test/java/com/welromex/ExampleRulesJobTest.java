package com.welromex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job J13 through the start: each mode that the configuration makes picks the rule that plain matching picks. */
public class ExampleRulesJobTest {

    private static final String RULES = "/doc: *\n"
            + "/doc/section class=\"- topic/section \": *\n"
            + "/doc/section/item type=\"a\": *[@type = 'a']\n"
            + "/doc/section/item type=\"b\": *[@type = 'b']\n"
            + "/doc/section/item type=\"d\": item[@type = 'd']\n"
            + "/doc/section/item type=\"e\": section//item\n"
            + "/doc/section/p class=\"- topic/p \": *[contains(@class, ' topic/p ')]\n"
            + "/doc/section/para type=\"c\": *[@type = 'c']\n"
            + "/doc/item type=\"a\": *[@type = 'a']\n"
            + "/doc/item: *\n"
            + "/doc/note: note\n"
            + "/doc/para: *";

    @Test
    public void modeEEWithPreconditions() throws Exception {
        assertEquals("ModeEE\n" + RULES, Example.run("rules", "examples/rules.xml", "preconditions=true,rules=true"));
    }

    @Test
    public void modeExperimentalWithComparisonIndex() throws Exception {
        assertEquals("ModeExperimental\n" + RULES,
                Example.run("rules", "examples/rules.xml", "index.comparison.predicates=true,index.minUses=2"));
    }

    @Test
    public void modeExperimentalChoiceWithWhichOf() throws Exception {
        assertEquals("ModeExperimentalChoice\n" + RULES, Example.run("rules", "examples/rules.xml", "rules=true,which=true"));
    }
}
