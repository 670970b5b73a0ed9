/*
 * Runs the Example program twice. Once in-process, with System.out captured, checking the three
 * people it prints. Once in a child JVM on the same class path, expecting exit code 1, a
 * FatalApplicationException about expiry, and no database file left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvenix.SessionFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class ExampleTest extends SessionFixture {

  @Test
  public void exampleStoresAndPrintsPeople() {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      Example.main(new String[] { path("people") });
    } finally {
      // System.out is restored in finally, so a failing run does not leave later tests writing
      // into the buffer.
      System.setOut(old);
    }
    assertEquals("Ann (34)\nBob (29), friend of Ann\nCy (41), friend of Bob\n",
                 out.toString().replace("\r", ""));
  }

  @Test
  public void shippedReleaseDateRefusesTheSession() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                                   "Example", path("refused"))
      .redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor());
    assertTrue(output, output.contains("FatalApplicationException")
                       && output.contains("has expired"));
    assertTrue(!new File(path("refused")).exists());
  }
}
