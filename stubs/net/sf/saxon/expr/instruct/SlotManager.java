// Stand-in for the host engine's class net.sf.saxon.expr.instruct.SlotManager: the shape of a stack frame, the
// variable of each slot (the stand-in's frames are keyed by variable).
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.LocalBinding;

public class SlotManager {

    private final List<LocalBinding> bindings = new ArrayList<LocalBinding>();

    /** Give the variable the next slot, and return its number. */
    public int allocateSlotNumber(LocalBinding binding) {
        bindings.add(binding);
        return bindings.size() - 1;
    }

    public int getNumberOfVariables() {
        return bindings.size();
    }

    public LocalBinding getBinding(int slot) {
        return bindings.get(slot);
    }
}
