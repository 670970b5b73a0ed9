/*
 * Checks classes described to the store at run time through ClassInfo.getDynamic. Point copies its
 * fields by hand through GenericObject field numbers; Shape and its subclass Square extend
 * DynamicPersistent; Holder embeds a Point in its own contents. One test stores a graph of these
 * objects, reopens read-only and compares each object's toString. The other renames and then
 * deletes the Point class and checks that roots of other classes still read correctly.
 */
package com.zenvenix;

import static org.junit.Assert.*;

import com.zenvenix.util.DynamicPersistent;

import org.junit.Test;

public class DynamicClassTest extends SessionFixture {

  /** Described by reflection; contents written by hand. */
  public static class Point extends Persistent {
    public int x;
    /**
     * Being transient, scratch is not stored; the test expects it to read back as 0.
     */
    public transient int scratch;
    public String label;

    /**
     * Registered when the class loads. In the calls below, x is field 1 and label is field 2, and
     * the transient scratch between them takes no number.
     */
    static ClassInfo CI = ClassInfo.register(ClassInfo.getDynamic(Point.class.getName()));

    /**
     * Leaves the fields at their defaults; Holder passes null here to get a blank Point for
     * getEmbeddedClassField to fill.
     */
    public Point(ClassInfo ci) {}

    Point(int x, String label) {
      this.x = x;
      this.label = label;
    }

    public String toString() {
      // Fetches before reading any field, so toString can be called on any stored Point inside a
      // transaction.
      ObjectStore.fetch(this);
      return label + x;
    }

    public void initializeContents(GenericObject go) {
      x = go.getIntField(1, CI);
      label = go.getStringField(2, CI);
    }

    public void flushContents(GenericObject go) {
      go.setIntField(1, x, CI);
      go.setStringField(2, label, CI);
    }

    /**
     * Drops the reference held in label; the int x is left as it is.
     */
    public void clearContents() {
      label = null;
    }
  }

  /** Contents moved by reflection. */
  public static class Shape extends DynamicPersistent {
    public String name;
    public long sides;
    public boolean closed;
    public double[] lengths;
    public Point corner;
    public Shape outer;

    static ClassInfo CI = ClassInfo.register(ClassInfo.getDynamic(Shape.class.getName()));

    public Shape() {}

    public Shape(ClassInfo ci) {}

    public String toString() {
      ObjectStore.fetch(this);
      ObjectStore.fetch(lengths);
      // For sq this gives name "sq", sides 4, closed true, length 4, first length 1.5, and corner
      // "p3", with no outer part; Square then adds "/7".
      return name + sides + closed + lengths.length + lengths[0] + corner + (outer == null ? "" : "<" + outer.name);
    }
  }

  /** A subclass: its own field comes after those of Shape. */
  public static class Square extends Shape {
    public int size;

    static ClassInfo CI = ClassInfo.register(ClassInfo.getDynamic(Square.class.getName()));

    public Square() {}

    public Square(ClassInfo ci) {}

    public String toString() {
      return super.toString() + "/" + size;
    }
  }

  /** Holds a Point inside its own contents. */
  public static class Holder extends Persistent {
    public int n;
    public Point part;

    /**
     * The field list is given explicitly: part is made embedded, and Holder reads and writes it
     * with the embedded field calls.
     */
    static ClassInfo CI = ClassInfo.register(ClassInfo.getDynamic(Holder.class.getName(), new Field[] {
      Field.createInt("n"), Field.createClass("part", Point.class.getName()).makeEmbedded() }));

    public Holder(ClassInfo ci) {}

    public void initializeContents(GenericObject go) {
      n = go.getIntField(1, CI);
      part = (Point) go.getEmbeddedClassField(2, CI, new Point(null));
    }

    public void flushContents(GenericObject go) {
      go.setIntField(1, n, CI);
      go.setEmbeddedClassField(2, part, CI);
    }

    public void clearContents() {
      part = null;
    }
  }

  private static Shape shape(Shape s, String name, int sides, Point corner, Shape outer) {
    s.name = name;
    s.sides = sides;
    // A shape counts as closed only with more than two sides, so "line" with 2 sides is not.
    s.closed = sides > 2;
    s.lengths = new double[sides];
    java.util.Arrays.fill(s.lengths, 1.5);
    s.corner = corner;
    s.outer = outer;
    return s;
  }

  @Test
  public void dynamicClassesAreStoredAndReadBack() {
    Database db = createDatabase("dyn");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    Point p = new Point(3, "p");
    p.scratch = 99;
    // sq is the first array element and also the outer shape of the other two; p is the corner
    // shared by sq and line.
    Square sq = (Square) shape(new Square(), "sq", 4, p, null);
    sq.size = 7;
    db.createRoot("shapes", new Shape[] { sq, shape(new Shape(), "tri", 3, new Point(-1, "q"), sq),
                                          shape(new Shape(), "line", 2, p, sq) });
    Holder h = new Holder(null);
    h.n = 5;
    h.part = new Point(4, "e");
    db.createRoot("h", h);
    tr.commit();

    db = reopen(db, ObjectStore.OPEN_READONLY);
    tr = Transaction.begin(ObjectStore.READONLY);
    Shape[] shapes = (Shape[]) db.getRoot("shapes");
    ObjectStore.fetch(shapes);
    assertEquals("sq4true41.5p3/7", shapes[0].toString());
    assertEquals("tri3true31.5q-1<sq", shapes[1].toString());
    assertEquals("line2false21.5p3<sq", shapes[2].toString());
    // A Point stored once is read back as one object, so both shapes hold the same corner.
    assertSame(shapes[0].corner, shapes[2].corner);
    assertEquals(0, shapes[0].corner.scratch);
    h = (Holder) db.getRoot("h");
    ObjectStore.fetch(h);
    assertEquals("5 e4", h.n + " " + h.part);
    tr.commit();
  }

  @Test
  public void renamedOrDeletedClassLeavesOtherClassesReadable() {
    Database db = createDatabase("evolve");
    Transaction tr = Transaction.begin(ObjectStore.UPDATE);
    db.createRoot("p", new Point(3, "p"));
    db.createRoot("a", new Item("a", 5));
    tr.commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);
    tr = Transaction.begin(ObjectStore.UPDATE);
    // The rename is aborted, so after an empty committed transaction and a reopen, the Point root
    // still reads as "p3".
    ObjectStore._renameClass(Point.class.getName(), "gone.Point");
    tr.abort();
    Transaction.begin(ObjectStore.UPDATE).commit();
    db = reopen(db, ObjectStore.OPEN_UPDATE);
    tr = Transaction.begin(ObjectStore.UPDATE);
    assertEquals("p3", db.getRoot("p").toString());
    db.destroyRoot("p");
    // The class is deleted only after its single instance, root p, is destroyed; root a, of class
    // Item, must still read 5.
    ObjectStore._deleteClass(Point.class.getName());
    tr.commit();
    tr = Transaction.begin(ObjectStore.READONLY);
    assertEquals(5, ((Item) db.getRoot("a")).getNumber());
    tr.commit();
  }
}
