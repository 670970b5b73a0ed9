/*
 * Tests Query over a stored, indexed OSTreeSet of Part: parsing, index-backed and plain
 * evaluation, pick, free variables, parse errors and filtering in Database.show. storeParts builds
 * six parts with two indexes, reopens, and leaves an update transaction open for the test. check
 * runs each case three ways, through select on the stored set, select on an ArrayList copy and
 * iterator, and expects the same names each time. Results are compared as sorted name lists, where
 * the capitalized "Bolt" sorts first.
 */
package com.zenvenix.util.query;

import static org.junit.Assert.*;

import com.zenvenix.Database;
import com.zenvenix.Item;
import com.zenvenix.ObjectStore;
import com.zenvenix.SessionFixture;
import com.zenvenix.Transaction;
import com.zenvenix.util.IndexDescriptor;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.IndexTest.Part;
import com.zenvenix.util.OSTreeSet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.junit.Test;

public class QueryTest extends SessionFixture {

  /**
   * With weights 10*(i%3)+10, the parts get axle 10, bell 20, belt 30, cog 10, dial 20 and Bolt
   * 30. Even positions get maker acme (axle, belt, dial), and odd positions get bolt.
   */
  private static final String[] NAMES = { "axle", "bell", "belt", "cog", "dial", "Bolt" };

  private Database db;

