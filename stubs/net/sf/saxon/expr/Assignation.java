// Stand-in for the host engine's class net.sf.saxon.expr.Assignation: an expression that binds a variable in a slot.
package net.sf.saxon.expr;

public abstract class Assignation extends Expression implements LocalBinding {

    private int slotNumber = -1;

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public int getLocalSlotNumber() {
        return slotNumber;
    }
}
