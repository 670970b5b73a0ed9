/*
 * Runs PatternMatcher's command-line main and compares what it prints. The first argument is the
 * pattern, and each later argument is a text to match against it.
 */
package com.zenvenix.util.query;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PatternMatcherTest {

  /**
   * Output is captured by swapping System.out, and the finally block restores it even if main
   * throws.
   */
  private static String run(String... args) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      PatternMatcher.main(args);
    } finally {
      System.setOut(old);
    }
    // Dropping carriage returns keeps the expected strings independent of the platform's line
    // separator.
    return out.toString().replace("\r", "");
  }

  @Test
  public void commandMatchesEachText() {
    // The &i prefix makes the match case-insensitive, so "john" and "JOHNNY" match Jo* but "Mary"
    // does not.
    assertEquals("Pattern:\n  &iJo*\nMatch results:\n"
                 + "  john => true\n  Mary => false\n  JOHNNY => true\n",
                 run("&iJo*", "john", "Mary", "JOHNNY"));
  }

  @Test
  public void commandReportsInvalidPattern() {
    // An unescaped '[' makes the pattern invalid, and the error is printed in place of match
    // results.
    String s = run("a[b", "ab");
    assertEquals("Pattern:\n  a[b\nInvalid pattern:\n"
                 + "  The '[' character is only permitted after the escape character '&'.\n", s);
  }
}
