/*
 * Runs the vendor job on a stock document and checks chosen lines of its 24-line output. Each line
 * pairs a label with the result of one function call, including a caught XPST0017 for a wrong
 * arity and a transform by a compiled stylesheet.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The job vendor (J11) as the example runs it. */
public class ExampleVendorJobTest {

    @Test
    public void vendorJobBindsEachFunctionByNameAndArity() throws Exception {
        String[] lines = Example.run("vendor", "examples/stock.xml").split("\n");
        assertEquals(24, lines.length);
        assertEquals("highest by @price: <item code=\"c3\" price=\"30\">7</item>", lines[1]);
        assertEquals("leading while text < 10: <item code=\"a1\" price=\"12.50\">3</item>", lines[3]);
        assertEquals("deep-equal(second, last): true", lines[7]);
        assertEquals("try(parse(\"<unclosed>\"), \"fallback\"): fallback", lines[14]);
        // Four calls reached the memo function but only three reached the function itself, so one
        // call was answered from remembered results.
        assertEquals("remember: 4 calls of the memo function, 3 of the function", lines[16]);
        assertEquals("mistake: XPST0017: Function {http://www.w3.org/2005/xpath-functions}concat#1 not found", lines[18]);
        assertEquals("transform(compile-stylesheet(sum of @price), document): <sum>50.5</sum>", lines[22]);
    }
}
