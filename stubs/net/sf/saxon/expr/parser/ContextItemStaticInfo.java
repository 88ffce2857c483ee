// Stand-in for the host engine's class net.sf.saxon.expr.parser.ContextItemStaticInfo: the static type of the context
// item and, for streaming, its posture.
package net.sf.saxon.expr.parser;

import com.welromex.ee.stream.Posture;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

public class ContextItemStaticInfo {

    /** Any item, maybe absent; in a streamed construct, a node of the streamed input (striding). */
    public static final ContextItemStaticInfo DEFAULT = new ContextItemStaticInfo(AnyItemType.getInstance(), true, true);

    private final ItemType itemType;
    private final Posture posture;

    /** The stand-in checks no types: a grounded context item of the type given. */
    public ContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        this(itemType, maybeUndefined, false);
    }

    /** A context item that is, if contextMaybeStreamed, a node of a streamed document. */
    public ContextItemStaticInfo(ItemType itemType, boolean maybeUndefined, boolean contextMaybeStreamed) {
        // This stub drops maybeUndefined, so nothing records whether the context item may be
        // absent; Saxon's ContextItemStaticInfo keeps that flag.
        this.itemType = itemType;
        posture = contextMaybeStreamed ? Posture.STRIDING : Posture.GROUNDED;
    }

    /** The context set by an expression: its items, in its posture. */
    public ContextItemStaticInfo(ItemType itemType, boolean maybeUndefined, Expression contextSettingExpression) {
        this.itemType = itemType;
        posture = contextSettingExpression.getPosture();
    }

    public ItemType getItemType() {
        return itemType;
    }

    public Posture getContextItemPosture() {
        return posture;
    }
}
