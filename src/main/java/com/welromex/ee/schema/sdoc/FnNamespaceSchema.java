/*
 * Builds the schema for the functions namespace in code. It declares an unqualified attribute nr,
 * the complex types group-type, match-type and analyze-string-result-type, and the global elements
 * group, match, non-match and analyze-string-result. Each component is added to one
 * SingleNamespaceSchema as it is made, and particles tie the types to element declarations. A
 * fresh SchemaCompiler then runs fixup and then validate. Any SchemaException becomes an
 * AssertionError, because the definitions are fixed.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.ChoiceModelGroup;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * This class contains the builtin schema for the fn namespace (http://www.w3.org/2005/xpath-functions)
 * <p>The components are built programmatically, and the resulting schema is then fixed up and
 * validated in the same way as a user-supplied schema.</p>
 */
public class FnNamespaceSchema {

    /**
     * Each call builds and validates a new schema object. Callers that need it more than once must
     * keep the result.
     */
    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, "http://www.w3.org/2005/xpath-functions");
        NamePool pool = config.getNamePool();
        // The same namespace string used for the schema, repeated so every StructuredQName and
        // NamePool allocation below gets an identical URI.
        final String NS = "http://www.w3.org/2005/xpath-functions";

        // unqualified attribute declaration @nr
        AttributeDecl nrAtt = new AttributeDecl(config, true);
        // An empty prefix and URI make nr a no-namespace attribute, so it appears unprefixed on
        // fn:group.
        nrAtt.setAttributeName(new StructuredQName("", "", "nr"));
        nrAtt.setTypeReference(new TypeReference(541, config, null));
        schema.addAttributeDecl(nrAtt);
        // The declaration alone does not attach nr to a type; this AttributeUse links it to
        // group-type with REQUIRED use, so every fn:group element must carry nr.
        AttributeUse nrAttUse = new AttributeUse(config);
        nrAttUse.setTarget(nrAtt);
        nrAttUse.setTargetComponentName(nrAtt.getComponentName());
        nrAttUse.setUse(AttributeUse.REQUIRED);

        // type decl fn:group-type, derived from the type with fingerprint 572,
        // with attribute nr, and unlimited repetitions of elements matching fn:group

        UserComplexType groupType = new UserComplexType(config, null);
        // The name is given both as a StructuredQName and as a NamePool fingerprint. The
        // fingerprint is read back by getFingerprint() to build the element's TypeReference, so
        // this must run before the element declaration.
        groupType.setTypeName(new StructuredQName("fn", NS, "group-type"),
                pool.allocate("fn", NS, "group-type"));
        groupType.setBaseTypeReference(new TypeReference(572, config, null));
        groupType.setVariety(3);
        groupType.addAttributeUse(nrAttUse);
        schema.addType(groupType);
        Particle groupParticle = new ElementParticle(config, null);
        groupParticle.setMinOccurs(0);
        // A max of -1 means unbounded. With a min of 0, zero or more fn:group children are
        // allowed.
        groupParticle.setMaxOccurs(-1); // 0 to unbounded occurrences
        try {
            // The particle is attached before it has a target; its target, fn:group, is set only
            // after that declaration is built. The type's content therefore refers to its own
            // element, which makes the nesting recursive.
            groupType.setParticle(groupParticle);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }

        // element declaration fn:group, the target of the particle above
        ElementDecl groupDec = new ElementDecl(config, true, null);
        groupDec.setElementName(new StructuredQName("fn", NS, "group"));
        // The generated id is the declaration's Clark name, {namespace}local, so each global
        // element gets a distinct id.
        groupDec.setGeneratedId(groupDec.getComponentName().getClarkName());
        groupDec.setTypeReference(new TypeReference(groupType.getFingerprint(), config, null));
        groupParticle.setTarget(groupDec);
        schema.addElementDecl(groupDec);

        // type decl fn:match-type, derived from the type with fingerprint 572,
        // with unlimited repetitions of elements matching fn:group

        UserComplexType matchType = new UserComplexType(config, null);
        matchType.setTypeName(new StructuredQName("fn", NS, "match-type"),
                pool.allocate("fn", NS, "match-type"));
        matchType.setBaseTypeReference(new TypeReference(572, config, null));
        matchType.setVariety(3);
        schema.addType(matchType);

       // A new particle is created rather than reusing the one owned by group-type. Both particles
       // target the same fn:group declaration, so groups inside a match have the same content as
       // nested groups.
       groupParticle = new ElementParticle(config, null);
        groupParticle.setMinOccurs(0);
        groupParticle.setMaxOccurs(-1); // 0 to unbounded occurrences
       groupParticle.setTarget(groupDec);
        try {
            matchType.setParticle(groupParticle);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }

        // element fn:match declares type fn:match-type
        ElementDecl match = new ElementDecl(config, true, null);
        match.setElementName(new StructuredQName("fn", NS, "match"));
        match.setGeneratedId(match.getComponentName().getClarkName());
        match.setTypeReference(new TypeReference(matchType.getFingerprint(), config, null));
        schema.addElementDecl(match);

        // global element declaration for fn:non-match
        ElementDecl nonMatchDec = new ElementDecl(config, true, null);
        nonMatchDec.setElementName(new StructuredQName("fn", NS, "non-match"));
        nonMatchDec.setGeneratedId(nonMatchDec.getComponentName().getClarkName());
        // Unlike match and group, fn:non-match refers to a type by fixed fingerprint rather than
        // to one built here.
        nonMatchDec.setTypeReference(new TypeReference(513, config, null));
        schema.addElementDecl(nonMatchDec);

        // type decl fn:analyze-string-result-type, with
        // unbounded repetition of a choice of element declarations matching
        // fn:match and fn:non-match

        UserComplexType structuredType = new UserComplexType(config, null);
        structuredType.setTypeName(new StructuredQName("fn", NS, "analyze-string-result-type"),
                pool.allocate("fn", NS, "analyze-string-result-type"));
        structuredType.setBaseTypeReference(new TypeReference(572, config, null));
        // This type is given variety 2, while the two types above use 3.
        structuredType.setVariety(2);
        schema.addType(structuredType);

        // Each branch of the choice allows exactly one fn:match or one fn:non-match. The wrapping
        // particle repeats the choice 0 to unbounded times, so any interleaving of the two is
        // allowed, including none.
        ModelGroup structuredGroup = new ChoiceModelGroup();
        ElementParticle part1 = new ElementParticle(config, null);
        part1.setMinOccurs(1);
        part1.setMaxOccurs(1);
        part1.setTarget(match);
        structuredGroup.addParticle(part1);
        ElementParticle part2 = new ElementParticle(config, null);
        part2.setMinOccurs(1);
        part2.setMaxOccurs(1);
        part2.setTarget(nonMatchDec);
        structuredGroup.addParticle(part2);
        ModelGroupParticle parent = new ModelGroupParticle(config, null);
        parent.setMinOccurs(0);
        parent.setMaxOccurs(-1);
        parent.setTarget(structuredGroup);
        try {
            structuredType.setParticle(parent);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }

        // element fn:analyze-string-result is an element with the complex type above
        ElementDecl matchesEle = new ElementDecl(config, true, null);
        matchesEle.setElementName(new StructuredQName("fn", NS, "analyze-string-result"));
        matchesEle.setGeneratedId(matchesEle.getComponentName().getClarkName());
        matchesEle.setTypeReference(new TypeReference(structuredType.getFingerprint(), config, null));
        schema.addElementDecl(matchesEle);

        // fixup, checking for errors
        final SchemaCompiler compiler = new SchemaCompiler(config);
        compiler.setPreparedSchema(schema);

        try {
            // fixup runs before validate, in the same order used for a user-supplied schema, so
            // validate sees the fixed-up components.
            schema.fixup(compiler);
            schema.validate(compiler);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }
        // The returned schema has passed validation; if it had not, the AssertionError above would
        // have been thrown.
        return schema;
    }


}
