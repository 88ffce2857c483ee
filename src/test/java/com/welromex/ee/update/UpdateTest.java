/*
 * Tests the update facility through two example jobs and through update expressions built directly
 * over parsed trees and orphan nodes. `apply` gathers every update of one call into a single
 * pending update list and then applies it, so the updates in one call act together and
 * incompatible ones fail before any change is made. Trees are parsed with `parse`, navigated by
 * `elements`, and serialised by `xml` to compare their state after an update or a refusal.
 */
package com.welromex.ee.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.Example;
import com.welromex.config.EnterpriseConfiguration;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

import org.junit.Test;

public class UpdateTest {

    /**
     * One configuration per test instance, shared by parsing, serialising, node building and
     * schema loading in that test.
     */
    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    @Test
    public void updateJob() throws Exception {
        assertEquals("<library added=\"yes\"><renamed id=\"b1\"><title>changed</title></renamed><replacement/><added/></library>",
                Example.run("update", "examples/library.xml"));
    }

    @Test
    public void copyModifyJobLeavesTheOriginalAsItWas() throws Exception {
        assertEquals("<copy><book id=\"b1\"/><book id=\"b2\"/><book id=\"b3\"/></copy>\n"
                        + "<library><book id=\"b1\"><title>First</title></book><book id=\"b2\"><title>Second</title></book>"
                        + "<book id=\"b3\"><title>Third</title></book></library>",
                Example.run("copy-modify", "examples/library.xml"));
    }

    /**
     * Builds a tiny tree from the text and returns its document node, not the outermost element.
     */
    private NodeInfo parse(String xml) throws XPathException {
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        Sender.send(new StreamSource(new StringReader(xml)), builder, new ParseOptions());
        return builder.getCurrentRoot();
    }

    /** The element children of a node. */
    private static List<NodeInfo> elements(NodeInfo node) {
        List<NodeInfo> list = new ArrayList<NodeInfo>();
        AxisIterator iter = node.iterateAxis(AxisInfo.CHILD);
        // Keeps only element children, so text, comments and processing instructions are skipped
        // when indexing.
        for (NodeInfo n; (n = iter.next()) != null; ) {
            if (n.getNodeKind() == Type.ELEMENT) {
                list.add(n);
            }
        }
        return list;
    }

    private String xml(NodeInfo node) throws XPathException {
        StringWriter sw = new StringWriter();
        Receiver out = config.getSerializerFactory().getReceiver(new StreamResult(sw), config.makePipelineConfiguration(), new Properties());
        // Copies the node into a serialiser with default output properties, so the string holds
        // only the node's markup.
        node.copy(out, 6, ExplicitLocation.UNKNOWN_LOCATION);
        out.close();
        return sw.toString();
    }

    /**
     * A parentless node of any kind; an empty prefix and URI give a name in no namespace.
     */
    private Orphan node(short kind, String prefix, String uri, String name, String value) {
        Orphan o = new Orphan(config);
        o.setNodeKind(kind);
        o.setNodeName(new FingerprintedQName(prefix, uri, name));
        o.setStringValue(value);
        return o;
    }

    private static Literal lit(NodeInfo node) {
        return Literal.makeLiteral(node);
    }

    private void apply(Expression... updates) throws XPathException {
        apply(Validation.SKIP, updates);
    }

    /**
     * Each call uses a fresh controller context and a new pending update list, and the block
     * gathers all updates before any is applied, so every update sees the tree as it was before
     * the call.
     */
    private void apply(int revalidation, Expression... updates) throws XPathException {
        XPathContextMajor context = new Controller(config).newXPathContext();
        PendingUpdateList pul = config.newPendingUpdateList();
        new Block(updates).evaluatePendingUpdates(context, pul);
        pul.apply(context, revalidation);
    }

    /**
     * Always applies with revalidation skipped and expects the error code named by its first
     * argument.
     */
    private void assertError(String code, Expression... updates) {
        try {
            apply(updates);
            fail("no " + code);
        } catch (XPathException e) {
            assertEquals(code, e.getErrorCodeLocalPart());
        }
    }

    private Expression rename(NodeInfo node, String name) {
        return new RenameExpression(lit(node), new StringLiteral(name), new QueryModule(config).getNamespaceResolver(), null);
    }

    private Expression insert(NodeInfo content, NodeInfo target, int position) {
        // Content and target are literal nodes; the position argument alone picks where the
        // content goes.
        return new InsertExpression(lit(content), lit(target), position, Validation.PRESERVE, true, true);
    }

    @Test
    public void updatesApplyStageByStage() throws Exception {
        NodeInfo doc = parse("<r><a>x</a><b/></r>");
        List<NodeInfo> e = elements(elements(doc).get(0));
        // added in the reverse of the order of application
        apply(new DeleteExpression(lit(e.get(0))),
                new ReplaceValueExpression(lit(e.get(1)), new StringLiteral("w")),
                insert(node(Type.ELEMENT, "", "", "n", ""), e.get(0), 118),
                insert(node(Type.ELEMENT, "", "", "i", ""), e.get(1), 120),
                rename(e.get(0), "z"));
        // The deleted and renamed element is gone, n stays, and b holds only the new value w.
        assertEquals("<r><n/><b>w</b></r>", xml(doc));
    }

