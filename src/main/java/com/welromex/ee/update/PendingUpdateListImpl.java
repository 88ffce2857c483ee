/*
 * Collects the update actions of one query, checks them against each other, and applies them to
 * the trees. add compares each new action with those already held (XUDY0015, 0016, 0017) and
 * records the namespace bindings introduced by new names (XUDY0024). It also records the root of
 * the tree the action touches. apply first checks the final attribute names of each element
 * (XUDY0021) and then runs the actions ordered by stage. Under strict or lax mode it finally
 * revalidates every touched document.
 */
package com.welromex.ee.update;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;

/**
 * A pending update list as defined in XQuery Update: it collects the update primitives, rejects
 * incompatible ones as they are added, and applies them in the order the specification gives.
 */
public class PendingUpdateListImpl implements PendingUpdateList {

    /**
     * Kept in the order the actions were added. apply sorts a copy, so this order also decides the
     * order within a stage.
     */
    private final List<PendingUpdateAction> actions = new ArrayList<PendingUpdateAction>();
    /**
     * Each root is held once, in the order it was first touched, and revalidation visits the roots
     * in that order.
     */
    private final Set<NodeInfo> affectedTrees = new LinkedHashSet<NodeInfo>();
    /**
     * For each element, the prefix-to-URI bindings that new names in this list introduce. It is an
     * identity map, matching the == comparison of target nodes in add.
     */
    private final Map<NodeInfo, Map<String, String>> newBindings = new IdentityHashMap<NodeInfo, Map<String, String>>();

    /**
     * Add an action to the list
     *
     * @throws XPathException XUDY0015, XUDY0016 or XUDY0017 if the node is already renamed, replaced, or has
     *                        its value replaced by another action of the list; XUDY0024 if the new names of an
     *                        element and its attributes bind one prefix to two namespaces
     */
    public void add(PendingUpdateAction action) throws XPathException {
        for (PendingUpdateAction other : actions) {
            // Targets are compared by identity, so only actions holding the same node object are
            // checked against each other.
            if (other.getTargetNode() == action.getTargetNode()) {
                if (action instanceof RenameAction && other instanceof RenameAction) {
                    throw action.error("A node cannot be renamed more than once in one update", "XUDY0015");
                }
                // Replacing an attribute and replacing any other node both count as replacement,
                // so the two kinds of replacement on one node conflict.
                if (isReplaceNode(action) && isReplaceNode(other)) {
                    throw action.error("A node cannot be replaced more than once in one update", "XUDY0016");
                }
                // ReplaceValueAction serves both replaceValue and replaceElementContent, so any
                // two of them on one node fail here.
                if (action instanceof ReplaceValueAction && other instanceof ReplaceValueAction) {
                    throw action.error("The value of a node cannot be replaced more than once in one update", "XUDY0017");
                }
            }
        }
        // Only renames of elements and attributes, inserted attributes and replacement attributes
        // bring new names. A renamed processing instruction matches neither branch and records
        // nothing.
        if (action instanceof RenameAction) {
            NodeInfo node = action.getTargetNode();
            if (node.getNodeKind() == Type.ELEMENT) {
                bind(action, node, ((RenameAction) action).getNewName(), true);
            } else if (node.getNodeKind() == Type.ATTRIBUTE) {
                // A renamed attribute binds its prefix on its parent element. A parentless
                // attribute gives null here, and bind then does nothing.
                bind(action, node.getParent(), ((RenameAction) action).getNewName(), false);
            }
        } else if (action instanceof InsertAttributeAction) {
            bind(action, action.getTargetNode(), ((InsertAttributeAction) action).getName(), false);
        } else if (action instanceof ReplaceAttributeAction) {
            ReplaceAttributeAction replace = (ReplaceAttributeAction) action;
            for (int i = 0; i < replace.getReplacement().getLength(); i++) {
                bind(action, replace.getElement(), replace.getReplacement().getNodeName(i), false);
            }
        }
        // The action is stored only after every check has passed, so a rejected action is never
        // applied. However, bind may already have recorded the names of a replacement that failed
        // on a later name.
        actions.add(action);
        // Records the root of the target's tree for revalidation.
        affectedTrees.add(action.getTargetNode().getRoot());
    }

    private static boolean isReplaceNode(PendingUpdateAction action) {
        return action instanceof ReplaceNodeAction || action instanceof ReplaceAttributeAction;
    }

    /**
     * Record the namespace binding that a new name introduces on an element (an unprefixed attribute
     * introduces none), and reject a second binding of the same prefix to another namespace.
     */
    private void bind(PendingUpdateAction action, NodeInfo element, NodeName name, boolean isElement) throws XPathException {
        // A null element comes from a parentless attribute. An element name passes even without a
        // prefix, because its empty prefix binds the default namespace.
        if (element == null || (!isElement && name.getPrefix().isEmpty())) {
            return;
        }
        Map<String, String> bindings = newBindings.computeIfAbsent(element, e -> new HashMap<String, String>());
        // The first binding of a prefix wins, and a repeat with the same URI is accepted. For
        // example, renaming an element to p:a in namespace A and then inserting the attribute p:b
        // in namespace B on it fails with XUDY0024.
        String previous = bindings.putIfAbsent(name.getPrefix(), name.getURI());
        if (previous != null && !previous.equals(name.getURI())) {
            throw action.error("Two new names in one update bind the prefix '" + name.getPrefix()
                    + "' to different namespaces", "XUDY0024");
        }
    }

