/*
 * Builds a model group with the CHOICE compositor, whose particles the content-model automaton
 * joins side by side.
 */
package com.welromex.ee.schema;

/**
 * A model group whose particles are alternatives: exactly one of them is matched.
 */
public class ChoiceModelGroup extends ModelGroup {

    public ChoiceModelGroup() {
        super(CHOICE);
    }
}
