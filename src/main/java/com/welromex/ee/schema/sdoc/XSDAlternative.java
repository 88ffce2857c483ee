/*
 * Reads an xs:alternative element into a TypeAlternative, compiling its test as an XPath
 * expression and taking its type from @type or from a single anonymous type child.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.TypeAlternative;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An xs:alternative element (XSD 1.1): a type alternative of the element declaration that contains it. Its test
 * is compiled by the host's XPath parser; its type is named in @type or given as an anonymous type.
 */
public class XSDAlternative extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        checkAttributes("test", "type", "id");
    }

    /**
     * Make the type alternative
     *
     * @return the alternative, its named type resolved when the schema is fixed up
     * @throws SchemaException if the error listener gives up on an error
     */
    public TypeAlternative getTypeAlternative() throws SchemaException {
        XPathExpression condition = null;
        if (att("test") != null) {
            EnterpriseConfiguration config = getConfiguration();
            try {
                // The whole attribute value is parsed up to end of input with a fresh query module
                // as static context, then type-checked with default context item information.
                Expression test = config.newExpressionParser("XP", false, 31)
                        .parse(att("test"), 0, Tokenizer.EOF, new QueryModule(config));
                test.setRetainedStaticContext(new RetainedStaticContext(config, Configuration.XML_SCHEMA));
                condition = new XPathExpression(test.typeCheck(new ExpressionVisitor(), ContextItemStaticInfo.DEFAULT));
            } catch (XPathException e) {
                // A bad test is reported and condition stays null, but the alternative is still
                // built and returned.
                error("Invalid test of xs:alternative: " + e.getMessage());
            }
        }
        StructuredQName typeName = qnameAtt("type");
        SchemaType type = null;
        for (SchemaElement c : getChildElements()) {
            // An anonymous type is taken only when there is no @type and no earlier type child; a
            // second type, or one next to @type, goes to notAllowed.
            if (c instanceof XSDComplexType && typeName == null && type == null) {
                type = ((XSDComplexType) c).getComplexType();
            } else if (c instanceof XSDSimpleType && typeName == null && type == null) {
                type = ((XSDSimpleType) c).getSimpleType();
            } else {
                notAllowed(c);
            }
        }
        // When @type is present, the reference set below supplies the type; with neither, the
        // alternative is still returned, with a null type, after the error.
        TypeAlternative alternative = new TypeAlternative(condition, type, null);
        if (typeName != null) {
            alternative.setTypeReference(makeTypeReference(typeName));
        } else if (type == null) {
            error("An xs:alternative must have either @type or an anonymous type");
        }
        return alternative;
    }
}
