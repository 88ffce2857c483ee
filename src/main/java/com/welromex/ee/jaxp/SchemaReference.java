/*
 * Holds a compiled schema with its configuration and makes validators over them.
 */
package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;

import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

/**
 * The JAXP Schema made by {@link SchemaFactoryImpl}: a compiled schema, from which validators are made.
 */
public class SchemaReference extends Schema {

    private final EnterpriseConfiguration config;
    private final PreparedSchema schema;

    public SchemaReference(EnterpriseConfiguration config, PreparedSchema schema) {
        this.config = config;
        this.schema = schema;
    }

    public Validator newValidator() {
        // Each validator gets its own new pipeline configuration but shares the one compiled
        // schema.
        return new ValidatorImpl(config.makePipelineConfiguration(), schema);
    }

    /**
     * Validation driven by SAX events is not supported; use {@link #newValidator()}
     */
    public ValidatorHandler newValidatorHandler() {
        // Only whole-document validation through newValidator is offered; this method always
        // throws.
        throw new UnsupportedOperationException("ValidatorHandler is not supported; use newValidator()");
    }
}
