/*
 * Builds the effective definition of a complex type from what its declaration says. Setters record
 * the declared parts while a schema document is read; fixup then resolves the base type first,
 * merges attribute uses from the base and from attribute groups, and works out either the simple
 * content type or the effective particle and content variety. A state field guards against
 * circular definitions and switches getParticle and getAttributeUses from the declared view to the
 * effective one. validate and getAutomaton are meant for use after fixup, since the automaton is
 * built from the effective particle.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A user-defined complex type. As read, it holds what its definition says (base type, derivation method, its own
 * particle and attribute uses, references to attribute groups); fixup works out the effective content: an
 * extension appends its particle to the base type's and adds its attributes to the base type's, a restriction
 * replaces the particle and overrides (or prohibits) the base type's attributes. The variety of the content is
 * empty (0), simple (1), element-only (2) or mixed (3).
 */
public class UserComplexType implements ComplexType {

    private final EnterpriseConfiguration config;
    private final Location location;
    private StructuredQName name;
    /**
     * Stays -1 for an anonymous type, which checkDerivation then matches only by identity.
     */
    private int fingerprint = -1;
    private TypeReference baseTypeReference;
    private SchemaType baseType;
    private int derivationMethod = DERIVATION_RESTRICTION;
    /**
     * -1 means not set; fixup then derives it from the effective particle and the mixed flag.
     */
    private int variety = -1;
    private boolean mixed;
    private boolean isAbstract;
    private int block;
    private Particle particle;
    private Particle effectiveParticle;
    private final List<AttributeUse> declaredAttributeUses = new ArrayList<AttributeUse>();
    private final List<StructuredQName> attributeGroupReferences = new ArrayList<StructuredQName>();
    private List<AttributeUse> attributeUses = new ArrayList<AttributeUse>();
    private boolean simpleContentDerivation;
    private final List<Facet> simpleContentFacets = new ArrayList<Facet>();
    private SimpleType simpleContentType;
    private ContentModelAutomaton automaton;
    /**
     * 0 before fixup, 1 while it runs (a re-entry means a cycle), 2 once done; the getters switch
     * to effective content only at 2.
     */
    private int state = 0;

    public UserComplexType(EnterpriseConfiguration config, Location location) {
        this.config = config;
        this.location = location;
    }

    /**
     * Name the type; an anonymous type has no name
     *
     * @param name        the name
     * @param fingerprint the fingerprint of the name in the name pool
     */
    public void setTypeName(StructuredQName name, int fingerprint) {
        this.name = name;
        this.fingerprint = fingerprint;
    }

    public StructuredQName getStructuredQName() {
        return name;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get a description of the type for messages
     *
     * @return the type's name, or "an anonymous type"
     */
    public String getDescription() {
        return name == null ? "an anonymous complex type" : "type " + name.getDisplayName();
    }

    public void setBaseTypeReference(TypeReference reference) {
        baseTypeReference = reference;
    }

    public SchemaType getBaseType() {
        // Before fixup, or with no base given, this is xs:anyType.
        return baseType != null ? baseType : AnyType.getInstance();
    }

    /**
     * Set the derivation method
     *
     * @param method DERIVATION_RESTRICTION or DERIVATION_EXTENSION
     */
    public void setDerivationMethod(int method) {
        derivationMethod = method;
    }

    /**
     * Set the variety of the content explicitly (otherwise fixup works it out)
     *
     * @param variety 0 empty, 1 simple, 2 element-only, 3 mixed
     */
    public void setVariety(int variety) {
        this.variety = variety;
    }

    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }

