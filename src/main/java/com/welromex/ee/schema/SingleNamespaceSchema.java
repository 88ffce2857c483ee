/*
 * Holds the components of one target namespace's schema, adding to the prepared schema only the
 * namespace, which is fixed when the object is built.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

/**
 * The components of a schema for one target namespace ("" for no namespace), as gathered from the schema
 * documents with that target namespace.
 */
public class SingleNamespaceSchema extends PreparedSchema {

    /**
     * The empty string stands for no namespace.
     */
    private final String targetNamespace;

    public SingleNamespaceSchema(EnterpriseConfiguration config, String targetNamespace) {
        super(config);
        this.targetNamespace = targetNamespace;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }
}
