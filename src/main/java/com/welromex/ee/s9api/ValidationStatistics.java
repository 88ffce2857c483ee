/*
 * Holds per-type element counts from a validation episode and writes them out as XML. The
 * recipient field is the entry point: its callback replaces the stored map with a copy of what it
 * receives, and report later iterates that copy. A report written before any episode therefore has
 * an empty root element.
 */
package com.welromex.ee.s9api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.StreamWriterToReceiver;
import net.sf.saxon.lib.ValidationStatisticsRecipient;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.type.SchemaType;

/**
 * The statistics of one validation episode: how many elements were validated against each type. The validator
 * hands them to the {@link #recipient} at the end of the episode, and {@link #report} writes them out.
 */
public class ValidationStatistics {

    /**
     * Each delivery replaces the map rather than merging into it, so only the latest episode is
     * reported.
     */
    private Map<SchemaType, Integer> elementsPerType = Collections.emptyMap();

    /**
     * Receives the statistics at the end of the validation episode
     */
    final ValidationStatisticsRecipient recipient = statistics -> elementsPerType = new LinkedHashMap<>(statistics);

    /**
     * Write the statistics as a validation-statistics document with one type element per type, giving the type's
     * name and the number of elements validated against it
     *
     * @param processor   the processor, whose configuration the destination is given
     * @param destination where the document is written; it is closed at the end
     * @throws SaxonApiException if the document cannot be written
     */
    public void report(Processor processor, Destination destination) throws SaxonApiException {
        // Events go through StAX calls into a NamespaceReducer that wraps the destination's
        // receiver, built for the processor's configuration.
        XMLStreamWriter writer = new StreamWriterToReceiver(
                new NamespaceReducer(destination.getReceiver(processor.getUnderlyingConfiguration())));
        try {
            writer.writeStartDocument();
            writer.writeStartElement("validation-statistics");
            for (Map.Entry<SchemaType, Integer> e : elementsPerType.entrySet()) {
                writer.writeStartElement("type");
                SchemaType type = e.getKey();
                // A type with no structured name is written as (anonymous); e.g. a named type with
                // 3 elements gives a type element whose name is its EQName and whose elements
                // attribute is "3".
                writer.writeAttribute("name", type.getStructuredQName() == null
                        ? "(anonymous)" : type.getStructuredQName().getEQName());
                writer.writeAttribute("elements", String.valueOf(e.getValue()));
                writer.writeEndElement();
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException e) {
            // A StAX failure is rethrown as a SaxonApiException before destination.close is
            // reached.
            throw new SaxonApiException(e);
        }
        destination.close();
    }
}
