package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.FingerprintedNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SchemaNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.IntSingletonSet;

/**
 * A node test of the form schema-attribute(N), matching attribute nodes that have the name of a given
 * attribute declaration and a type annotation matching its declared type.
 */
public class SchemaAttributeTest extends NodeTest implements SchemaNodeTest {
    private Configuration config;
    private AttributeDecl declaration;
    private SimpleType requiredType;

    /**
     * Construct a SchemaAttributeTest that enforces a requirement that
     * this is an attribute node whose name matches that of the specified attribute declaration and whose
     * annotation matches the type of the specified attribute declaration.
     *
     * @param attributeDecl the AttributeDecl of the required attribute
     * @throws MissingComponentException if the declaration is incomplete
     */

    public SchemaAttributeTest(AttributeDecl attributeDecl) throws MissingComponentException {
        config = attributeDecl.getConfiguration();
        declaration = attributeDecl;
        requiredType = attributeDecl.getType();
    }

    /**
     * Return the kind of item that this node test matches.
     *
     * @return {@link UType#ATTRIBUTE}
     */
    public UType getUType() {
        return UType.ATTRIBUTE;
    }

    /**
     * Test whether this node test is satisfied by a given node.
     *
     * @param nodeKind the kind of node to be matched
     * @param name     identifies the expanded name of the node to be matched.
     * @param annotation identifies the type annotation of this node.
     * @return true if the node test is satisfied by the supplied node, false otherwise
     */

    @Override
    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        // Only attribute nodes can match.
        if (nodeKind != Type.ATTRIBUTE) {
            return false;
        }
        // Names that carry a fingerprint are compared by fingerprint. Otherwise the namespace URI
        // and local name are compared against the declaration.
        if (name.hasFingerprint()) {
            if (name.getFingerprint() != declaration.getFingerprint()) {
                return false;
            }
        } else {
            if (!(name.hasURI(declaration.getTargetNamespace()) && name.getLocalPart().equals(declaration.getName()))) {
                return false;
            }
        }
        // The name alone is not enough: the annotation must also match the declared type, as
        // decided by SchemaElementTest.matchesAnnotation.
        return SchemaElementTest.matchesAnnotation(requiredType, annotation);
    }

    /**
     * Test whether this node test is satisfied by a given node on a TinyTree. This implementation
     * always returns false.
     *
     * @param tree the TinyTree containing the node to be matched
     * @param nodeNr the number of the node within the TinyTree
     * @return false
     */

    @Override
    public boolean matches(TinyTree tree, int nodeNr) {
        return false;
    }

    /**
     * Determine whether the NodeTest matches a given Node
     *
     * @param node The node to be matched
     * @return true if the node matches the NodeTest, false otherwise
     */

    @Override
    public boolean matchesNode(NodeInfo node) {
        // Uses the same name rules as matches(): the fingerprint when the node can supply one,
        // otherwise URI and local name. The annotation is checked in both cases.
        if (node instanceof FingerprintedNode) {
            return node.getNodeKind() == Type.ATTRIBUTE && ((FingerprintedNode) node).getFingerprint() == declaration.getFingerprint() &&
                    SchemaElementTest.matchesAnnotation(requiredType, node.getSchemaType());
        } else {
            return node.getNodeKind() == Type.ATTRIBUTE && node.getURI().equals(declaration.getTargetNamespace()) &&
                    node.getLocalPart().equals(declaration.getName()) &&
                    SchemaElementTest.matchesAnnotation(requiredType, node.getSchemaType());
        }
        
    }

    /**
     * Get the default priority of this node test when used on its own as a Pattern
     *
     * @return 0.25
     */

    @Override
    public final double getDefaultPriority() {
        return 0.25;
    }

    @Override
    public int getPrimitiveType() {
        return Type.ATTRIBUTE;
    }

     /**
     * Get a mask indicating which kinds of nodes this NodeTest can match. This is a combination
     * of bits: 1<<Type.ELEMENT for element nodes, 1<<Type.TEXT for text nodes, etc.
     * This test matches attribute nodes only.
     */

    @Override
    public int getNodeKindMask() {
        return 1 << Type.ATTRIBUTE;
    }

    /**
     * Determine the set of node names that nodes matching this node test will have.
     *
     * @return a singleton set containing the fingerprint of the declared attribute
     */

    @Override
    public IntSet getRequiredNodeNames() {
        // Any matching node must carry exactly the declaration's name, so the set has a single
        // fingerprint.
        return new IntSingletonSet(declaration.getFingerprint());
    }

    /**
     * Get the schema type against which nodes are validated (if the test is schema-aware)
     *
     * @return the schema type
     */
    /*@Nullable*/
    @Override
    public SchemaType getContentType() {
        return requiredType;
    }

    /**
     * Visit any named schema components referenced by this schema component, notifying them
     * to the supplied SchemaComponentVisitor.
     */
    @Override
    public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        visitor.visitSchemaComponent(declaration);
    }

    /**
     * The toString() method for a node test gives a representation close to the
     * XPath syntactic form, for example schema-attribute(name).
     */
    @Override
    public String toString() {
        // getEQName gives the name in Q{uri}local form, so the namespace is shown without relying
        // on a prefix.
        return "schema-attribute(" + declaration.getComponentName().getEQName() + ')';
    }

    /**
     * Get a hash code to support equals()
     */

    @Override
    public int hashCode() {
        // Consistent with equals: tests for the same declaration object always share its
        // fingerprint.
        return declaration.getFingerprint();
    }

    /**
     * Determine whether two SchemaAttributeTests are equivalent
     */

    @Override
    public boolean equals(Object other) {
        // Equality is the identity of the declaration object, not name equality. Two declarations
        // with the same name give tests that are not equal.
        return other instanceof SchemaAttributeTest && ((SchemaAttributeTest) other).declaration == declaration;
    }

}
