/*
 * Checks that two calls of Console.prompt read two successive lines from System.in, which the test
 * swaps for a fixed two-line stream.
 */
package de.valvoria.hpi.isg.utils.console;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Test;

public class ConsoleTest {

    @Test
    public void testPromptingTwice() {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("yes\nno\n".getBytes(StandardCharsets.UTF_8)));
        try {
            Assert.assertEquals("yes", Console.prompt("First?"));
            Assert.assertEquals("no", Console.prompt("Second?"));
        } finally {
            // Restored in finally, so later tests get the real input even if an assertion fails.
            System.setIn(in);
        }
    }
}
