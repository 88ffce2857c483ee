// Stand-in for the host engine's interface net.sf.saxon.lib.ValidationStatisticsRecipient: is told, at the end of a
// validation episode, how many elements were validated against each type.
package net.sf.saxon.lib;

import java.util.Map;

import net.sf.saxon.type.SchemaType;

public interface ValidationStatisticsRecipient {

    void notifyValidationStatistics(Map<SchemaType, Integer> elementsPerType);
}