  /** Stores indexed parts under a root "parts", and opens the database in a new session. */
  private OSTreeSet storeParts(String name) {
    db = createDatabase(name);
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Item acme = new Item("acme", 1), bolt = new Item("bolt", 2);
    OSTreeSet set = new OSTreeSet(db);
    set.addIndex(Part.class, "weight", true, true);
    set.addIndex(Part.class, "name", true, false);
    for (int i = 0; i < NAMES.length; i++)
      set.add(new Part(NAMES[i], 10 * (i % 3) + 10, i % 2 == 0 ? acme : bolt));
    db.createRoot("parts", set);
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);
    // This transaction is left open, and the tests run their queries inside it.
    Transaction.begin(ObjectStore.UPDATE);
    return (OSTreeSet) db.getRoot("parts");
  }

  private static String names(Iterator it) {
    TreeSet s = new TreeSet();
    while (it.hasNext())
      s.add(it.next().toString());
    return s.toString();
  }

  private static String names(Collection c) {
    return names(c.iterator());
  }

  /**
   * Runs each query on the stored set, then on a plain copy of it (where a query bound to
   * indexes is optimized again), then through an iterator, expecting the same names.
   */
  private static void check(OSTreeSet parts, String[][] cases) {
    Collection plain = new ArrayList(parts);
    for (int i = 0; i < cases.length; i++) {
      Query q = new Query(Part.class, cases[i][0]);
      assertEquals(cases[i][0], cases[i][1], names(q.select(parts)));
      assertEquals(cases[i][0], cases[i][1], names(q.select(plain)));
      assertEquals(cases[i][0], cases[i][1], names(q.iterator(parts)));
    }
  }

  /**
   * For example, "weight > 15 && !(name == \"bell\")" keeps the 20s and 30s (bell, belt, dial,
   * Bolt) and drops bell. "weight * 2 >= 60" keeps only the 30s, belt and Bolt.
   */
  private static final String[][] CASES = {
    { "weight > 15 && !(name == \"bell\")", "[Bolt, belt, dial]" },
    { "weight == 10 || maker.name == \"bolt\"", "[Bolt, axle, bell, cog]" },
    { "name ~~ \"b*\"", "[bell, belt]" },
    { "name ~~ \"&ib*\" && weight > 10", "[Bolt, bell, belt]" },
    { "name + weight == \"cog10\"", "[cog]" },
    { "weight * 2 >= 60", "[Bolt, belt]" },
    { "weight > 15 && maker.name == \"acme\" && maker.number > 0", "[belt, dial]" },
    // on a tie of bounds the exclusive one wins
    { "weight <= 10 && weight < 10", "[]" },
    { "name <= \"cog\" && name < \"cog\"", "[Bolt, axle, bell, belt]" },
    { "name < \"cog\" && name ~~ \"cog*\"", "[]" },
    { "weight != 10 && weight <= 10", "[]" },
    // the empty query matches every element
    { "", "[Bolt, axle, bell, belt, cog, dial]" },
  };

  @Test
  public void queriesUseIndexes() {
    OSTreeSet parts = storeParts("indexed");
    check(parts, CASES);
    Query q = new Query(Part.class, "weight == 20 && name != \"cog\"");
    IndexDescriptorSet desirable = q.getDesirableIndexes();
    // Both fields used in the query are reported as desirable indexes.
    assertEquals(2, desirable.size());
    assertTrue(desirable.contains(new IndexDescriptor(Part.class, "weight", false, false)));
    assertTrue(desirable.contains(new IndexDescriptor(Part.class, "name", false, false)));
    IndexDescriptorSet held = parts.getIndexes();
    // retainAll with an empty set returns true, which shows the returned descriptor set had
    // entries before it ended empty.
    assertTrue(held.retainAll(new HashSet()) && held.isEmpty());
    // Weight 20 gives bell and dial, and neither is named cog.
    assertEquals("[bell, dial]", names(q.select(parts)));
    assertFalse(q.getRequiredIndexes().isEmpty());
    q.optimize(parts.getIndexes());
    // pick returns one matching element, here bell.
    assertEquals("bell", q.pick(parts).toString());
    try {
      // After optimize ties the query to the set's indexes, a HashSet copy without them is refused
      // with QueryIndexMismatchException.
      q.select(new HashSet(parts));
      fail();
    } catch (QueryIndexMismatchException e) {}
    // a null key first in the index does not hide the keys after it from a pattern
    OSTreeSet items = new OSTreeSet(db);
    items.addIndex(Item.class, "name", true, true);
    items.add(new Item(null, 1));
    items.add(new Item("bell", 2));
    assertEquals("[bell]", names(new Query(Item.class, "name ~~ \"?e*\"").select(items)));
    // one key, which bounds or a pattern may still rule out
    String[] none = { "weight == 99", "weight > 10 && weight < 10", "name == \"bell\" && name ~~ \"*x\"" };
    // Each of these queries matches nothing, so pick throws NoSuchElementException.
    for (int i = 0; i < none.length; i++) {
      try {
        new Query(Part.class, none[i]).pick(parts);
        fail(none[i]);
      } catch (NoSuchElementException e) {}
    }
    // a case-insensitive substring scan of the name index over a non-ASCII key
    parts.add(new Part("\u00c4rger", 40, null));
    // The lowercase ä in the pattern matches the capital Ä in the stored name under &i.
    assertEquals("[\u00c4rger]", names(new Query(Part.class, "name ~~ \"&i*\u00e4rg*\"").select(parts)));
  }

  @Test
  public void nanIsNeitherLessNorGreater() {
    Item nan = new Item("nan", 0), half = new Item("half", 0);
    nan.ratio = Double.NaN;
    half.ratio = 0.5;
    Collection items = java.util.Arrays.asList(new Item[] { nan, half });
    // Every comparison with NaN is false, so the nan item fails all four tests, while half passes
    // ratio < 1.0.
    assertEquals("[half]", names(new Query(Item.class,
        "ratio < 1.0 || ratio <= 1.0 || ratio > 1.0 || ratio >= 1.0").select(items)));
  }

  @Test
  public void freeVariablesAreBoundForEachRun() {
    OSTreeSet parts = storeParts("free");
    FreeVariables vars = new FreeVariables();
    // The declared types let the query be checked when parsed. The bindings then supply values
    // that can change between runs.
    vars.put("min", int.class);
    vars.put("prefix", String.class);
    Query q = new Query(Part.class, "weight >= min && name ~~ prefix", vars);
    FreeVariableBindings b = new FreeVariableBindings();
    b.put("min", new Integer(20));
    b.put("prefix", "b*");
    assertEquals("[bell, belt]", names(q.select(parts, b)));
    b.put("min", new Integer(30));
    assertEquals("belt", q.pick(parts, b).toString());
    // A String bound where int was declared makes evaluation throw a QueryException whose message
    // names min. Removing the binding makes iterator fail as well.
    b.put("min", "thirty");
    try {
      q.select(parts, b);
      fail();
    } catch (QueryException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("min") >= 0);
    }
    b.remove("min");
    try {
      q.iterator(parts, b);
      fail();
    } catch (QueryException e) {}
  }

  @Test
  public void malformedQueriesNameTheColumn() {
    try {
      // The message ends with nine dots and a caret, pointing at column 9, which is the '&' where
      // an operand was expected after ">".
      new Query(Part.class, "weight > && name == \"a\"");
      fail();
    } catch (QueryParseException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith("\n.........^"));
    }
    try {
      // colour is not a field of Part, and comparing the String name with a number is refused when
      // the query is parsed.
      new Query(Part.class, "colour == 1");
      fail();
    } catch (QueryParseException e) {}
    try {
      new Query(Part.class, "name > 3");
      fail();
    } catch (QueryParseException e) {}
  }

  @Test
  public void showFiltersThroughAQuery() {
    storeParts("show");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Only parts of weight 30 pass the filter, so belt and Bolt are shown and bell and cog are
    // not.
    db.show(new PrintStream(out, true), true, true, new Query(Part.class, "weight == 30"));
    String s = out.toString();
    assertTrue(s, s.indexOf("IndexTest$Part") >= 0);
    assertTrue(s, s.indexOf("0: belt") >= 0 && s.indexOf("0: Bolt") >= 0);
    assertTrue(s, s.indexOf("0: bell") < 0 && s.indexOf("0: cog") < 0);
  }
}