    public boolean isMixedContent() {
        // Reads the variety, not the mixed flag, so it is false before fixup even after
        // setMixed(true).
        return variety == 3;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public int getBlock() {
        return block;
    }

    /**
     * Set the particle declared by the type
     *
     * @param particle the particle
     * @throws SchemaException if the type has simple content, where no particle is allowed
     */
    public void setParticle(Particle particle) throws SchemaException {
        // setSimpleContentDerivation must already have been called for this check to apply; the
        // order of the two setters matters.
        if (simpleContentDerivation) {
            throw new SchemaException("A complex type with simple content cannot have a particle");
        }
        this.particle = particle;
    }

    /**
     * Get the effective particle (after fixup, including what an extension inherits)
     *
     * @return the particle, or null if the content has no elements
     */
    public Particle getParticle() {
        return state == 2 ? effectiveParticle : particle;
    }

    public void addAttributeUse(AttributeUse use) {
        declaredAttributeUses.add(use);
    }

    public void addAttributeGroupReference(StructuredQName groupName) {
        attributeGroupReferences.add(groupName);
    }

    /**
     * Get the effective attribute uses (after fixup, including those inherited and from attribute groups)
     *
     * @return the attribute uses
     */
    public List<AttributeUse> getAttributeUses() {
        return state == 2 ? attributeUses : declaredAttributeUses;
    }

    /**
     * Say that the type is defined by xs:simpleContent
     *
     * @param facets the facets of a restriction (empty for an extension)
     */
    public void setSimpleContentDerivation(List<Facet> facets) {
        simpleContentDerivation = true;
        simpleContentFacets.addAll(facets);
    }

    /**
     * Get the type of the content, for a type with simple content
     *
     * @return the simple type of the content, or null
     */
    public SimpleType getSimpleContentType() {
        return simpleContentType;
    }

    public boolean isSimpleContent() {
        return variety == 1;
    }

    public boolean isEmptyContent() {
        return variety == 0;
    }

    public boolean isAllContent() {
        Particle p = getParticle();
        // True only when the particle is a model group reference whose group uses the all
        // compositor.
        return p instanceof ModelGroupParticle && ((ModelGroupParticle) p).getTarget() != null
                && ((ModelGroupParticle) p).getTarget().getCompositor() == ModelGroup.ALL;
    }

    /**
     * Get the automaton that recognizes the element content of this type
     *
     * @return the automaton (built on first use)
     */
    public synchronized ContentModelAutomaton getAutomaton() {
        // Built once under the lock from the particle current at the time; built before fixup, it
        // would use only the declared particle.
        if (automaton == null) {
            automaton = new ContentModelAutomaton(getParticle());
        }
        return automaton;
    }

    public void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException {
        // The type's own block bits are added to the caller's, so either may forbid a derivation
        // step.
        checkDerivation(this, base, block | this.block);
    }

    /**
     * Check that a type is derived from another without using a blocked derivation method
     *
     * @param derived the derived type
     * @param base    the supposed base type
     * @param block   the blocked derivation methods (DERIVATION_ bits)
     * @throws SchemaException if it is not
     */
    static void checkDerivation(SchemaType derived, SchemaType base, int block) throws SchemaException {
        for (SchemaType t = derived; t != null; t = t.getBaseType()) {
            // Matches by identity or by fingerprint; a base with no fingerprint (anonymous)
            // matches only by identity.
            if (t == base || (base.getFingerprint() >= 0 && t.getFingerprint() == base.getFingerprint())) {
                return;
            }
            // Each step from t to its base is tested before moving up; any type that is not a user
            // complex type counts as a restriction step. With block DERIVATION_EXTENSION, a type
            // extending its base fails at the first step.
            int method = t instanceof UserComplexType ? ((UserComplexType) t).derivationMethod : DERIVATION_RESTRICTION;
            if ((block & method) != 0) {
                throw new SchemaException("Derivation by " + (method == DERIVATION_EXTENSION ? "extension" : "restriction")
                        + " is blocked");
            }
        }
        // Reached only when the chain ends without meeting the base.
        throw new SchemaException("The type " + describe(derived) + " is not derived from " + describe(base));
    }

    private static String describe(SchemaType t) {
        return t.getStructuredQName() == null ? "an anonymous type" : t.getStructuredQName().getDisplayName();
    }

    /**
     * Resolve the base type and every reference in the content, and work out the effective content
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public void fixup(SchemaCompiler compiler) throws SchemaException {
        if (state == 2) {
            return;
        } else if (state == 1) {
            // A re-entry while state is 1 means the type depends on itself, for example through
            // its base chain; the error is reported and fixup stops here.
            compiler.error("The definition of " + getDescription() + " is circular", location);
            return;
        }
        state = 1;
        SchemaType base = AnyType.getInstance();
        if (baseTypeReference != null) {
            baseTypeReference.fixup(compiler);
            // An unresolved base has already been reported by the reference, and the type falls
            // back to xs:anyType.
            if (baseTypeReference.getTarget() != null) {
                base = baseTypeReference.getTarget();
            }
        }
        // The base is fixed up first so that its effective particle, attribute uses and simple
        // content type are ready to inherit.
        if (base instanceof UserComplexType) {
            ((UserComplexType) base).fixup(compiler);
        } else if (base instanceof UserSimpleType) {
            ((UserSimpleType) base).fixup(compiler);
        }
        baseType = base;
        if (particle != null) {
            particle.fixup(compiler);
        }
        fixupAttributes(compiler, base);
        UserComplexType complexBase = base instanceof UserComplexType ? (UserComplexType) base : null;
        if (simpleContentDerivation) {
            // The content type comes from a simple base directly, or from a complex base with
            // simple content.
            SimpleType baseContent = base instanceof SimpleType ? (SimpleType) base
                    : complexBase != null && complexBase.isSimpleContent() ? complexBase.getSimpleContentType() : null;
            if (baseContent == null) {
                compiler.error("The base type of " + getDescription()
                        + " must be a simple type or a complex type with simple content", location);
            } else if (!simpleContentFacets.isEmpty()) {
                // Restriction facets go on a new anonymous simple type over the base content,
                // fixed up at once.
                UserSimpleType restricted = new UserSimpleType(config, location);
                restricted.setBaseType(baseContent);
                for (Facet f : simpleContentFacets) {
                    restricted.addFacet(f);
                }
                restricted.fixup(compiler);
                simpleContentType = restricted;
            } else {
                simpleContentType = baseContent;
            }
            // Simple content ends fixup here; the effective particle stays null.
            variety = 1;
            state = 2;
            return;
        }
        Particle eff = particle;
        if (derivationMethod == DERIVATION_EXTENSION && complexBase != null) {
            if (complexBase.isSimpleContent()) {
                compiler.error("The complex content of " + getDescription() + " cannot extend a type with simple content",
                        location);
            }
            Particle bp = complexBase.getParticle();
            // An extension that adds no content of its own takes the base particle as it is.
            if (eff == null || eff.matchesNothing()) {
                eff = bp;
            } else if (bp != null && !bp.matchesNothing()) {
                // The error is reported, but the sequence is still built.
                if (complexBase.isAllContent() || isAll(eff)) {
                    compiler.error("An all group cannot be extended", location);
                }
                // The base particle comes first, then the extension's own, in a new sequence.
                ModelGroup sequence = new ModelGroup(ModelGroup.SEQUENCE);
                sequence.addParticle(bp);
                sequence.addParticle(eff);
                ModelGroupParticle mp = new ModelGroupParticle(config, location);
                mp.setTarget(sequence);
                eff = mp;
            }
            // Mixed content is inherited from the base.
            mixed |= complexBase.isMixedContent();
        } else if (derivationMethod == DERIVATION_EXTENSION && base instanceof SimpleType) {
            compiler.error("A complex type with complex content cannot extend the simple type "
                    + describe(base), location);
        }
        effectiveParticle = eff;
        if (variety < 0) {
            // With no particle this is empty (0), or mixed (3) if the flag is set; with a particle
            // it is element-only (2) or mixed (3).
            variety = eff == null || eff.matchesNothing() ? (mixed ? 3 : 0) : (mixed ? 3 : 2);
        }
        state = 2;
    }

    private static boolean isAll(Particle p) {
        return p instanceof ModelGroupParticle && ((ModelGroupParticle) p).getTarget() != null
                && ((ModelGroupParticle) p).getTarget().getCompositor() == ModelGroup.ALL;
    }

    private void fixupAttributes(SchemaCompiler compiler, SchemaType base) throws SchemaException {
        List<AttributeUse> own = new ArrayList<AttributeUse>(declaredAttributeUses);
        // Attribute groups are expanded breadth-first, with nested group references queued behind
        // the current ones.
        List<StructuredQName> pending = new ArrayList<StructuredQName>(attributeGroupReferences);
        Set<StructuredQName> seen = new HashSet<StructuredQName>();
        while (!pending.isEmpty()) {
            StructuredQName groupName = pending.remove(0);
            // Names already seen are skipped, so a group reached twice, or a cycle of groups, is
            // expanded once.
            if (!seen.add(groupName)) {
                continue;
            }
            AttributeGroupDecl group = compiler.getAttributeGroup(groupName);
            if (group == null) {
                compiler.error("The attribute group " + groupName.getDisplayName()
                        + " is referenced, but has not been declared", location);
                continue;
            }
            own.addAll(group.getAttributeUses());
            pending.addAll(group.getAttributeGroupReferences());
        }
        // Insertion order is kept: base attributes first, then new ones, and an override keeps the
        // base attribute's position.
        Map<StructuredQName, AttributeUse> effective = new LinkedHashMap<StructuredQName, AttributeUse>();
        if (base instanceof UserComplexType) {
            for (AttributeUse u : ((UserComplexType) base).getAttributeUses()) {
                effective.put(u.getAttributeName(), u);
            }
        }
        Set<StructuredQName> declaredHere = new HashSet<StructuredQName>();
        for (AttributeUse u : own) {
            u.fixup(compiler);
            StructuredQName attName = u.getAttributeName();
            // Uses brought in by attribute groups count too, so a name both declared locally and
            // in a group is reported as a duplicate.
            if (!declaredHere.add(attName)) {
                compiler.error("The attribute " + attName.getDisplayName() + " is declared twice in " + getDescription(),
                        location);
            }
            // A prohibited use removes the base attribute of that name instead of being added.
            if (u.getUse() == AttributeUse.PROHIBITED) {
                effective.remove(attName);
            } else {
                effective.put(attName, u);
            }
        }
        attributeUses = new ArrayList<AttributeUse>(effective.values());
    }

    /**
     * Check the type after fixup: the content model must be one that an automaton of reasonable size recognizes
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (simpleContentType instanceof UserSimpleType) {
            ((UserSimpleType) simpleContentType).validate(compiler);
        }
        // Only element-only and mixed content is checked here; all groups skip the automaton.
        if (variety >= 2 && !isAllContent()) {
            try {
                getAutomaton();
            } catch (IllegalStateException e) {
                // Building the automaton throws IllegalStateException when the content model is
                // too large, and that is reported as a schema error.
                compiler.error("The content model of " + getDescription() + " is too large: " + e.getMessage(), location);
            }
        }
    }

    public String toString() {
        return getDescription();
    }
}
