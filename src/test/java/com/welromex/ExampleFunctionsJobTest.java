/*
 * Runs the functions job on order.xml and checks chosen output lines by their position. If a line
 * is added or removed earlier in the job's output, every index after it shifts.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The job functions (J10, J12) as the example runs it. */
public class ExampleFunctionsJobTest {

    @Test
    public void functionsJobCallsEachFunctionOnTheElements() throws Exception {
        String[] lines = Example.run("functions", "examples/order.xml").split("\n");
        // The output must have exactly 29 lines, so lines that are not asserted still count toward
        // the total.
        assertEquals(29, lines.length);
        assertEquals("sort: id name city item note order customer", lines[0]);
        assertEquals("fold-left: 41", lines[1]);
        assertEquals("fold-right: 41", lines[2]);
        assertEquals("filter: order customer name city item note", lines[3]);
        assertEquals("function-lookup(fn:concat, 2): function-arity 2, function-name fn:concat", lines[6]);
        assertEquals("apply: orderid", lines[7]);
        // Two ways of computing the same result must print the same text, whatever that text is.
        assertEquals(lines[8], lines[9]);
        assertEquals("snapshot: <order no=\"12\"><id>7</id></order>", lines[11]);
        assertEquals("stream-available: true, of a missing file: false", lines[12]);
        assertEquals("element-count at customer: before 3, after 5", lines[15]);
        assertEquals("function-lookup(fn:no-such-function, 1): ()", lines[20]);
        assertEquals("apply(concat#2, [one member]): FOAP0001 Number of arguments required for the dynamic call is 2; "
                + "number supplied = 1", lines[21]);
        assertEquals("accumulator-before('undeclared'): XTDE3340 No accumulator named undeclared is declared", lines[22]);
        assertEquals("current-output-uri(): ()", lines[23]);
        // The absolute path of the written file depends on the working directory, so only the file
        // URI scheme and the file name are matched.
        assertTrue(lines[24], lines[24].matches("current-output-uri\\(\\) in xsl:result-document: file:/.*/current-output-uri.txt"));
        assertEquals("merge: current-merge-key() 2, current-merge-group() customer id item note, current-merge-group('leaves') id item note",
                lines[26]);
        assertEquals("current-merge-group() outside xsl:merge: XTDE3480 There is no current merge group", lines[28]);
    }
}
