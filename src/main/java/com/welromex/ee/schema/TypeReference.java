/*
 * Names a type by fingerprint and turns that name into the type once the schema compiler knows all
 * types. fixup does the lookup and reports an undeclared name, and getTarget gives the result,
 * which is null until a lookup succeeds.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A reference to a type by the fingerprint of its name. The reference is made while a schema document is read,
 * when the type it names may not be known yet; it is resolved when the schema is fixed up.
 */
public class TypeReference {

    private final int fingerprint;
    private final EnterpriseConfiguration config;
    private final Location location;
    private SchemaType target;

    /**
     * Create a reference to a type
     *
     * @param fingerprint the fingerprint of the type's name
     * @param config      the configuration, whose name pool holds the name
     * @param location    where the reference was made, for error messages; may be null
     */
    public TypeReference(int fingerprint, EnterpriseConfiguration config, Location location) {
        this.fingerprint = fingerprint;
        this.config = config;
        this.location = location;
    }

    /**
     * Get the name of the referenced type
     *
     * @return the type's name
     */
    public StructuredQName getTypeName() {
        // The name is looked up in the configuration's name pool on each call rather than stored.
        return config.getNamePool().getStructuredQName(fingerprint);
    }

    /**
     * Resolve the reference; a name that no schema component or built-in type has is a schema error.
     *
     * @param compiler the schema compiler, which knows the types compiled so far
     * @throws SchemaException if the error listener gives up on the error
     */
    public void fixup(SchemaCompiler compiler) throws SchemaException {
        // Only an unresolved reference does the lookup, so repeated fixups are cheap; after a
        // failed lookup the target stays null and a later call retries.
        if (target == null) {
            target = compiler.getSchemaType(getTypeName());
            if (target == null) {
                // After the error is reported the target stays null, so callers such as a complex
                // type fall back to their own default.
                compiler.error("The type " + getTypeName().getDisplayName() + " is referenced, but has not been declared",
                        location);
            }
        }
    }

    /**
     * Get the referenced type
     *
     * @return the type, or null if the reference is not (or cannot be) resolved
     */
    public SchemaType getTarget() {
        return target;
    }
}