    /**
     * Apply the updates: all actions of one stage before any of the next, and within a stage in the
     * order they were added. Nothing is changed if the result would have an element with two
     * attributes of the same name. Under strict or lax revalidation, the changed documents are then
     * validated.
     *
     * @param context        the dynamic context
     * @param validationMode the revalidation mode
     * @throws XPathException XUDY0021 if the result would have an element with two attributes of one name
     */
    public void apply(XPathContext context, int validationMode) throws XPathException {
        // The check runs before any action is applied, so a XUDY0021 leaves every tree unchanged.
        checkAttributeNames();
        // The copy is sorted by stage with the stable List.sort. Stages added as 5, 1, 2 run as 1,
        // 2, 5, and actions of equal stage keep their order of addition.
        List<PendingUpdateAction> ordered = new ArrayList<PendingUpdateAction>(actions);
        ordered.sort(Comparator.comparingInt(PendingUpdateAction::getApplicationStage));
        for (PendingUpdateAction action : ordered) {
            // Nothing is rolled back: if an action throws, those already applied stay applied and
            // the remaining ones are skipped.
            action.apply();
        }
        // Any other revalidation mode leaves the updated trees unvalidated.
        if (validationMode == Validation.STRICT || validationMode == Validation.LAX) {
            revalidate(context.getConfiguration(), validationMode);
        }
    }

    /**
     * Validate each changed document against the loaded schemas (upd:revalidate); an invalid one
     * raises the validation error.
     */
    private void revalidate(Configuration config, int validationMode) throws XPathException {
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(validationMode);
        for (NodeInfo root : affectedTrees) {
            // Only trees rooted at a document node are revalidated. A tree rooted at a parentless
            // element or attribute is skipped.
            if (root.getNodeKind() == Type.DOCUMENT) {
                // The Sink discards the validated events, so the pass is run only for the
                // validation errors it raises.
                Receiver validator = config.getDocumentValidator(new Sink(config.makePipelineConfiguration()),
                        root.getSystemId(), options, ExplicitLocation.UNKNOWN_LOCATION);
                validator.open();
                // The tree is fed through the validator between open and close. A validation error
                // leaves this loop, so the remaining roots are not checked.
                root.copy(validator, 6, ExplicitLocation.UNKNOWN_LOCATION);
                validator.close();
            }
        }
    }

    /**
     * Work out the attribute names that each element would have after the updates, and reject two
     * attributes of one name.
     */
    private void checkAttributeNames() throws XPathException {
        // For each element, one entry per attribute it would have after the updates. The keys are
        // the existing attribute nodes, insert actions, or fresh objects for replacement
        // attributes, so no two attributes share a key.
        Map<NodeInfo, Map<Object, StructuredQName>> result = new IdentityHashMap<NodeInfo, Map<Object, StructuredQName>>();
        for (PendingUpdateAction action : actions) {
            NodeInfo target = action.getTargetNode();
            boolean onAttribute = target.getNodeKind() == Type.ATTRIBUTE;
            // Only actions on attributes and attribute inserts can change an element's attribute
            // names. Element renames, node replacements and content changes are skipped.
            if (!onAttribute && !(action instanceof InsertAttributeAction)) {
                continue;
            }
            // The element concerned is the parent of a target attribute, or the target itself for
            // an insert. On first touch its map is seeded with the attributes it has now.
            Map<Object, StructuredQName> names = result.computeIfAbsent(onAttribute ? target.getParent() : target, e -> {
                Map<Object, StructuredQName> current = new IdentityHashMap<Object, StructuredQName>();
                AxisIterator atts = e.iterateAxis(AxisInfo.ATTRIBUTE);
                for (NodeInfo att; (att = atts.next()) != null; ) {
                    // The name is built with an empty prefix, so only the URI and local part
                    // distinguish one attribute name from another.
                    current.put(att, new StructuredQName("", att.getURI(), att.getLocalPart()));
                }
                return current;
            });
            if (action instanceof InsertAttributeAction) {
                // The key is the action itself, so two inserts of the same name give two entries
                // and are caught by the loop below.
                names.put(action, ((InsertAttributeAction) action).getName().getStructuredQName());
            } else if (action instanceof RenameAction) {
                // The key is the attribute node, so the new name overwrites the entry seeded for
                // that attribute.
                names.put(target, ((RenameAction) action).getNewName().getStructuredQName());
            } else if (action instanceof DeleteAction || action instanceof ReplaceAttributeAction) {
                // The old attribute leaves the map. Each replacement then gets a new Object key,
                // so replacements never overwrite each other.
                names.remove(target);
                if (action instanceof ReplaceAttributeAction) {
                    for (int i = 0; i < ((ReplaceAttributeAction) action).getReplacement().getLength(); i++) {
                        names.put(new Object(), ((ReplaceAttributeAction) action).getReplacement().getNodeName(i).getStructuredQName());
                    }
                }
            }
        }
        // For example, an element holding a="1" that receives an insert of a yields the values {a,
        // a}, and the second add fails with XUDY0021.
        for (Map<Object, StructuredQName> names : result.values()) {
            Set<StructuredQName> distinct = new HashSet<StructuredQName>();
            for (StructuredQName name : names.values()) {
                if (!distinct.add(name)) {
                    throw new XPathException("After the update, an element would have two attributes named "
                            + name.getLocalPart(), "XUDY0021");
                }
            }
        }
    }

    /**
     * Get the root nodes of the trees that the actions of this list change
     */
    public Set<NodeInfo> getAffectedTrees() {
        // Returns the list's own set rather than a copy, so changes made through it also change
        // what revalidation visits.
        return affectedTrees;
    }
}