    @Test
    public void incompatibleUpdatesAreRejected() throws Exception {
        NodeInfo r = elements(parse("<r xmlns:p='urn:1' id='1'><a/></r>")).get(0);
        NodeInfo a = elements(r).get(0);
        // Two renames, two node replacements or two value replacements of the same node are each
        // refused.
        assertError("XUDY0015", rename(a, "x"), rename(a, "y"));
        assertError("XUDY0016", new ReplaceNodeExpression(lit(a), lit(node(Type.ELEMENT, "", "", "x", "")), Validation.PRESERVE),
                new ReplaceNodeExpression(lit(a), lit(node(Type.COMMENT, "", "", "", "c")), Validation.PRESERVE));
        assertError("XUDY0017", new ReplaceValueExpression(lit(a), new StringLiteral("1")),
                new ReplaceValueExpression(lit(a), new StringLiteral("2")));
        // The two inserted attributes bind prefix q to different URIs on the same element.
        assertError("XUDY0024", insert(node(Type.ATTRIBUTE, "q", "urn:2", "x", ""), a, 120),
                insert(node(Type.ATTRIBUTE, "q", "urn:3", "y", ""), a, 120));
        // Prefix p is already bound to urn:1 where a sits, so binding it to urn:2 conflicts.
        assertError("XUDY0023", insert(node(Type.ATTRIBUTE, "p", "urn:2", "x", ""), a, 120));
        // r already has an id attribute.
        assertError("XUDY0021", insert(node(Type.ATTRIBUTE, "", "", "id", "2"), r, 120));
        // The target is the document node, which cannot take an attribute.
        assertError("XUTY0022", insert(node(Type.ATTRIBUTE, "", "", "x", ""), r.getParent(), 120));
        // No refused update list changed the tree.
        assertEquals("<r xmlns:p=\"urn:1\" id=\"1\"><a/></r>", xml(r));
    }

    @Test
    public void renameRules() throws Exception {
        NodeInfo r = elements(parse("<r xmlns:p='urn:1'><?pi x?></r>")).get(0);
        NodeInfo pi = r.iterateAxis(AxisInfo.CHILD).next();
        // "1x" is not a valid name, and prefix "undeclared" has no binding in the query module's
        // resolver.
        assertError("XQDY0074", rename(r, "1x"));
        assertError("XQDY0074", rename(r, "undeclared:x"));
        // A processing instruction's new name must have no prefix.
        assertError("XUDY0025", rename(pi, "xs:x"));
        // The prefix p, already bound to urn:1 on r, is given another URI.
        assertError("XUDY0023", new RenameExpression(lit(r), Literal.makeLiteral(new net.sf.saxon.value.QNameValue("p", "urn:2", "x")),
                new QueryModule(config).getNamespaceResolver(), null));
        // A rename and a value replacement of the same processing instruction do not conflict, so
        // both apply.
        apply(rename(pi, "target"), new ReplaceValueExpression(lit(pi), new StringLiteral("data")));
        assertEquals("<r xmlns:p=\"urn:1\"><?target data?></r>", xml(r));
        // The new comment text contains "--", which a comment may not hold.
        assertError("XQDY0072", new ReplaceValueExpression(lit(node(Type.COMMENT, "", "", "", "c")), new StringLiteral("a--b")));
    }

    @Test
    public void copyModifyRefusesToChangeTheOriginal() throws Exception {
        NodeInfo r = elements(parse("<r><a/></r>")).get(0);
        // The copy is bound to c, but the delete targets a child of the original r, not of the
        // copy.
        LetExpression copy = new LetExpression(new StructuredQName("", "", "c"), new CopyOf(lit(r)));
        CopyModifyExpression cme = new CopyModifyExpression(new DeleteExpression(lit(elements(r).get(0))),
                new LocalVariableReference(copy), Validation.SKIP);
        // The copy bindings tell the modify clause which nodes it may change; a target outside
        // them raises XUDY0014 when the let is evaluated.
        cme.setCopyBindings(new LocalVariableReference(copy));
        copy.setAction(cme);
        try {
            copy.iterate(new Controller(config).newXPathContext());
            fail("no XUDY0014");
        } catch (XPathException e) {
            assertEquals("XUDY0014", e.getErrorCodeLocalPart());
        }
        // The original element is unchanged after the refused modify.
        assertEquals("<r><a/></r>", xml(r));
    }

    @Test
    public void strictRevalidationRejectsAnInvalidResult() throws Exception {
        config.addSchema(config.makeSchemaCompiler().compile(new StreamSource(new java.io.File("src/test/resources/schema/order.xsd"))));
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        Sender.send(new StreamSource(new java.io.File("src/test/resources/schema/order-valid.xml")), builder, new ParseOptions());
        NodeInfo order = elements(builder.getCurrentRoot()).get(0);
        // Replacing the value of the fifth child element still leaves a valid document, so strict
        // revalidation passes.
        apply(Validation.STRICT, new ReplaceValueExpression(lit(elements(order).get(4)), new StringLiteral("Ring twice")));
        try {
            // Deleting the first child makes the order invalid, and strict revalidation reports it
            // as a failure.
            apply(Validation.STRICT, new DeleteExpression(lit(elements(order).get(0))));
            fail("revalidated");
        } catch (XPathException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Validation failed"));
        }
    }
}
