/*
 * Links a complex type's use of an attribute to its declaration, which is either set directly or
 * looked up by name in fixup. Value constraints fall back from the use to the declaration, and
 * fixup also fixes up whatever declaration it reaches.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * The use of an attribute declaration in a complex type: whether the attribute is optional, required or
 * prohibited, and any value constraint added by the use. A use that refers to a global declaration by name is
 * resolved at fixup.
 */
public class AttributeUse {

    public static final short OPTIONAL = 4;
    public static final short REQUIRED = 5;
    public static final short PROHIBITED = 6;

    private AttributeDecl target;
    private StructuredQName targetName;
    /**
     * A use starts as optional until setUse changes it.
     */
    private short use = OPTIONAL;
    private String defaultValue;
    private String fixedValue;
    private Location location;

    public AttributeUse(EnterpriseConfiguration config) {
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setTarget(AttributeDecl target) {
        this.target = target;
    }

    public AttributeDecl getTarget() {
        return target;
    }

    /**
     * Set the name of the declared attribute; if no declaration is set, the use refers to the global declaration
     * of this name
     *
     * @param name the attribute's name
     */
    public void setTargetComponentName(StructuredQName name) {
        targetName = name;
    }

    public StructuredQName getAttributeName() {
        // The declaration's name wins once a target is known; before a by-name use is fixed up,
        // the stored name is returned.
        return target != null ? target.getComponentName() : targetName;
    }

    /**
     * Set how the attribute is used
     *
     * @param use OPTIONAL, REQUIRED or PROHIBITED
     */
    public void setUse(short use) {
        this.use = use;
    }

    public short getUse() {
        return use;
    }

    public boolean isRequired() {
        return use == REQUIRED;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /**
     * Get the default value: that of the use, else that of the declaration
     *
     * @return the default value or null
     */
    public String getDefaultValue() {
        // The use's own value wins; e.g. a use default "a" with a declaration default "b" gives
        // "a", no use default gives "b", and with no target the result is null.
        return defaultValue != null ? defaultValue : target == null ? null : target.getDefaultValue();
    }

    public void setFixedValue(String value) {
        fixedValue = value;
    }

    public String getFixedValue() {
        return fixedValue != null ? fixedValue : target == null ? null : target.getFixedValue();
    }

    /**
     * Resolve a reference to a global attribute declaration
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public void fixup(SchemaCompiler compiler) throws SchemaException {
        // Only a use without a declaration is looked up, so targetName must be set in that case.
        if (target == null) {
            target = compiler.getAttributeDecl(targetName);
            if (target == null) {
                compiler.error("The attribute " + targetName.getDisplayName() + " is referenced, but has not been declared",
                        location);
                // Returns with target still null, so the declaration's fixup is skipped and the
                // value getters give only the use's own values.
                return;
            }
        }
        // Reached for both direct and looked-up declarations; AttributeDecl.fixup skips a
        // reference that is already resolved.
        target.fixup(compiler);
    }
}
