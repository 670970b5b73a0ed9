/*
 * Writes three linked Person objects as one array root in an update transaction, then reads the
 * root back in a read-only transaction and prints each person. Person copies its fields to and
 * from a GenericObject by field number, and those numbers follow the order of the Field array in
 * PersonClassInfo, so the two must change together. main initializes the object store before any
 * database call and shuts it down in a finally block.
 */
import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.Field;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;
import com.zenvenix.Transaction;

/**
 * Stores a few people under a root of a new database, and reads them back.
 *
 *   java -cp target/classes:target/example Example people.odb
 */
public class Example
{
  /**
   * A persistence-capable class written by hand: its fields go to and from the
   * database through a GenericObject, numbered as PersonClassInfo lists them.
   */
  public static class Person extends Persistent
  {
    private String name;
    private int age;
    private Person friend;

    /**
     * Registered while Person is initialized; every field access below passes this same
     * description.
     */
    static ClassInfo CI = ClassInfo.register(new PersonClassInfo());

    public Person(String name, int age, Person friend)
    {
      this.name = name;
      this.age = age;
      this.friend = friend;
    }

    Person() {}

    public String toString()
    {
      // An instance built by create holds nothing until initializeContents fills it, so the fetch
      // comes before the field reads.
      ObjectStore.fetch(this);
      return name + " (" + age + ")" + (friend == null ? "" : ", friend of " + friend.name);
    }

    public void initializeContents(GenericObject go)
    {
      // Numbers 1, 2 and 3 are the positions of name, age and friend in PersonClassInfo's array.
      name = go.getStringField(1, CI);
      age = go.getIntField(2, CI);
      friend = (Person) go.getClassField(3, CI);
    }

    public void flushContents(GenericObject go)
    {
      go.setStringField(1, name, CI);
      go.setIntField(2, age, CI);
      go.setClassField(3, friend, CI);
    }

    public void clearContents()
    {
      name = null;
      friend = null;
    }
  }

  static class PersonClassInfo extends ClassInfo
  {
    /**
     * Array order sets the field numbers; Example$Person is the binary name that
     * Person.class.getName() returns for the nested class.
     */
    private static final Field[] fields = {
      Field.createString("name"),
      Field.createInt("age"),
      Field.createClass("friend", "Example$Person")
    };

    public IPersistent create() { return new Person(); }
    public Class getClassDescriptor() { return Person.class; }
    public Field[] getFields() { return fields; }
  }

  public static void main(String[] args)
  {
    ObjectStore.initialize(null, null);
    try {
      Database db = Database.create(args[0], Database.allRead | Database.allWrite);

      Transaction tr = Transaction.begin(ObjectStore.UPDATE);
      Person ann = new Person("Ann", 34, null);
      Person bob = new Person("Bob", 29, ann);
      // Cy's friend is Bob and Bob's is Ann.
      db.createRoot("people", new Person[] { ann, bob, new Person("Cy", 41, bob) });
      tr.commit();

      tr = Transaction.begin(ObjectStore.READONLY);
      Person[] people = (Person[]) db.getRoot("people");
      ObjectStore.fetch(people);
      for (int i = 0; i < people.length; i++)
        System.out.println(people[i]);
      tr.commit();
      db.close();
    } finally {
      ObjectStore.shutdown(true);
    }
  }
}
