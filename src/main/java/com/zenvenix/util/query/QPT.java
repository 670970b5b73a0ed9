package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ConstFieldRef;
import com.zenvenix.filter.classfile.ConstMethodRef;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnInterfaceInvoke;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.InsnUtils;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.IndexDescriptor;
import com.zenvenix.util.IndexDescriptorSet;
import com.zenvenix.util.IndexException;
import com.zenvenix.util.query.parser.Parser;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/** Query Parse Tree
 *
 */

public class QPT implements VMConstants {

  public Class elementType;
  String queryExpression;
  Expr root;
  public FreeVariables freeVariables;
  IndexDescriptorSet availableIndexes;
  IndexDescriptorSet requiredIndexes = new IndexDescriptorSet();
  IndexDescriptorSet desirableIndexes;// global set of the desirable indexes;
				      // cumulates the indexKey found
				      // while traversing the expr tree.
  public final static int QUERY_TREE = 1;
  public final static int INDEX_TREE = 2;
  public final static int EXPR_TREE = 3;
  int rootType;
  public static boolean allowInvariantQueryExpressions = false;

  public final static byte LT = 1;
  public final static byte GT = 2;
  public final static byte LE = 3;
  public final static byte GE = 4;
  public final static byte EQ = 5;
  public final static byte NE = 6;
  public final static byte AND = 7;
  public final static byte OR = 8;
  public final static byte BITWISE_COMPLEMENT = 9;
  public final static byte LOGICAL_COMPLEMENT = 10;
  public final static byte UNARY_MINUS = 11;
  public final static byte MUL = 12;
  public final static byte DIV = 13;
  public final static byte REM = 14;
  public final static byte ADD = 15;
  public final static byte SUB = 16;
  public final static byte LEFT_SHIFT = 17;
  public final static byte RIGHT_SHIFT = 18;
  public final static byte RIGHT_UNSIGNED_SHIFT = 19;
  public final static byte XOR = 20;
  public final static byte MIN = 21;
  public final static byte MAX = 22;
  public final static byte MATCH_PATTERN = 23;
  public final static int UNKNOWN_POS = -1;

  public QPT(Class elementType, String queryExpression,
  FreeVariables freeVariables, int rootType) {

    this.elementType = elementType;
    this.queryExpression = queryExpression;
    this.freeVariables = freeVariables == null ? new FreeVariables()
                                               : freeVariables;
    this.rootType = rootType;

    if (elementType.isPrimitive()) {
      throw new IllegalArgumentException("Illegal primitive element type:" +
                                          elementType);
    }

    Expr root;
    // An empty query matches every element, so it becomes the literal true.
    if (queryExpression.equals("")) {
      root = new Literal(UNKNOWN_POS, new Boolean(true));
      //No need to fold;  it is an atomic literal.

    } else {
      PrintWriter w = null;
      // The parse runs before the debug writer is set up, so debug output only covers the trees
      // built after parsing.
      Expr parseRoot = (new Parser(queryExpression)).parse(this);
      if (Query.debugLevel() >= 5) {
        w = new PrintWriter(System.err);
      }
      if (Query.debugLevel() >= 7) {
	System.err.println("\nQuery debugging -- raw parse tree:");
        parseRoot.print(w, 1);
        w.flush();
      }
      // Constants are folded before the negation pass, so literal-only subtrees have already
      // become single Literals when notOpt runs.
      root = parseRoot.getFoldedExpr();
      if (Query.debugLevel() >= 5) {
	System.err.println(
	       "\nQuery debugging -- parse tree with optimized constants:");
        root.print(w, 1);
        w.flush();
      }
    }

    //Normalize the negations in a boolean tree.
    if (root.getResultType() == boolean.class) {
      root = root.notOpt(false);
    }
    this.root = root;
    // The tree is checked only after folding and normalization, so the invariant check sees the
    // final shape.
    if (rootType == QUERY_TREE) {
      verifyQueryTree();
    } else if (rootType == INDEX_TREE) {
      verifyIndexTree();
    } else if (rootType == EXPR_TREE) {
      //Nothing to verify.
    } else {
      throw new IllegalArgumentException("Invalid tree type: " + rootType);
    }
  }

  private void verifyQueryTree() {

    if (root.getResultType() != boolean.class) {
      error("The query expression " + quote(queryExpression) +
            " must yield a boolean result, not one of type " +
             root.getResultType());
    }

    // An invariant query gives the same answer for every element, so, other than the empty query,
    // it is rejected unless this static switch allows it.
    if (root.isInvariant() && !allowInvariantQueryExpressions &&
        !queryExpression.equals("")) {
      error("The query expression " + quote(queryExpression) +
            " is an invariant, that is, its value is independent of the" +
	    " elements of the collection. "
           );
    }
  }

  private void verifyMethodInIndexTree(MethodSelect method) {

    // Index paths must be reproducible from the path string alone, so method arguments are limited
    // to String and primitive literals.
    for (int i=0; i <method.actualArguments.length; i++) {
      if (method.actualArguments[i] instanceof Literal) {
        Literal literal = (Literal)method.actualArguments[i];
	if (!(literal.value instanceof String ) &&
	    !literal.getResultType().isPrimitive()) {
          error("Literals of type: " + literal.getResultType() +
                " are not permitted as arguments to a method in " +
                "an index expression.");
        }
      } else {
        error("Invalid index expression: " + quote(queryExpression) +
              " Arguments to a method used in an index must be literals");
      }
    }
  }

  private void verifyIndexTree() {

    if (queryExpression.equals("")) {
      error("An empty string is an invalid index expression");
    }

    //Every index expression starts with non-static field or method;
    Expr node = root;
    while (node instanceof MemberSelect) {
      MemberSelect ms = (MemberSelect)node;
      if (ms instanceof MethodSelect) {
        verifyMethodInIndexTree((MethodSelect)ms);
      }
      node = ms.op;
    }

    // The walk must pass at least one member and end at ThisRef; a bare "this", a static member,
    // or a free variable at the root is rejected.
    if (node == root || !(node instanceof ThisRef)) {
      error("Invalid index expression: " + quote(queryExpression) +
            " does not start with a non-static field or method.");

    }
  }

  /**
   * Each call resets the available, required and desirable sets, so results from an earlier
   * optimize do not carry over.
   */
  public QueryEvalNode optimize(IndexDescriptorSet indexPaths) {
    this.desirableIndexes = new IndexDescriptorSet();
    if (indexPaths != null) {
      this.availableIndexes = indexPaths;
    } else {
      this.availableIndexes = new IndexDescriptorSet();
    }
    requiredIndexes.clear();
    // collOpt fills requiredIndexes and desirableIndexes through MemberSelect.getIndex while it
    // builds the evaluation tree.
    return root.collOpt();
  }

  IndexDescriptorSet getRequiredIndexes() {
    return requiredIndexes;
  }

  IndexDescriptorSet getDesirableIndexes() {
    // With no prior optimize, a run with no available indexes is done just to collect the
    // desirable index paths.
    if(desirableIndexes == null){
	optimize(null);
    }
    return desirableIndexes;
  }

  public Expr getRoot() {
    return root;
  }

  public String toString() {
    return getClass().getName() + "@" + Integer.toString(hashCode(), 16) +
           ": elementType=" + elementType +
           ", queryExpression=" + queryExpression +
           ", root=" + root +
           ", freeVariables=" + freeVariables +
           ", indexPaths=" + availableIndexes;
  }

  //Print this tree to stream s.
  public void print(PrintWriter s) {
    if (root != null) {
      root.print(s, 0);
    } else {
      s.println("null");
    }
  }

  //Fold out Literal values in this tree.
  public void foldExpressions() {
    root = getRoot().getFoldedExpr();
  }

  /**
   * The first descriptor whose element class is a supertype of elementType and whose path string
   * matches wins. When ordered is true, an unordered index is skipped.
   */
  IndexDescriptor findIndex(Class elementType, String path, boolean ordered) {
    Iterator i = availableIndexes.iterator();
    IndexDescriptor id;
    while (i.hasNext()) {
      id = (IndexDescriptor)i.next();
      if (id.elementClass().isAssignableFrom(elementType) &&
          id.pathString().equals(path) &&
          (!ordered || id.ordered())) {
        return id;
      }
    }
    return null;
  }

  //Return s with double quotes around it.
  public static String quote(Object s) {
    return "\"" + s + "\"";
  }

  //Throw an exception about the error in parsing this query expression.  The
  //error is indicated to have occurred at character position pos (a character
  //index in the query expression string).  msg is the error
  //message and should not contain a position.  Use for throwing errors
  //associated with a _single_ character/token position.  For errors
  //associated with a range of character positions use error(int[], String).
  public void error(int pos, String msg) {
    error(msg + '\n' + highlightedQueryExpression(pos));
  }

  //Throw an exception about one or more errors in parsing this query
  //expression.  The error is indicated to have occurred in the set of
  //characters positions posVec (character indexes in the query expression
  //string).  msg is the error message and should not contain a position.
  public void error(int[] posVec, String msg) {
    error(msg + '\n' + highlightedQueryExpression(posVec));
  }

  //Throw an exception about the error in parsing this query expression.
  //This position of the error is unknown or non-existent, so the msg
  //should contain position information if meaningful to the user of this
  //class.
  public void error(String msg) {
    // Errors in an index tree surface as IndexException and all others as QueryParseException.
    // Both error overloads end up here and always throw.
    if (rootType == INDEX_TREE) {
      throw new IndexException(msg);
    }
    throw new QueryParseException(msg);
  }

  //Return true if type is an integral type (byte, char, short, int, long).
  public boolean isIntegralType(Class type) {
    return type == byte.class  ||
           type == char.class  ||
           type == short.class ||
           type == int.class   ||
           type == long.class;
  }

  //Return true if type is a floating point type (float, double).
  public boolean isFloatingPointType(Class type){
    return type == float.class || type == double.class;
  }

  //Return true if type is numeric (integral or floating point).
  public boolean isNumericType(Class type){
    return isIntegralType(type) || isFloatingPointType(type);
  }

  //Throws an exception for a feature that is not supported in query
  //expressions.
  public void notSupported(String msg) {
    throw new QueryParseException("Not supported: " + msg);
  }

  //Throws an exception for a Java operator that is not supported in query
  //expressions.
  public void operatorNotSupported(int pos, String typeStr, String token){
    throw new QueryParseException(
      "The " + typeStr + " operator (" + token + ") is not supported" +
      " in query expressions." +
      '\n' + highlightedQueryExpression(pos));
  }

  //Marks places in code that are not finished.
  public void TBD(String msg) {
    throw new RuntimeException("TBD: " + msg);
  }

  //Returns this query pattern with a highlighted character position using
  //pos as a character index.  The highlighted character is flagged with
  //pos-1 dots before the caret.
  public String highlightedQueryExpression(int pos) {
    // The marker line holds pos-1 dots and then a caret, so a pos of 1 puts the caret under the
    // first character.
    StringBuffer sb = new StringBuffer(queryExpression.length() + pos + 2);
    sb.append(queryExpression);

    if (pos != UNKNOWN_POS) {
      sb.append('\n');
      for (int i = 0; i < pos-1; i++) {
        sb.append('.');
      }
      sb.append('^');
    }
    return sb.toString();
  }


  //Returns this query pattern with highlighted character positions using
  //posVec as a vector of character indexes.
  public String highlightedQueryExpression(int[] posVec) {
    // Takes its size from the last position, so posVec is expected to be non-empty and in
    // ascending order.
    StringBuffer sb = new StringBuffer(posVec[posVec.length-1] + 2);

    for (int i = 0; i < posVec.length; i++) {
      if (posVec[i] != UNKNOWN_POS) {
        // Dots are added only up to the next position. A position at or before the current length
        // gets a caret right after the previous one instead of being placed out of order.
        for (int curSize = sb.length(); curSize < posVec[i]-1; curSize++) {
          sb.append('.');
        }
        sb.append('^');
      }
    }

    // When every position is UNKNOWN_POS, no marker line is added.
    return sb.length() != 0 ? queryExpression + "\n" + sb.toString() :
                              queryExpression;
  }

  //Return the Class object of the class whose name is name.  A qualified
  //name is looked up as is.  An unqualified name is looked up first in the
  //package of the element type and then in java.lang.  Return null if
  //the class could not be found.
  Class classForNameDefaultingPackage(String name) {

    // A dotted name is taken as fully qualified. A simple name is tried in the element type's
    // package, then in java.lang. For element type a.b.C, the name "D" is tried as a.b.D and then
    // java.lang.D.
    if (name.indexOf('.') != -1) {
      try {
        return Utilities.findClass(name);
      } catch (ClassNotFoundException e) {
        return null;
      }
    }

    try {
      String eName = elementType.getName();
      int i = eName.lastIndexOf('.');
      String modPkg = i == -1 ? "" : eName.substring(0, i+1);
      return Utilities.findClass(modPkg + name);

    } catch (ClassNotFoundException e) {
      try {
        return Utilities.findClass(("java.lang." + name));
      } catch (ClassNotFoundException e2) {
      }
    }
    return null;
  }

  //Return true if a value of type actual can be cast to type target.  A
  //null actual stands for the type of the null literal.
  //  - primitives cast to primitives, except boolean to non-boolean and
  //    back, and void;
  //  - null casts to any class or interface;
  //  - a class casts to a super or sub class;
  //  - a class and an interface cast to each other unless the class is
  //    final and does not implement the interface;
  //  - an interface casts to an interface.
  boolean canCast(Class actual, Class target) {
    boolean isPrimitive1 = (actual == null) ? true : actual.isPrimitive();
    boolean isPrimitive2 = (target == null) ? true : target.isPrimitive();
    boolean isInterface1 = (actual == null) ? false : actual.isInterface();
    boolean isInterface2 = (target == null) ? false : target.isInterface();
    boolean isArray1 = (actual == null) ? false : actual.isArray();
    boolean isArray2 = (target == null) ? false : target.isArray();
    boolean isClass1 = !isPrimitive1 &&
                       !isInterface1 &&
                       !isArray1;
    boolean isClass2 = !isPrimitive2 &&
                       !isInterface2 &&
                       !isArray2;

    boolean result = false;

    // Only primitive-to-primitive conversions reach here; boolean converts only to boolean, and
    // void never converts.
    if (isPrimitive1 && actual != null && isPrimitive2 &&
        (actual == boolean.class) == (target == boolean.class) &&
        actual != void.class) {

      result = true;
    } else if (actual == null && (isClass2 || isInterface2)) {
      result = true;
    } else if (isClass1) {
      if (isClass2 && (target.isAssignableFrom(actual) ||
	               actual.isAssignableFrom(target))) {

	result = true;

      } else if (isInterface2) {

	// A non-final class might have a subclass that implements the interface, so the cast is
	// allowed.
	if ((actual.getModifiers() & Modifier.FINAL) == 0) {

	  result = true;

	} else {
	  result = oneImplementsTheOther(actual, target);
	}
      }
    } else if (isInterface1) {

      if (isClass2) {

	if ((target.getModifiers() & Modifier.FINAL) == 0) {
	  result = true;
	} else {

	  //A final class C can be cast to an interface I if C implements I.
	  result = oneImplementsTheOther(target, actual);
	}

      } else if (isInterface2) {
	result = true;
      }
    }

    return result;
  }

  /**
   * Only the interfaces c declares directly are checked, not those inherited from superclasses or
   * superinterfaces.
   */
  private boolean oneImplementsTheOther(Class c, Class i) {
    boolean found = false;
    Class[] interfaces = c.getInterfaces();
    for (int j = 0; j < interfaces.length && !found; j++) {
      if (interfaces[j].equals(i)) {
        found = true;
      }
    }
    return found;
  }

  //Summary of the Abstract Syntax Tree Nodes
  //-----------------------------------------
  // Expr
  //   Literal             Constant expression
  //   ThisRef             The 'this' keyword
  //   FreeVariableRef     A constant from the set of free variables
  //   InstanceOf
  //   UnaryExpr
  //     Cast
  //     Unary
  //     MemberSelect
  //       FieldSelect
  //       MethodSelect
  //   BinaryExpr
  //     Relational
  //     Equality
  //     Bitwise
  //     Shift
  //     Arithmetic
  //   NaryExpr
  //     ConditionalAndOr

  abstract public class Expr extends PrintableNode {

    public int pos = UNKNOWN_POS;            //Position in the query string.

    abstract boolean isInvariant();          //Value indep of set element?

    abstract public Class getResultType();   //Data type of the expression.



    //Returns the expr actually used to compute the value.  Constants are
    //folded out.
    abstract public Expr getFoldedExpr();

    //Returns a QueryEvalNode for this node.  Assumes that this expr has
    //boolean result type
    QueryEvalNode collOpt() {
      badCollOptCall();
      return null;
    }

    //Throw a FatalInternalException about a bad invocation of collOpt().
    void badCollOptCall() {
      throw new FatalInternalException("Query expression: " +
              quote(queryExpression) +
              " collOpt() invoked on a " +
              getClass().getName() + " node" +
              " with result type:" + getResultType());
    }

    //Returns an expr that is logically equivalent to !this if operand is
    //true, and to this otherwise.
    Expr notOpt(boolean operand) {
      badNotOptCall();
      return null;
    }

    //Throw a FatalInternalException about a bad invocation of notOpt().
    void badNotOptCall() {
      throw new FatalInternalException("Query expression: " +
              quote(queryExpression) +
              " notOpt() invoked on a " +
              getClass().getName() + " node" +
              " with result type:" + getResultType());
    }

    IndexDescriptor getIndex(boolean ordered) {
      return null;
    }

    //Return the class used when doing 'this' reference (etc) that
    //generates a MethodSelect or FieldSelect
    public Class getThisClass() {
      return null;
    }

    //Append the instructions used to compute this expression on to
    //match, and return.
    abstract Insn getInstructions(Insn match, ClassFile cf, boolean support64);

    //Return the enclosing QPT instance.
    public QPT qpt() {
      return QPT.this;
    }

    Expr(int pos) {
      this.pos = pos;
    }

    String identityToString() {
      return getClass().getName() + "@" + Integer.toString(hashCode(), 16);
    }

    //For debugging;
    public String toString() {
      return "isInvariant=" + isInvariant() +
             ", resultType=" + getResultType() +
             ", pos=" + pos;
    }

    //Appends the conditional branch opcode followed by code that pushes 1 or
    //0.  If onBranch is true, 1 is pushed when the branch is taken and 0
    //otherwise; if onBranch is false, the reverse.
    Insn branchToBoolean(Insn match, int opcode, boolean onBranch) {
      InsnTarget targetTrue = new InsnTarget();
      InsnTarget targetFalse = new InsnTarget();
      Insn insn = match.append(Insn.create(opcode, targetTrue))
                       .append(Insn.create(onBranch ? 3 : 4))   //iconst_0 : iconst_1
                       .append(Insn.create(167, targetFalse))   //goto
                       .append(targetTrue)
                       .append(Insn.create(onBranch ? 4 : 3))   //iconst_1 : iconst_0
                       .append(targetFalse);
      return insn;
    }
  }


  //--------------------------- UnaryExpr -----------------------------------
  //abstract class for unary ops

  abstract class UnaryExpr extends Expr {

    Expr op;                                 //The operand.

    UnaryExpr(int pos, Expr op) {
      super(pos);
      this.op = op;
    }

    //For debugging.
    public String toString() {
      return "op=" + (op == null ? "null" : op.identityToString()) + ", " +
              super.toString();
    }
  }



  //--------------------------- BinaryExpr ----------------------------------
  //abstract class for binary ops

  abstract class BinaryExpr extends Expr {

    final byte genericOp;    //The generic operator.

    Expr op1;                //The first operand.

    Expr op2;                //The second operand.

    Class operationType;     //The type at which the operation is being done.

    BinaryExpr(int pos, byte genericOp, Expr op1, Expr op2) {
      super(pos);
      this.genericOp = genericOp;
      this.op1 = op1;
      this.op2 = op2;
    }

    //Perform binary numeric promotions as described by the specification.
    Class doBinaryNumericPromotions() {
      Class type1 = op1.getResultType();
      Class type2 = op2.getResultType();

      // The wider type wins in the order double, float, long; otherwise both operands become int.
      // For example, short + long casts the short to long, and byte + char casts both to int.
      if (type1 == double.class) {
        return convert(double.class, op2);
      } else if (type2 == double.class) {
        return convert(double.class, op1);
      } else if (type1 == float.class) {
        return convert(float.class, op2);
      } else if (type2 == float.class) {
        return convert(float.class, op1);
      } else if (type1 == long.class) {
        return convert(long.class, op2);
      } else if (type2 == long.class) {
        return convert(long.class, op1);
      } else {
        convert(int.class, op1);
        return convert(int.class, op2);
      }
    }

    //If resultType != oper.getResultType() then insert a conversion to
    //resultType as an operand of this expr in place of oper.
    //Returns resultType.
    Class convert(Class resultType, Expr oper) {
      // convert replaces op1 or op2 by identity; if the two are the same object, only op1 is
      // replaced.
      if (oper.getResultType() == resultType) {
        return resultType;
      }
      Cast cast = new Cast(oper.pos, resultType, oper);
      if (oper == op1) {
        op1 = cast;
      } else {
        op2 = cast;
      }
      return resultType;
    }

    //true if both operands are invariant
    boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }

    //Return a string print image of this operator.
    abstract String operatorImage();

    //For debugging.
    public String toString() {
      return identityToString() +
             ": operator=" + operatorImage() +
             ", op1=" + op1.identityToString() +
             ", op2=" + op2.identityToString() +
             ", operationType=" + operationType + ", " +
             super.toString();
    }

    //For printing.
    String toPrintString() {
      return "{" + op1.toPrintString() + " " + operatorImage() + " " +
             op2.toPrintString() + "}";
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      String printString = indentedString(indent, toPrintString());

      if (printString.length() > 80) {
        out.println(indentedString(indent, "{"));
        op1.print(out, indent+1);
        out.println(indentedString(indent, operatorImage()));
        op2.print(out, indent+1);
        out.println(indentedString(indent, "}"));
      } else {
        out.println(printString);
      }
    }

    //Return true if the result types of this binary operator are
    //mismatched and thus an error; false otherwise.
    boolean typesMismatched(Class type1, Class type2) {
      // void never matches, and boolean matches only boolean. The null literal matches any
      // reference type. Two reference types match if either is assignable to the other.
      if (type1 == void.class || type2 == void.class) {
        return true;
      }
      if (type1 == type2) {
        return false;
      }
      if (type1 == boolean.class || type2 == boolean.class) {
        return true;
      }
      if (type1 == null) {
        return type2.isPrimitive();
      }
      if (type2 == null) {
        return type1.isPrimitive();
      }
      //If either is primitive, other one needs to be too.
      if (type1.isPrimitive()) {
        return !type2.isPrimitive();
      }
      if (type2.isPrimitive()) {
        return true;
      }
      //They are both non-primitive types, so ok iff one can be cast to the
      //other.
      if (type1.isAssignableFrom(type2) || type2.isAssignableFrom(type1)) {
        return false;
      }
      return true;
    }
  }




  //--------------------------- NaryExpr --------------------------------
  abstract class NaryExpr extends Expr {
    Expr[] ops;      //The operands.

    NaryExpr(int pos, Vector operands) {
      super(pos);
      ops = new Expr[operands.size()];
      for (int i = 0; i < ops.length; i++) {
        ops[i] = (Expr)operands.elementAt(i);
      }
    }

    //true if all operands are invariant
    boolean isInvariant() {
      for (int i = 0; i < ops.length; i++) {
        if (!ops[i].isInvariant()) {
          return false;
        }
      }
      return true;
    }

    abstract String operatorImage();

    public String toString() {
      StringBuffer opsStr = new StringBuffer(identityToString() +
                                             ": operator=" + operatorImage() +
                                             ", ops={" +
                                             ops[0].identityToString());
      for (int i = 1; i < ops.length; i++) {
        opsStr.append(", " + ops[i].identityToString());
      }
      return opsStr + "}, " + super.toString();
    }

    //For printing.
    String toPrintString() {
      String printStr = "{" + ops[0].toPrintString();
      for (int i = 1; i < ops.length; i++) {
        printStr += " " + operatorImage() + " " + ops[i].toPrintString();
      }
      return printStr + "}";
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      String printStr = indentedString(indent, toPrintString());
      if (printStr.length() > 80) {
        out.println(indentedString(indent, "{"));
        ops[0].print(out, indent+1);
        for (int i = 1; i < ops.length; i++) {
          out.println(indentedString(indent, operatorImage()));
          ops[i].print(out, indent+1);
        }
        out.println(indentedString(indent, "}"));
      } else {
        out.println(printStr);
      }
    }
  }



  //--------------------------- Literal --------------------------------
  //Represents a literal whose type is given by the static type of value.
  public class Literal extends Expr {
    Object value;            //int = Integer, byte = Byte, etc.

    public Literal(int pos, Object value) {
      super(pos);
      this.value = value;
    }

    //Returns the literal's value converted to a boolean.
    boolean booleanValue() {
      if (value instanceof Boolean) {
        return ((Boolean)value).booleanValue();
      }
      throw new FatalInternalException("Bad type: " + getResultType());
    }

    //Returns the literal's value converted to an integer.
    int intValue() {
      if (value instanceof Byte) {
        return ((Byte)value).byteValue();
      } else if (value instanceof Character) {
        return ((Character)value).charValue();
      } else if (value instanceof Short) {
        return ((Short)value).shortValue();
      } else if (value instanceof Integer) {
        return ((Integer)value).intValue();
      } else if (value instanceof Long) {
        return (int)((Long)value).longValue();
      } else if (value instanceof Float) {
        return (int)((Float)value).floatValue();
      } else if (value instanceof Double) {
        return (int)((Double)value).doubleValue();
      } else {
        throw new FatalInternalException("Bad type: " + getResultType());
      }
    }

    //Returns the literal's value converted to a long.
    long longValue() {
      if (value instanceof Long) {
        return ((Long)value).longValue();
      } else if (value instanceof Float) {
        return (long)((Float)value).floatValue();
      } else if (value instanceof Double) {
        return (long)((Double)value).doubleValue();
      }

      return (long)intValue();
    }

    //Returns the literal's value converted to a float.
    float floatValue() {
      if (value instanceof Long) {
        return (float)((Long)value).longValue();
      } else if (value instanceof Float) {
        return ((Float)value).floatValue();
      } else if (value instanceof Double) {
        return (float)((Double)value).doubleValue();
      }

      return (float)intValue();
    }

    //Returns the literal's value converted to a double.
    double doubleValue() {
      if (value instanceof Long) {
        return (double)((Long)value).longValue();
      } else if (value instanceof Float) {
        return (double)((Float)value).floatValue();
      } else if (value instanceof Double) {
        return ((Double)value).doubleValue();
      }

      return (double)intValue();
    }

    //Returns the literal's value converted to a String.
    String stringValue() {
      if (value instanceof String) {
        return (String)value;
      }
      if (value == null) {
        return null;
      }

      throw new FatalInternalException("Bad type: " + getResultType());
    }

    //Returns the literal's value converted string value to be used to build
    //indexStrings.
    String indexStringValue() {
      if (value instanceof String || getResultType().isPrimitive()) {
        if (value instanceof Character) {
	   return "'" + value.toString() + "'";
        }
        if (value instanceof String) {
          return "\"" + value.toString() + "\"";
        }
        return value.toString();
      } else {
        throw new FatalInternalException("Bad type: " + getResultType());
      }
    }

    final boolean isInvariant() {
      return true;
    }

    //Returns the literal's type.
    public Class getResultType() {
      if (value == null) {
        return null;
      }
      if (value instanceof String) {
        return String.class;
      } else if (value instanceof Class){
        return (Class)value;
      } else if (value instanceof Boolean) {
        return boolean.class;
      } else if (value instanceof Byte) {
        return byte.class;
      } else if (value instanceof Character) {
        return char.class;
      } else if (value instanceof Short) {
        return short.class;
      } else if (value instanceof Integer) {
        return int.class;
      } else if (value instanceof Long) {
        return long.class;
      } else if (value instanceof Float) {
        return float.class;
      } else if (value instanceof Double) {
        return double.class;
      }
      throw new FatalInternalException("Bad type: " + value);
    }

    public Expr getFoldedExpr() {
      return this;
    }

    //See comment in parent.  Only boolean literals are accepted:
    //   true  = matches all elements of the collection.
    //   false = matches none.
    public QueryEvalNode collOpt() {
      // A non-boolean literal ends in badCollOptCall, which always throws, so booleanValue below
      // is never reached for it.
      if (!(value instanceof Boolean)) {
        super.collOpt();
      }
      if (booleanValue()) {
          return new CollectionEvalNode();
      } else {
        // false becomes a filter that rejects every element instead of an empty node.
        return new FilterEvalNode(new CollectionEvalNode(),
                                  new Literal(pos, new Boolean(false))
            );
      }
    }

    Expr notOpt(boolean operand) {
      if (!(value instanceof Boolean)) {
        badNotOptCall();
      }
      return operand ? new Literal(pos, new Boolean(!booleanValue())) :
                       this;
    }

    //Generate the VM instructions to load constant value.
    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      if (value == null) {
        return match.append(Insn.create(1));   //aconst_null
      }
      ConstantPool cp = cf.pool();
      if (value instanceof String) {
        return match.append(Insn.create(18, cp.addString((String)value)));   //ldc
      } else if (value instanceof Class){
        return match.append(Insn.create(18,
          cp.addClass(Utilities.getClassVMName((Class)value))));
      } else {
        Class rt = getResultType();
        if (rt == float.class) {
          return match.append(InsnUtils.floatConstant(((Float)value).floatValue(),
                                                      cp));
        } else if (rt == double.class) {
          return match.append(InsnUtils.doubleConstant(((Double)value).doubleValue(),
                                                       cp));
        } else if (rt == long.class) {
          return match.append(InsnUtils.longConstant(((Long)value).longValue(),
                                                     cp));
        } else {
          // Narrow integral and boolean constants are loaded as ints; true becomes 1 and false
          // becomes 0.
          int vi = 0;
          if (rt == boolean.class) {
            vi = ((Boolean)value).booleanValue() ? 1 : 0;
          } else if (rt == byte.class) {
            vi = ((Byte)value).byteValue();
          } else if (rt == char.class) {
            vi = ((Character)value).charValue();
          } else if (rt == short.class) {
            vi = ((Short)value).shortValue();
          } else if (rt == int.class) {
            vi = ((Integer)value).intValue();
          } else {
            // error always throws, so vi is never used after this branch.
            error("Can't have a literal value of type " + rt);
          }
          return match.append(InsnUtils.integerConstant(vi, cp));
        }
      }
    }

    //Returns a decorated string to stringify value for printouts and the
    //toString() method.
    String decoratedValueString() {
      if (value == null) {
        return "null";
      }
      if (value instanceof String) {
        return quote(value.toString());
      }
      if (value instanceof Class){
        return "Class " + ((Class)value).getName();
      } else if (value instanceof Boolean) {
        return "boolean " + value.toString();
      } else if (value instanceof Byte) {
        return "byte " + value.toString();
      } else if (value instanceof Character) {
        return "'" + value.toString() + "'";
      } else if (value instanceof Short) {
        return "short " + value.toString();
      } else if (value instanceof Integer) {
        return value.toString();
      } else if (value instanceof Long) {
        return value.toString() + "L";
      } else if (value instanceof Float) {
        return value.toString() + "F";
      } else if (value instanceof Double) {
        return value.toString() + "D";
      }
      throw new FatalInternalException("Bad type: " + value);
    }

    //For debugging.
    public String toString() {
      return identityToString() +
             ": value=" + decoratedValueString() + ", " +
             super.toString();
    }

    //For printing.
    String toPrintString() {
      return "{" + decoratedValueString() + "}";
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      out.println(indentedString(indent, "") + toPrintString());
    }
  } //class Literal




  //------------------------------ ThisRef --------------------------------
  //The 'this' keyword in an expression.  The type of 'this' is the element
  //type of the collection.
  public class ThisRef extends VariableRef {

    public ThisRef(int pos) {
      super(pos);
    }

    public Expr getFoldedExpr() {
      return this;
    }

    final boolean isInvariant() {
      return false;
    }

    public Class getResultType() {
      return elementType;
    }

    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      // Local 1 holds the element being tested.
      return match.append(Insn.create(43));   //aload_1
    }

    //For debugging.
    public String toString() {
      return identityToString() + ": " +
             super.toString();
    }

    //For printing.
    public String toPrintString() {
      return "{this}";
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      out.println(indentedString(indent, toPrintString()));
    }

    //Image of this ThisRef for use as an index.
    public String getIndexString() {
       return "this";
    }
  }



  //------------------------------ SuperRef --------------------------------
  //Same as ThisRef but for the 'super' keyword in an expression.  The type
  //of 'super' is the super class of the element type of the collection.
  public class SuperRef extends VariableRef {

    public SuperRef(int pos) {
      super(pos);
    }


    public Expr getFoldedExpr() {
      return this;
    }

    final boolean isInvariant() {
      return false;
    }

    public Class getResultType() {
      return elementType.getSuperclass();
    }

    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      // super uses the same element reference as this; only the invoke instruction chosen in
      // MethodSelect differs.
      return match.append(Insn.create(43));   //aload_1
    }

    //For debugging.
    public String toString() {
      return identityToString() + ": " +
             super.toString();
    }

    //For printing.
    String toPrintString() {
      return "{super}";
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      out.println(indentedString(indent, toPrintString()));
    }

    //Image of this SuperRef for use as an index.
    public String getIndexString() {
       return "this";
    }
  }

  //-------------------------- DeclaringThisRef ------------------------------
  //Represents an expression using a Declaring.this construct.
  public class DeclaringThisRef extends VariableRef {

    Class declaringClass;

    public  DeclaringThisRef(int pos, Class declaringClass) {
      super(pos);
      this.declaringClass = declaringClass;
    }

    public Expr getFoldedExpr() {
      TBD("DeclaringThisRef.getFoldedExpr");
      return null;
    }

    final boolean isInvariant() {
      return false;
    }

    public Class getResultType() {
      return declaringClass;
    }

    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      TBD("DeclaringThisRef.getInstructions not supported");
      return null;
    }

    //For debugging.
    public String toString() {
      return identityToString() + ": " +
             "declaringClass=" + declaringClass + ", " +
             super.toString();
    }

    //For printing.
    public String toPrintString() {
      return "{" + declaringClass.getName() + ".this}";
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      out.println(indentedString(indent, toPrintString()));
    }

    public String getIndexString() {
      return null;
    }
  }



  public interface Lvalue {
    IndexDescriptor getIndex(boolean ordered);
    String getIndexString();
    void setIndexString(String indexString);
  }


  //Unresolved dotted name built during parsing; it is resolved to a field
  //access, a method invocation or a type.  Not part of the final tree.
  public class Name extends Expr {

    Lvalue root;                //The prefix of this name, if known.

    Vector members = new Vector(5);

    public Name(Lvalue root, String identifier) {
      super(root != null ? ((Expr)root).pos : UNKNOWN_POS);
      this.root = root;
      if (identifier != null) {
        members.addElement(identifier);
      }
    }

    public Name(int pos, String identifier) {
      super(pos);
      members.addElement(identifier);
    }

    public Name select(String identifier) {
      members.addElement(identifier);
      return this;
    }

    public Expr getFoldedExpr() {
      throw new FatalInternalException("Name.getFoldedExpr() was called");
    }

    //Return the shortest prefix of this Name that names a class.  Return
    //null if no class prefix was found.  If memberRequired, throw an
    //exception when no class is found or nothing follows it.  If a class was
    //found then the members array is modified to remove the members in the
    //class prefix.
    private Class extractMemberPrefixClass(boolean memberRequired) {
      String classStr = null;
      Class clazz = null;
      int i;

      // The last member is never tried as a class, so at least one member always follows a class
      // prefix found here.
      for (i = 0; i < members.size() - 1; i++) {
        classStr = (classStr == null) ? (String)members.elementAt(i) :
                                        classStr + "." +
                                           (String)members.elementAt(i);
        if ((clazz = classForNameDefaultingPackage(classStr)) != null) {
          break;
        }
      }
      if (memberRequired) {
        if (clazz == null) {
          error("the identifier " +
                quote(classStr == null ? members.elementAt(0) : classStr) +
                " could not be resolved to a public field, "  +
                "package or class name."
               );
        }
        // i reaches size-1 only when the loop ran to the end without a break, that is, when no
        // class was found.
        if (members.size() == i+1) {
          error("Expected a field identifier, not the class identifier: " +
                classStr
               );
        }
      }

      if (clazz != null) {
        //Remove class prefix from members array.
        for (; i >= 0; i--) {
          members.removeElementAt(i);
        }
        //members contains only the member part now.
      }
      return clazz;
    }

    //Resolve this name to a chain of FieldSelects rooted at a free variable,
    //at 'this' or at a static field of a class.
    public Expr resolveToField() {

      if (root == null) {
        String name = (String)members.firstElement();
        // A free variable takes precedence over a field of the element type with the same name.
        Class fClass = (Class)freeVariables.get(name);
        if (fClass == null) {
          try {
            //Check whether name is a public field of the element type.
            elementType.getField(name);
            root = new ThisRef(pos);
          } catch (NoSuchFieldException e) {
            Class mClass =  //Field must exist.
              extractMemberPrefixClass(true);
            // The first remaining member is a static field of the class found.
            root = new FieldSelect(pos, mClass,
                                   (String)members.firstElement());
            members.removeElementAt(0);
          }
        } else {
          root = new FreeVariableRef(pos, name, fClass);
          members.removeElementAt(0);
        }
      }

      Lvalue prefixRoot = root;
      //Build the rest of the expression;
      for (int i = 0; i < members.size(); i++) {
        prefixRoot = new FieldSelect(pos, prefixRoot,
                                     (String)(members.elementAt(i)));
      }
      //Extend indexstring if available;
      String indexStr = root.getIndexString();
      if (indexStr != null) {
        for (int i = 0; i < members.size(); i++) {
          indexStr = indexStr + "." +
                     (String)members.elementAt(i);
        }
        prefixRoot.setIndexString(indexStr);
      }
      return (Expr)prefixRoot;
    }



    //Resolve this name, whose last member is the method name, to a method
    //invocation with the given argument expressions.  The prefix is 'this'
    //for a simple name, a class for a static method, or otherwise a field
    //access.
    public MethodSelect resolveToMethod(Vector arguments) {

      if (arguments == null) {
        arguments = new Vector();
      }
      String methodName  = (String)members.lastElement();
      if (root == null) {

        // A simple name like m(...) is a method of 'this'.
        if (members.size() == 1) {
          root = new ThisRef(pos);
        } else {
          Class mClass = //May be package or class.
              extractMemberPrefixClass(false);
          if (mClass != null) {
            // After the class prefix is removed only the method name is left, so this is a static
            // call Cls.m(...).
            if (members.size() == 1) {
              //A static method of the class.
              return new MethodSelect(pos, mClass, methodName, arguments);
            } else {
              root = new FieldSelect(pos, mClass,
                                     (String)members.elementAt(0));
              members.removeElementAt(0);
            }
          }
        }
      }

      //The last member is the method name, not a field.
      members.removeElementAt(members.size()-1);
      if (members.size() != 0) {
        //members has more fields to resolve, (possibly x.y.z).
        root = (Lvalue)resolveToField();
      }

      MethodSelect ms = new MethodSelect(pos, root, methodName, arguments);

      //Extend indexstring if available; this needs all arguments to be
      //literals.
      String aPortion = getIndexArgsString(arguments);
      String rootIndex = root.getIndexString();
      if ((aPortion != null) && (rootIndex != null)) {
        rootIndex = rootIndex + "." + methodName;
        if (rootIndex != null) {
          ms.setIndexString(rootIndex + aPortion);
        }
      }
      return ms;
    }

    //Return the index string image of the argument list, or null if any
    //argument is not a literal.
    private String getIndexArgsString(Vector arguments) {
      String indexArgsString = "";
      // A call with no arguments still gets "()", so m() gives the path m().
      if (arguments.size() == 0) {
        return "()";
      }
      for (int i = 0; i < arguments.size(); i++) {
        Expr arg = (Expr)arguments.elementAt(i);
        if (!(arg instanceof Literal)) {
            return null;
        } else {
            indexArgsString = indexArgsString + "," +
                              ((Literal)arg).indexStringValue();
        }
      }
      // Drops the leading comma. For example, ",1,'c'" becomes "(1,'c')".
      indexArgsString = "(" +
                         indexArgsString.substring(1,
                                                   indexArgsString.length()) +
                         ")";
      return indexArgsString;
    }

    //Return this name as a class, or throw an exception if the class is not
    //found.
    public Class resolveToType() {

      String clazzName = (String)members.elementAt(0);
      for (int i = 1; i < members.size(); i++) {
        clazzName = clazzName +
                    "." +
                    (String)members.elementAt(i);
      }
      Class result = classForNameDefaultingPackage(clazzName);
      if (result == null) {
          error(pos, "Class not found: " + clazzName);
      }
      return result;
    }

    boolean isInvariant() {
      throw new FatalInternalException("Name.isInvariant() was called");
    }

    public Class getResultType() {
      throw new FatalInternalException("Name.getResultType() was called");
    }

    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      throw new FatalInternalException("Name.getInstructions() was called");
    }

    //For debugging.
    public String toString() {
      return identityToString() + ": " +
             "members=" + members + ", " +
             super.toString();
    }

    //For printing.
    String toPrintString() {
      throw new FatalInternalException("Name.toPrintString() was called");
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      throw new FatalInternalException("Name.print() was called");
    }
  }




  //-------------------------- FreeVariableRef --------------------------------
  //Represents a free variable.
  public class FreeVariableRef extends VariableRef {

    final String name;
    final Class type;

    public FreeVariableRef(String name, Class type) {
      super(UNKNOWN_POS);
      this.name = name;
      this.type = type;
    }

    public FreeVariableRef(int pos, String name, Class type) {
      super(pos);
      this.name = name;
      this.type = type;
    }

    public Expr getFoldedExpr() {
      return this;
    }

    final boolean isInvariant() {
      return true;
    }

    public Class getResultType() {
      return type;
    }

    //See comment in parent.
    public QueryEvalNode collOpt() {
      // Only a boolean free variable can be a whole predicate by itself.
      if ((Class)freeVariables.get(name) != boolean.class) {
        badCollOptCall();
      }
      return new FilterEvalNode(new CollectionEvalNode(), this);
    }

    Expr notOpt(boolean operand) {
      return operand ? (Expr)new Unary(pos, LOGICAL_COMPLEMENT, this) : this;
    }

    //Generate the instructions for the free variable -- load 'this' from
    //local 0 and look up the named field.
    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      // Free variables are read from fields of the generated class via local 0, while the element
      // being tested is in local 1 (see ThisRef).
      return match.append(Insn.create(42))            //aload_0
                  .append(Insn.create(180,            //getfield
                                      cf.pool().addFieldRef(
                                                      cf.className().asString(),
                                                      name,
                                                      Utilities.getClassSignature(type))));
    }

    //For debugging.
    public String toString() {
      return identityToString() + ": " +
             "type=" + type + ", " +
             "name=" + name + ", " +
             super.toString();
    }

    //For printing.
    String toPrintString() {
      return "{Free Variable: " + type.getName() + " " + name + "}";
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      out.println(indentedString(indent, toPrintString()));
    }

    public String getIndexString() {
       return null;
    }
  }






  //-------------------------- VariableRef -----------------------------
  //Represents a 'Variable', constant while the predicate is being applied to
  //the member elements.
  abstract class VariableRef extends Expr implements Lvalue {

    VariableRef(int pos) {
      super(pos);
    }

    public void setIndexString(String indexString) {
      throw new FatalInternalException(
                "setIndexString(): invoked on a VariableRef");
    }

    //A VariableRef has no index of its own.
    public IndexDescriptor getIndex(boolean checkOrdered) {
      return null;
    }

    public abstract String getIndexString();

  }//class VariableRef



  //-------------------------- Instanceof ------------------------------------
  //Represents an instanceof expression.
  public class InstanceOf extends Expr {

    Expr op1;
    Class op2;

    public InstanceOf(int pos, Expr op1, Class op2) {
      super(pos);
      this.op1 = op1;
      this.op2 = op2;

      Class op1Class = op1.getResultType();
      if (op1Class != null && op1Class.isPrimitive()) {
        error(new int[] {op1.pos, pos},
          "First operand must be a reference type for instanceof");
      }
      if (op2.isPrimitive()) {
        error(pos, "Second operand must be a class name for instanceof");
      }
      if (!canCast(op1Class, op2)) {
        error(pos, "It is impossible for an expression of type '" +
                  op1Class + "' to be an instance of '" + op2 + "'");
      }
    }

    public Expr getFoldedExpr() {
      return this;
    }

    public Class getResultType() {
      return boolean.class;
    }

    Expr notOpt(boolean operand) {
      return operand ? (Expr)new Unary(pos, LOGICAL_COMPLEMENT, this) : this;
    }

    //See comment in parent
    public QueryEvalNode collOpt() {
      return new FilterEvalNode(new CollectionEvalNode(), this);
    }

    final boolean isInvariant() {
      return op1.isInvariant();
    }

    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      return op1.getInstructions(match, cf, support64)
                .append(Insn.create(193,             //instanceof
                                    cf.pool().addClass(
                                                  Utilities.getClassVMName(op2))));
    }

    //For debugging.
    public String toString() {
      return identityToString() + ": " +
             "op1=" + op1.identityToString() + ", " +
             "op2=" + op2.toString() + ", " +
             super.toString();
    }

    //For printing.
    String toPrintString() {
      return "{" + op1.toPrintString() + " instanceof " +
             op2.getName() + "}";
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      String printStr = indentedString(indent, toPrintString());
      if (printStr.length() > 80) {
        out.println(indentedString(indent, "{"));
        op1.print(out, indent+1);
        out.println(indentedString(indent, "instanceof"));
        out.println(indentedString(indent+1, op2.getName()));
        out.println(indentedString(indent, "}"));
      } else {
        out.println(printStr);
      }
    }
  }


  // Function to return the minimum of two Strings.
  public static String minString(String lOp, String rOp) {
     // A null bound makes the minimum null. UNBOUND_LOW and UNBOUND_HIGH are compared by reference
     // as sentinel bounds, not as text.
     if ((lOp == null) || (rOp == null)) {
       return null;
     }
     if ((lOp == IndexFilterEvalNode.UNBOUND_LOW) ||
         (rOp == IndexFilterEvalNode.UNBOUND_LOW)) {
       return IndexFilterEvalNode.UNBOUND_LOW;
     }
     if (lOp == IndexFilterEvalNode.UNBOUND_HIGH) {
       return rOp;
     }
     if (rOp == IndexFilterEvalNode.UNBOUND_HIGH) {
       return lOp;
     }
     return lOp.compareTo(rOp) < 0 ? lOp : rOp;
  }

  // Function to return the maximum of two Strings.
  public static String maxString(String lOp, String rOp) {
     // Unlike minString, a null side is ignored here and the other value is returned.
     if ((lOp == null)) {
       return rOp;
     }
     if ((rOp == null)) {
       return lOp;
     }
     if ((lOp == IndexFilterEvalNode.UNBOUND_HIGH) ||
         (rOp == IndexFilterEvalNode.UNBOUND_HIGH)) {
       return IndexFilterEvalNode.UNBOUND_HIGH;
     }
     if (lOp == IndexFilterEvalNode.UNBOUND_LOW) {
       return rOp;
     }
     if (rOp == IndexFilterEvalNode.UNBOUND_LOW) {
       return lOp;
     }
     return lOp.compareTo(rOp) > 0 ? lOp : rOp;
  }

  //--------------------------- MinOrMax ---------------------------------
  //Represents a Min or Max expression.
  public class MinOrMax extends BinaryExpr {

    public MinOrMax(int pos, byte genericOp, Expr op1, Expr op2) {
      super(pos, genericOp, op1, op2);

      if (genericOp != MIN && genericOp != MAX) {
        throw new FatalInternalException("Bad op: " + genericOp);
      }

      Class type1 = op1.getResultType();
      Class type2 = op2.getResultType();

      // A String paired with String or the null literal uses the String helpers; numeric operands
      // are promoted as for arithmetic.
      if (type1 == String.class && type2 == String.class ||
          type1 == String.class && type2 == null ||
          type1 == null && type2 == String.class) {

        operationType = String.class;
      } else if (typesMismatched(type1, type2)) {
        error(new int[] {op1.pos, pos, op2.pos},
          "Types mismatched in this operation; operand types: " +
          quote(type1) + " and " + quote(type2));
      } else if (isNumericType(type1) || type1 == String.class) {
        operationType = doBinaryNumericPromotions();
      } else {
        error(new int[] {op1.pos, pos},
              "Type must be numeric or String for this operator");
      }
    }

    public Expr getFoldedExpr() {
      // The result types are captured before folding; only the int-with-int case is folded. For
      // example, min(3, 7) folds to 3.
      final Class op1RT = op1.getResultType();
      final Class op2RT = op2.getResultType();
      op1 = op1.getFoldedExpr();
      op2 = op2.getFoldedExpr();

      // Applying min or max to int values
      if (op1 instanceof Literal && op2 instanceof Literal) {
         Literal l1 = (Literal)op1;
         Literal l2 = (Literal)op2;
         if (op1RT == int.class && op2RT == int.class) {
             int i1 = l1.intValue();
             int i2 = l2.intValue();
	     return new Literal(pos, new Integer(genericOp == MIN ? (i1 < i2 ? i1 : i2) :
						(i1 > i2 ? i1 : i2)));
         }
      }
      return this;
    }

    public Class getResultType() {
      return operationType;
    }

    final boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }

    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      match = op1.getInstructions(match, cf, support64);
      match = op2.getInstructions(match, cf, support64);
      if (operationType == String.class) {
        // Both operands are Strings on the stack, so the static QPT helpers are called; they
        // handle null and the index bound sentinels.
        return match.append(Insn.create(184,          //invokestatic
                                        cf.pool().addMethodRef("com/zenvenix/util/query/QPT",
                                                               genericOp == MIN ? "minString" : "maxString",
                                                               "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")));
      }
      String sig;
      if (operationType == byte.class ||
	  operationType == short.class ||
	  operationType == char.class ||
	  operationType == int.class) {
        sig = "(II)I";
      } else if (operationType == long.class) {
        sig = "(JJ)J";
      } else if (operationType == float.class) {
        sig = "(FF)F";
      } else if (operationType == double.class) {
        sig = "(DD)D";
      } else {
        throw new FatalInternalException("Bad type: " + operationType);
      }
      // Numeric min and max go through java.lang.Math. Byte, short and char operands already count
      // as int on the stack.
      Insn minInsn = match.append(Insn.create(184,    //invokestatic
                                               cf.pool().addMethodRef("java/lang/Math",
                                                                   genericOp == MIN ? "min" : "max",
                                                                   sig)));
      return minInsn;
    }

    String operatorImage() {
      return genericOp == MIN ? "min" : "max";
    }
  }  // class MinOrMax



  //--------------------------- PatternMatch ---------------------------------
  //Represents a pattern match ('~~' op) expression.
  public class PatternMatch extends Expr {

    Expr text;

    Expr pattern;

    public PatternMatch(int pos, Expr op1, Expr op2) {
      super(pos);
        text = op1;
        pattern = op2;
        if (op1.getResultType() != String.class &&
            op1.getResultType() != null) {
          error(op1.pos,
            "The operand to the '~~' operator that specified the text to match was not a String.");
        }
        if (op2.getResultType() != String.class &&
            op2.getResultType() != null) {
          error(op2.pos,
            "The pattern operand to the '~~' operator was not a String.");
        }
    }

    boolean isInvariant() {
      return text.isInvariant() && pattern.isInvariant();
    }

    public Class getResultType() {
      return boolean.class;
    }

    QueryEvalNode collOpt() {
      // An index is tried only when the pattern is the same for every element; the text side must
      // then have an ordered index on its path.
      if (pattern.isInvariant()) {
        IndexDescriptor idx = text.getIndex(true);
        if (idx != null) {
        return new IndexFilterEvalNode(elementType,
                                       idx.elementClass(),
                                       idx.pathString(),
                                       text,
                                       pattern,
                                       MATCH_PATTERN);
         }
       }
       return new FilterEvalNode(new CollectionEvalNode(), this);
    }

    Expr notOpt(boolean operand) {
      return operand ? (Expr)new Unary(pos, LOGICAL_COMPLEMENT, this) : this;
    }

    /**
     * When the pattern is invariant the matcher is built once per generated class and cached in a
     * field; otherwise a new matcher is built on every evaluation.
     */
    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      ConstantPool cp = cf.pool();
      Insn afterCheckInsn;
      if (pattern.isInvariant()) {
        //Cache the matcher in a new private field named "patternMatcher"
	//followed by a number not used by any existing such field.
	Vector fields = cf.fields();
	int count = 0;
        // Scans the existing fields so that each invariant pattern in the same class gets its own
        // cache field, e.g. patternMatcher0 and patternMatcher2 existing gives patternMatcher3.
        for (int i=0, n=fields.size(); i < n; i++) {
          String fieldName = ((ClassField)fields.elementAt(i)).name().asString();
	  if (fieldName.startsWith("patternMatcher")) {
	    try {
               int num =
	         Integer.parseInt(fieldName.substring("patternMatcher".length()));
	       if (num >= count) {
                 count = num + 1;
	       }
	    } catch (NumberFormatException e) {
	    }
	  }
	}
	String name = "patternMatcher" + count;
	String signature = "Lcom/zenvenix/util/query/PatternMatcher;";
	cf.addField(new ClassField(Modifier.PRIVATE,
                                   cp.addUtf8(name),
                                   cp.addUtf8(signature),
				    new AttributeVector()));
	ConstFieldRef cfr = cp.addFieldRef(cf.className().asString(),
                                             name,
                                             signature);
        //Load the field; if it is null, create the matcher and store it.
        match = match.append(Insn.create(42))              //aload_0
                     .append(Insn.create(180, cfr));       //getfield
	InsnTarget testFailed = new InsnTarget();
        // The field is null only on the first evaluation; later evaluations skip to testFailed and
        // reload the cached matcher.
        afterCheckInsn = match.append(Insn.create(199,     //ifnonnull
                                                  testFailed))
                              .append(Insn.create(42))     //aload_0
                              .append(Insn.create(187,     //new
                                                  cp.addClass("com/zenvenix/util/query/PatternMatcher")))
                              .append(Insn.create(89));    //dup
        afterCheckInsn = pattern.getInstructions(afterCheckInsn, cf, support64);
        afterCheckInsn =
	    afterCheckInsn.append(Insn.create(183,           //invokespecial
					      cp.addMethodRef("com/zenvenix/util/query/PatternMatcher",
                                                                   "<init>",
							       "(Ljava/lang/String;)V")))
		.append(Insn.create(181,cfr))                    //putfield
                              .append(testFailed)
                              .append(Insn.create(42))     //aload_0
                              .append(Insn.create(180, cfr));   //getfield
      } else {
        afterCheckInsn = match.append(Insn.create(187,     //new
                                                  cp.addClass("com/zenvenix/util/query/PatternMatcher")))
                              .append(Insn.create(89));    //dup
        afterCheckInsn = pattern.getInstructions(afterCheckInsn, cf, support64);
        afterCheckInsn =
	    afterCheckInsn.append(Insn.create(183,           //invokespecial
	    				      cp.addMethodRef("com/zenvenix/util/query/PatternMatcher",
                                                              "<init>",
                                                              "(Ljava/lang/String;)V")));
      }
      // The matcher is on the stack below the text, so match(String) is invoked on the matcher
      // with the text as its argument.
      afterCheckInsn = text.getInstructions(afterCheckInsn, cf, support64)
                          .append(Insn.create(182,         //invokevirtual
					      cp.addMethodRef("com/zenvenix/util/query/PatternMatcher",
							   "match",
							   "(Ljava/lang/String;)Z")));
      return afterCheckInsn;
    }

    public Expr getFoldedExpr() {
      text = text.getFoldedExpr();
      pattern = pattern.getFoldedExpr();
      //Lets check if the pattern string is legal;
      if (pattern instanceof Literal) {
	try {
	  String patternString = 
                  ((Literal)pattern).stringValue();
          // When both sides are literals the match is computed now, e.g. "abc" ~~ "a*" folds to a
          // boolean literal. Otherwise the pattern is only checked.
          if (text instanceof Literal) {
            //Construct a PatternMatcher get its value;
            PatternMatcher pMatcher = new PatternMatcher(patternString);
            return new Literal(pos,
		               new Boolean(pMatcher.match(((Literal)text).stringValue()))
	                      );
          } else {
            //Parse the pattern string only;
            PatternMatcher.parse(patternString);
          }
	} catch (InvalidPatternException e) {
          // errorOffset is relative to the pattern, so it is added to the pattern's position to
          // point into the query text.
          error(pattern.pos+e.errorOffset, e.getMessage());
	}
      }
      return this;
    }

    //For debugging.
    public String toString() {
      return identityToString() + ": " +
             "text=" + text.identityToString() + ", " +
             "pattern= "  + pattern.identityToString();
    }

    //For printing.
    String toPrintString() {
      return "{" + text.toPrintString() + " ~~ " +
                         pattern.toPrintString() + "}";
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      String printStr = indentedString(indent, toPrintString());
      if (printStr.length() > 80) {
        out.println(indentedString(indent, "{"));
        text.print(out, indent + 1);
        out.println(indentedString(indent, "~~"));
        pattern.print(out, indent + 1);
        out.println(indentedString(indent, "}"));
      } else {
        out.println(printStr);
      }
    }
  } //class PatternMatch
  //--------------------------- ConditionalAndOr -----------------------------
  //Represents a conditional and or or expression.
  public class ConditionalAndOr extends NaryExpr {

    int logicalOp;               //The logical op (AND or OR).

    public ConditionalAndOr(int pos, int logicalOp, Vector operands) {
      super(pos, operands);
      this.logicalOp = logicalOp;
      Vector badPositions = new Vector();

      if (logicalOp != AND && logicalOp != OR) {
        throw new FatalInternalException("Bad ConditionalAndOr operator: " +
                                          logicalOp);
      }

      for (int i = 0; i < ops.length; i++) {
        Expr op = ops[i];
        if (op.getResultType() != boolean.class) {
          badPositions.addElement(new Integer(op.pos));
        }
      }
      if (badPositions.size() != 0) {
        int[] positionsVector = new int[badPositions.size()];
        for (int i = 0; i < badPositions.size(); i++) {
          positionsVector[i] = ((Integer)badPositions.elementAt(i)).intValue();
        }
        error(positionsVector, "Operator cannot be applied to non-boolean value");
      }
    }

    //Remove the Null elements from the array.
    Expr[] removeNullElements(Expr[] array, int nullCount) {
      Expr[] exprs = new Expr[array.length - nullCount];
      int index = 0;
      for (int i = 0; i < array.length; i++) {
        if (array[i] == null) {
          continue;
        }
        exprs[index++] = array[i];
      }
      return exprs;
    }

    public Expr getFoldedExpr() {
      Expr exprResult;
      int nullCount = 0;
      // The position of the first operand is used for any folded literal.
      int pos = ops[0].pos;
      exprResult = this;
      // Folding stops at the first deciding literal (false for &&, true for ||). Literals that
      // cannot decide are set to null and removed below.
      for (int i = 0; i < ops.length && exprResult== this; i++) {
        ops[i] = ops[i].getFoldedExpr();
        if (ops[i] instanceof Literal) {
          boolean op = ((Literal)ops[i]).booleanValue();
          if (logicalOp == AND && !op || logicalOp == OR && op) {
            exprResult = new Literal(pos, new Boolean(logicalOp == OR));
          } else {
            //remove from the array, and create a new array.
            ops[i] = null;
            nullCount = nullCount + 1;
          }
        }
      }
      // When every operand was a neutral literal, the result is the identity value: true for &&
      // and false for ||.
      if (nullCount == ops.length) {
        exprResult = new Literal(pos, new Boolean(logicalOp == AND));
      } else if (nullCount > 0) {
        ops = removeNullElements(ops, nullCount);
      }
      return exprResult;
    }

    QueryEvalNode collOpt() {

      return logicalOp == OR ? collOrOpt() : collAndOpt();
    }

    //Return a logically equivalent expression where operand == ?
    //!this : this
    Expr notOpt(boolean operand) {
      //Recurse on operands.
      for (int i = 0; i < ops.length; i++) {
        // Each operand is negated first, and then by De Morgan the connective is swapped.
        ops[i] = ops[i].notOpt(operand);
      }
      //When negating, the operands are already negated, so reverse the
      //logic AND->OR; OR->AND.
      if (operand) {
        Vector newOps = new Vector();
        for (int i = 0; i < ops.length; i++) {
          newOps.addElement(ops[i]);
        }
        return new ConditionalAndOr(pos,
                                    //Reverse the op.
                                    logicalOp == OR ? AND : OR,
                                    newOps);
      }
      return this;
    }

    private void groupIndexFilter(Hashtable foundIndexes,
                                  IndexFilterEvalNode ifen) {
      String indexString = ifen.getIndexPath();
      IndexFilterEvalNode found =
      (IndexFilterEvalNode)foundIndexes.get(indexString);
      if (found == null) {
        foundIndexes.put(indexString, ifen);
      } else {
        // Index filters on the same path are merged: union for ||, intersection for &&.
        if (logicalOp == OR) {
          found.addAll(ifen);
        } else {
          found.retainAll(ifen);
        }
      }
    }

    private boolean tryGroupPredicate(Vector indexPredicates,
                                      FilterEvalNode filter) {
      // A filter straight over the whole collection is kept as a bare predicate, so the predicates
      // can be combined into one filter pass.
      if (filter.getChild() instanceof CollectionEvalNode) {
        indexPredicates.addElement(filter.getPredicate());
        return true;
      }
      return false;
    }

    //Computes the eval node of each operand.  Index filters on the same
    //path are merged; the predicates of filters over the whole collection
    //are added to indexPredicates.  Returns the merged index filters
    //followed by the remaining eval nodes.
    private Vector groupOperands(Vector indexPredicates) {
      Hashtable foundIndexes = new Hashtable(5);
      Vector nonIndexes = new Vector(5);
      for (int i = 0; i < ops.length; i++) {
          QueryEvalNode ten = ops[i].collOpt();
          if (ten instanceof IndexFilterEvalNode) {
            groupIndexFilter(foundIndexes, (IndexFilterEvalNode)ten);
	  } else if (ten instanceof FilterEvalNode) {
            if (!tryGroupPredicate(indexPredicates, (FilterEvalNode)ten)) {
              nonIndexes.addElement(ten);
            }
	  } else {
            nonIndexes.addElement(ten);
          }
      }
      Vector result = new Vector(5);
      // The Hashtable order of the merged index filters is not defined, so their order in the
      // result is arbitrary.
      for (Enumeration e = foundIndexes.elements(); e.hasMoreElements(); ) {
        result.addElement(e.nextElement());
      }
      for (int i = 0; i < nonIndexes.size(); i++) {
        result.addElement(nonIndexes.elementAt(i));
      }
      return result;
    }

    QueryEvalNode collAndOpt() {

      Vector indexPredicates = new Vector(5);

      Vector nonIndexPredicates = groupOperands(indexPredicates);

      QueryEvalNode intersectEvalNode;
      if (nonIndexPredicates.size() == 0) {
        intersectEvalNode = new CollectionEvalNode();
      } else if (nonIndexPredicates.size() == 1) {
        intersectEvalNode = (QueryEvalNode)nonIndexPredicates.elementAt(0);
      } else {
        intersectEvalNode = new IntersectionEvalNode(nonIndexPredicates);
      }
      if (indexPredicates.size() == 0) {
        return intersectEvalNode;
      }
      Expr indexPredicate = null;
      if (indexPredicates.size() == 1) {
        indexPredicate = (Expr)indexPredicates.elementAt(0);
      } else {
        // A new node, so this one keeps its operands for a later optimize.
        indexPredicate = new ConditionalAndOr(pos, AND, indexPredicates);
      }
      // A single index result is narrowed in place by the combined predicate instead of being
      // wrapped in another filter.
      if ((nonIndexPredicates.size() == 1) &&
          (intersectEvalNode instanceof IndexFilterEvalNode)) {
        IndexFilterEvalNode ifen =
            (IndexFilterEvalNode)intersectEvalNode;
        ifen.retainAll(indexPredicate);
	  return ifen;
      } else {
        return new FilterEvalNode(intersectEvalNode, indexPredicate);
      }
    }

    QueryEvalNode collOrOpt() {
      Vector indexPredicates = new Vector(5);
      Vector nonIndexPredicates = groupOperands(indexPredicates);
      FilterEvalNode fen = null;
      if (indexPredicates.size() > 0) {
        // A new node is the || of the scan predicates, as in collAndOpt; the remaining eval nodes
        // are joined with it in a union.
        fen = new FilterEvalNode(new CollectionEvalNode(), new ConditionalAndOr(pos, OR, indexPredicates));
      } else if (nonIndexPredicates.size() == 1) {
        return ((QueryEvalNode)nonIndexPredicates.elementAt(0));
      }
      if (nonIndexPredicates.size() == 0) {
        return fen;
      }
      if (fen != null) {
        nonIndexPredicates.addElement(fen);
      }
      return new UnionEvalNode(nonIndexPredicates);
    }

    public Class getResultType() {
      return boolean.class;
    }

    //Generate the instructions for the conditional and/or.  Each operand
    //is evaluated in turn; for && a false operand, for || a true operand,
    //branches to the code that pushes the short-circuit result.
    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      // Each operand is followed by ifeq (for &&) or ifne (for ||) to the shared label, so
      // evaluation stops at the first deciding operand; if no branch is taken the other value is
      // pushed.
      final boolean isAndOp = logicalOp == AND;
      InsnTarget labelBranchToLastSet = new InsnTarget();
      int opcode = isAndOp ? 153 : 154;   //ifeq : ifne
      for (int i = 0; i < ops.length; i++) {
        match = ops[i].getInstructions(match, cf, support64);
        match = match.append(Insn.create(opcode, labelBranchToLastSet));
      }
      match = match.append(Insn.create(isAndOp ? 4 : 3));   //iconst_1 : iconst_0
      InsnTarget bottom = new InsnTarget();
      match = match.append(Insn.create(167, bottom))         //goto
                   .append(labelBranchToLastSet).append(Insn.create(isAndOp ?
                                                                    3 :
                                                                    4))
                   .append(bottom);
      return match;
    }

    public String operatorImage() {
      return logicalOp == AND ? "&&" : "||";
    }
  } //class ConditionalAndOr

  //--------------------------- MemberSelect -----------------------------
  //Abstract class for field selects and method selects.  The index string
  //is the member path used to look up indexes.

  abstract class MemberSelect extends UnaryExpr implements Lvalue  {

    Class qualifyingClass;
    String indexString;

    public void setIndexString(String indexString) {
      //Drop a leading "this." so that paths are relative to the element.
      this.indexString =
         indexString.startsWith("this.")
         ? indexString.substring("this.".length())
         : indexString;
    }

    public String getIndexString() {
      return indexString;
    }

    public Class getThisClass() {
      if (op == null) {
        return null;
      } else {
        if (op instanceof ThisRef) {
          return qualifyingClass;
        } else {
          return op.getThisClass();
        }
      }
    }

    public IndexDescriptor getIndex(boolean checkOrdered) {
      String indexStr = getIndexString();
      if (indexStr == null) {
        return null;
      }
      // Every path looked up is recorded as desirable, whether or not an index exists; required
      // holds only those found.
      IndexDescriptor index = qpt().findIndex(elementType,
	                                      indexStr,
                                              checkOrdered);
      if (index != null) {
        qpt().requiredIndexes.add(index);
      }
      qpt().desirableIndexes.
	   add(new IndexDescriptor(elementType, indexStr, checkOrdered, false));

      return index;
    }

    MemberSelect(int pos, Lvalue op, String name) {
      super(pos, (Expr) op);
      if (op != null) {
        Class opRT = ((Expr)op).getResultType();
        if (opRT.isPrimitive()) {
          error("Illegal member access: " + opRT + "." + name);
        }
      }
    }

    //See comment in parent.
    public QueryEvalNode collOpt() {
      if (getResultType() != boolean.class) {
        badCollOptCall();
      }
      // A bare boolean member is treated as member == true, so it can use an index in the same
      // way.
      return new Equality(pos, EQ, this, new Literal(pos, new Boolean(true))).collOpt();
    }


    Expr notOpt(boolean operand) {
      if (getResultType() != boolean.class) {
        badNotOptCall();
      }
      return operand ? (Expr)new Unary(pos, LOGICAL_COMPLEMENT, this) : this;
    }
  } // MemberSelect


  //--------------------------- FieldSelect -----------------------------
  //Represents a field access.

  public class FieldSelect extends MemberSelect {

    Field field;

    public Expr getFoldedExpr() {
      return this;
    }

    //Given a field name, resolve it relative to qualifyingClass.
    private void resolveField(String name) {
      if (qualifyingClass.isPrimitive()) {
        error("Attempt to select field " + quote(name) +
              " of the primitive type " + quote(qualifyingClass.toString()));
      }
      try {
        field = qualifyingClass.getField(name);
        // For a static field the receiver is dropped; resolving a non-static field with no
        // receiver is an error.
        if (Modifier.isStatic(field.getModifiers())) {
          op = null;
        } else {  //The field is not static.
          if (op == null) {
            error("static reference to non-static field " + quote(name));
          }
        }
        // qualifyingClass is moved to the declaring class so that the generated getfield names the
        // class that declares the field.
        qualifyingClass = field.getDeclaringClass();
      } catch (NoSuchFieldException e) {
        error("field " + quote(qualifyingClass.toString() + '.' + name) +
              " does not exist or is not public"
             );
      }
    }

    //Build a static field reference.
    public FieldSelect(int pos, Class qualifyingClass, String name) {
      super(pos, null, name);
      this.qualifyingClass = qualifyingClass;
      resolveField(name);
    }

    //Build a field reference.
    public FieldSelect(int pos, Lvalue op, String name) {
      super(pos, op, name);
      qualifyingClass = ((Expr)op).getResultType();
      resolveField(name);
    }

    final boolean isInvariant() {
      // A static field or a field of an invariant prefix gives the same value for every element.
      return op == null || op.isInvariant();
    }

    public Class getResultType() {
      return field.getType();
    }


    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      String sig = Utilities.getClassSignature(field.getType());
      ConstFieldRef cfr =
               cf.pool().addFieldRef(
                                 Utilities.getClassVMName(qualifyingClass),
                                 field.getName(),
                                 sig);
      if (Modifier.isStatic(field.getModifiers())) {
        return match.append(Insn.create(178, cfr));   //getstatic
      }
      match = op.getInstructions(match, cf, support64);

      // With support64, a null object in a field path makes the generated method return false at
      // once instead of throwing NullPointerException.
      if (support64) {
        //Return false if the object on the stack is null.
        InsnTarget notNull = new InsnTarget();
        match = match.append(Insn.create(89))             //dup
                     .append(Insn.create(199, notNull))   //ifnonnull
                     .append(Insn.create(3))              //iconst_0
                     .append(Insn.create(172))            //ireturn
                     .append(notNull);
      }

      // Persistent objects are fetched before their fields are read; dup keeps a copy of the
      // reference for the getfield that follows.
      if (IPersistent.class.isAssignableFrom(qualifyingClass)) {

        //Fetch the persistent object before reading its field.
        match = match.append(Insn.create(89))             //dup
                     .append(Insn.create(184,             //invokestatic
                                         cf.pool().addMethodRef("com/zenvenix/ObjectStore",
                                                                "fetch",
                                                                "(Lcom/zenvenix/IPersistent;)V")
                                        )
                            );
      }
      return match.append(Insn.create(180, cfr));         //getfield
    }


    //For debugging.
    public String toString() {
      return identityToString() + ": " +
             "field=" + field + ", " +
             "qualifyingClass=" + qualifyingClass + ", " +
             super.toString();
    }

    //For printing.
    String toPrintString() {
      String printStr = "{";
      if ((field.getModifiers() & Modifier.STATIC) != 0) {
        printStr += "static ";
      }
      if (op != null && !(op instanceof ThisRef)) {
        printStr += op.toPrintString() + " . ";
      }
      printStr += field.getType().getName() + " ";
      if (!qualifyingClass.getName().equals(elementType.getName())) {
        printStr += qualifyingClass.getName() + ".";
      }
      printStr += field.getName() + "}";
      return printStr;
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      String printStr = indentedString(indent, toPrintString());
      if (printStr.length() > 80) {
        out.println(indentedString(indent, "{"));
        if (op != null && !(op instanceof ThisRef)) {
          op.print(out, indent+1);
          out.println(indentedString(indent, "."));
        }
        out.print(indentedString(indent+1, field.getType().getName() + " "));
        if (!qualifyingClass.getName().equals(elementType.getName())) {
          out.print(qualifyingClass.getName() + ".");
        }
        out.println(field.getName());
        out.println(indentedString(indent, "}"));
      } else {
        out.println(printStr);
      }
    }
  } //class FieldSelect


  //--------------------------- MethodSelect -----------------------------
  //Represents a method invocation.
  public class MethodSelect extends MemberSelect {

    String methodName;       //The name of the method being accessed.

    Method method;           //The reflection Method value.

    Expr[] actualArguments;  //The arguments of this invocation.

    public MethodSelect(int pos, Lvalue op, String name, Vector arguments) {
      super(pos, op, name);
      qualifyingClass = ((Expr)op).getResultType();
      methodName = name;
      setActualArguments(arguments);
      resolveMethod();
    }

    //Build a static method reference.
    public MethodSelect(int pos, Class qualifyingClass, String name, Vector arguments) {
      super(pos, null, name);
      this.qualifyingClass = qualifyingClass;
      methodName = name;
      setActualArguments(arguments);
      resolveMethod();
    }

    public Expr getFoldedExpr() {
      return this;
    }

    //Given the name of the method and the actual argument types,
    //resolve this method within qualifyingClass and set the method field.
    private void resolveMethod() {
      //Get a vector of actuals resolved to their Class types.
      Class[] actualArgTypes = new Class[actualArguments.length];
      for (int i = 0; i < actualArguments.length; i++) {
        actualArgTypes[i] = actualArguments[i].getResultType();
      }

      //See if method exists
      Method[] allMethodsInEClass = qualifyingClass.getMethods();
      int numberOfMethodsWithSameName = 0;
      Method m = null;
      Stack results = new Stack(); //Methods whose parameters accept the
                                   //actual arguments.
      for (int i = 0; i < allMethodsInEClass.length; i++) {
        m = allMethodsInEClass[i];
        Class declParamsClasses[] = m.getParameterTypes();
        // A candidate needs the same name and arity. Each argument must be identical, assignable,
        // or a widening primitive conversion; the null literal fits any reference parameter.
        if (m.getName().equals(methodName) &&
            declParamsClasses.length == actualArguments.length) {
          boolean paramsOK = true;
          numberOfMethodsWithSameName++;
          //Method name and number of params match
          for (int j = 0; j < actualArguments.length; j++) {
            Class actualClass = actualArguments[j].getResultType();
            Class declClass = declParamsClasses[j];
            //See if they match.  Identity or subclasses or subinterface
            //are considered a match here.
            if (actualClass == null) {
              //null can only be passed for a reference parameter.
              if (declClass.isPrimitive()) {
                paramsOK = false;
                break;
              }
            } else if (!actualClass.equals(declClass) &&
                       !declClass.isAssignableFrom(actualClass) &&
                        !canApplyWideningConversion(declClass, actualClass)
                      ) {
              //There is no match
              paramsOK = false;
              break;
            }
          }
          if (paramsOK) {
            results.push(m);
          }
        }
      }
      //If there's no results, this is an invalid method invocation
      if (numberOfMethodsWithSameName == 0) {
        error(pos, "method does not exist or is not public");
      }
      if (results.size() == 0) {
        error(pos, "none of the methods defined in this class are " +
                   "applicable to this invocation.");
      }
      // We may have many methods with matched names and params.  We must
      // select the most specific one, or throw an exception
      method = selectSpecificMethod(results);
      if (method == null) {
        error(pos, "the method invocation is ambiguous");
      }

      // Cast numeric arguments to the declared parameter types.
      applyWideningConversions(actualArgTypes);

      if (Modifier.isStatic(method.getModifiers())) {
        op = null;
      } else { //The method is not static
        if (op == null) {
          error("static reference to non-static method " + quote(methodName));
        }
      }
      qualifyingClass = method.getDeclaringClass();
    }

    //Return the first method that is at least as specific as every other
    //candidate: its declaring class is a subclass of theirs and each of its
    //parameter types converts to theirs.  Return null if there is none.
    private Method selectSpecificMethod(Stack ms) {
      // A candidate wins when, against every other candidate, its declaring class is a subclass of
      // theirs and each of its parameter types converts to theirs. The first such candidate is
      // returned.
      method:
      for (int i = 0; i < ms.size(); i++) {
        Method m1 = (Method)ms.elementAt(i);
        Class c1 = m1.getDeclaringClass();
        Class p1[] =  m1.getParameterTypes();
        for (int j = 0; j < ms.size(); j++) {
          if (i != j) {
            Method m2 =  (Method)ms.elementAt(j);
            Class c2 = m2.getDeclaringClass();
            Class p2[] = m2.getParameterTypes();
            if (c2.isAssignableFrom(c1)) {
              for (int k = 0; k < p1.length; k++) {
                if (p1[k].equals(p2[k]) || p2[k].isAssignableFrom(p1[k]) ||
                                          canApplyWideningConversion(p2[k],
                                                                     p1[k])
                    ) {
                  continue;
                }
                continue method;
              }
            } else {
              continue method;
            }
          }
        }
        return m1;
      }
      return null;
    }

    //Apply java widening conversions.  Verify first that the parameter type
    //is a numeric type.  argTypes are the argument types of the invocation;
    private void applyWideningConversions(Class[] argTypes) {
      Class[] paramTypes = method.getParameterTypes();

      for (int i = 0; i < paramTypes.length; i++) {
        // Only numeric parameters get explicit Casts, so that the generated code pushes values of
        // the declared width.
        if (isNumericType(paramTypes[i])) {
          if (!paramTypes[i].equals(argTypes[i])) {
            actualArguments[i] = new Cast(actualArguments[i].pos,
                                          paramTypes[i], actualArguments[i]);
          }
        }
      }
    }

    //Return true if a widening primitive conversion can be applied from
    //actualClass to declaredClass.
    private boolean canApplyWideningConversion(Class declaredClass,
                                               Class actualClass ) {
      if (actualClass == byte.class) {
        return declaredClass == short.class || declaredClass == int.class ||
               declaredClass == long.class || isFloatingPointType(declaredClass);
      }
      if (actualClass == short.class || actualClass == char.class) {
        return declaredClass == int.class || declaredClass == long.class ||
               isFloatingPointType(declaredClass);
      }
      if (actualClass == int.class) {
        return declaredClass == long.class || isFloatingPointType(declaredClass);
      }
      if (actualClass == long.class) {
        return isFloatingPointType(declaredClass);
      }
      if (actualClass == float.class ) {
        return declaredClass == double.class;
      }
      return false;
    }

    //Given a Vector containing the argument expressions, store them in the
    //actualArguments array.
    private void setActualArguments(Vector arguments) {
      actualArguments = new Expr[arguments.size()];
      for (int i = 0; i < arguments.size(); i++) {
        actualArguments[i] = (Expr)arguments.elementAt(i);
      }
    }

    final boolean isInvariant() {
      if (op != null && !op.isInvariant()) {
        return false;
      }
      for (int i = 0; i < actualArguments.length; i++) {
        if (!actualArguments[i].isInvariant()) {
          return false;
        }
      }
      return true;
    }

    public Class getResultType() {
      // void is reported only before resolveMethod has set method.
      return method != null ? method.getReturnType() : void.class;
    }

    //Returns the VM method descriptor of method.
    private String getMethodSignature() {
      String sig = "";
      Class paramTypes[] = method.getParameterTypes();
      for (int i = 0; i < paramTypes.length; i++) {
        sig +=  Utilities.getClassSignature(paramTypes[i]);
      }
      return "(" + sig + ")" + Utilities.getClassSignature(method.getReturnType());
    }

    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      if (op != null) {
        //Generate the instructions for the qualifying object.
        match = op.getInstructions(match, cf, support64);
        // Same null guard as in FieldSelect: a null receiver makes the match return false.
        if (support64) {
          //Return false if the object on the stack is null.
          InsnTarget notNull = new InsnTarget();
	  match = match.append(Insn.create(89))              //dup
                       .append(Insn.create(199, notNull))    //ifnonnull
		       .append(Insn.create(3))               //iconst_0
		       .append(Insn.create(172))             //ireturn
                       .append(notNull);
	}
      }

      //Generate the instructions for each of the argument expressions.
      for (int i = 0; i < actualArguments.length; i++) {
        match = actualArguments[i].getInstructions(match, cf, support64);
      }

      //Generate the reference into the constant pool.
      if (method.getDeclaringClass().isInterface()) {
         // The extra argument count counts the receiver, as the interface call requires.
         match = match.append(new InsnInterfaceInvoke(
                cf.pool().addInterfaceMethodRef(
                               Utilities.getClassVMName(method.getDeclaringClass()),
                               method.getName(),
                               getMethodSignature()),
                actualArguments.length+1));
      } else {
        ConstMethodRef cmr =
          cf.pool().addMethodRef(Utilities.getClassVMName(method.getDeclaringClass()),
                                 method.getName(),
                                 getMethodSignature());

        // A call through 'super' needs invokespecial, otherwise invokevirtual would dispatch back
        // to the override in the element class.
        match = match.append( Insn.create(Modifier.isStatic(
                                                           method.getModifiers())
                                         ? 184                  //invokestatic
                                         : op instanceof SuperRef
                                         ? 183                  //invokespecial
                                         : 182, cmr));          //invokevirtual
      }
      return match;
    }


    //For debugging.
    public String toString() {
      StringBuffer str = new StringBuffer(identityToString() +
                                          "method=" + method + ", " +
                                          "methodName=" + methodName + ", " +
                                          "actualArguments={");
      if (actualArguments.length > 0) {
        str.append(actualArguments[0].identityToString());
        for (int i = 1; i < actualArguments.length; i++) {
          str.append(", " + actualArguments[i].identityToString());
        }
      }
      return str + "}, " + super.toString();
    }

    //For printing.
    String toPrintString() {
      String printStr = "{";
      if (Modifier.isStatic(method.getModifiers())) {
        printStr += "static ";
      }
      if (op != null && !(op instanceof ThisRef)) {
        printStr += op.toPrintString() + " . ";
      }
      printStr += method.getReturnType().getName() + " ";
      if (!qualifyingClass.getName().equals(elementType.getName())) {
        printStr += qualifyingClass.getName() + ".";
      }
      printStr += method.getName() + "(";
      for (int i = 0; i < actualArguments.length; i++) {
        if (i != 0) {
          printStr +=  ", ";
        }
        printStr += actualArguments[i].toPrintString();
      }
      printStr += ")}";
      return printStr;
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      out.println(indentedString(indent, toPrintString()));
    }
  } //class MethodSelect


  //--------------------------- Relational ----------------------------------
  //Represents a relational op (<, >, <=, >=) expression.
  public class Relational extends BinaryExpr {

    public Relational(int pos, byte genericOp, Expr op1, Expr op2) {
      super(pos, genericOp, op1, op2);
      // This is replaced by promotion below; String comparisons get String.class.
      operationType = op1.getResultType();

      switch (genericOp) {
        case LT:
        case GT:
        case LE:
        case GE:
          break;
        default:
          throw new FatalInternalException("Bad relational operator: " +
                                           genericOp);
      }

      Class type1 = op1.getResultType();
      Class type2 = op2.getResultType();

      if (typesMismatched(type1, type2)) {
        error(new int[] {op1.pos, pos, op2.pos},
          "Type mismatch in relational expression; operand types: " +
          quote(type1) + " and " + quote(type2));
      }

      //If we are comparing two numbers do the type promotion.
      if (isNumericType(type1)) {
        operationType = doBinaryNumericPromotions();

      } else if (type1 == String.class && type2 == String.class ||
                 type1 == String.class && type2 == null ||
                 type1 == null && type2 == String.class) {
          operationType = String.class;
      } else {
        error(new int[] {op1.pos, pos, op2.pos},
              "Operator cannot be applied to " +
              quote(type1) +
              " value");
      }
    }

    public Expr getFoldedExpr() {
      boolean result = false;   //The answer.
      op1 = op1.getFoldedExpr();
      op2 = op2.getFoldedExpr();

      if (op1 instanceof Literal && op2 instanceof Literal) {

        Literal l1 = (Literal)op1;
        Literal l2 = (Literal)op2;


        if (operationType == int.class) {
          int i1 = l1.intValue();
          int i2 = l2.intValue();
          switch(genericOp) {
            case LT: result = i1 < i2; break;
            case GT: result = i1 > i2; break;
            case LE: result = i1 <= i2; break;
            case GE: result = i1 >= i2; break;
            default: throw new FatalInternalException("Bad op: " + genericOp);
          }
        } else if (operationType == long.class) {

          long i1 = l1.longValue();
          long i2 = l2.longValue();
          switch(genericOp) {
            case LT: result = i1 < i2; break;
            case GT: result = i1 > i2; break;
            case LE: result = i1 <= i2; break;
            case GE: result = i1 >= i2; break;
            default: throw new FatalInternalException("Bad op: " + genericOp);
          }
        } else if (operationType == float.class) {

          float f1 = l1.floatValue();
          float f2 = l2.floatValue();
          switch(genericOp) {
            case LT: result = f1 < f2; break;
            case GT: result = f1 > f2; break;
            case LE: result = f1 <= f2; break;
            case GE: result = f1 >= f2; break;
            default: throw new FatalInternalException("Bad op: " + genericOp);
          }
        } else if (operationType == double.class) {

          double d1 = l1.doubleValue();
          double d2 = l2.doubleValue();
          switch(genericOp) {
            case LT: result = d1 < d2; break;
            case GT: result = d1 > d2; break;
            case LE: result = d1 <= d2; break;
            case GE: result = d1 >= d2; break;
            default: throw new FatalInternalException("Bad op: " + genericOp);
          }
        } else if (operationType == String.class) {

          String s1 = l1.stringValue();
          String s2 = l2.stringValue();

          switch (genericOp) {
            case LT: result =
                       compareStrings(s1, s2) < 0;
                       break;
            case GT: result =
                       compareStrings(s1, s2) > 0;
                       break;
            case LE: result =
                       compareStrings(s1, s2) <= 0;
                       break;
            case GE: result =
                       compareStrings(s1, s2) >= 0;
                       break;
            default: throw new FatalInternalException("Bad op: " + genericOp);
          }
        } else {
            throw new FatalInternalException("Bad type: " + operationType);
        }
        return new Literal(op1.pos, new Boolean(result));
      } else {
          return this;
      }
    }

    //Return the result of comparing s1 to s2.  The result is as per
    //s1.compareTo(s2), with null strings considered less than strings.
    private int compareStrings(String s1, String  s2) {
      if (s1 == null) {
        if (s2 == null) {
          return 0;
        }
        return -1;
      }
      if (s2 == null) {
        return 1;
      }
      return s1.compareTo(s2);
    }


    public Class getResultType() {
      return boolean.class;
    }


    //See comment in parent.
    QueryEvalNode collOpt() {
      // The index is looked up on the side that varies; the other side, which does not, gives the
      // bound.
      Expr invariantSubExpr = op1.isInvariant() ? op1 : op2.isInvariant() ?
                                                        op2 : null;
      if (invariantSubExpr == null) {
        return new FilterEvalNode(new CollectionEvalNode(), this);
      }
      Expr varyingSubExpr = op1 == invariantSubExpr ? op2 : op1 ;
      //Build a filter if we don't find an appropriate index.
      IndexDescriptor index = varyingSubExpr.getIndex(true);
      if (index == null) {
        return new FilterEvalNode(new CollectionEvalNode(), this);
      }
      //If invariant on left flip from GT to LT and GE to LE.
      byte logicalOp = genericOp;
      // With the constant on the left the operator is mirrored. For example, 5 < x is the same as
      // x > 5.
      if (op1.isInvariant()) {
        switch (genericOp) {
          case LT:
            logicalOp = GT; break;
          case GT:
            logicalOp = LT; break;
          case LE:
            logicalOp = GE; break;
          case GE:
            logicalOp = LE; break;
        }
      }
      return new IndexFilterEvalNode(elementType,
                                     index.elementClass(),
                                     index.pathString(),
                                     varyingSubExpr,
                                     invariantSubExpr,
                                     logicalOp);
    }

    Expr notOpt(boolean operand) {
      if (operand) {
        byte logicalOp = 0;
        switch (genericOp) {
          case LT:
            // The negation keeps the same operands with the opposite operator. For example, !(a <
            // b) becomes a >= b.
            logicalOp = GE; break;
          case GT:
            logicalOp = LE; break;
          case LE:
            logicalOp = GT; break;
          case GE:
            logicalOp = LT; break;
          default: throw new FatalInternalException("Bad op: " + genericOp);
        }
        //The new expression shares the operands.
        return new Relational(pos, logicalOp, op1, op2);
      }
      return this;
    }


    final boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }


    //Generate the instructions for a relational expression: compare the
    //operands and convert the branch to a boolean value.
    Insn getInstructions(Insn match, ClassFile cf, boolean support64){

      match = op1.getInstructions(match, cf, support64);
      match = op2.getInstructions(match, cf, support64);

      //reverseFlag true means that taking the branch yields true; false
      //means that taking the branch yields false.
      boolean  reverseFlag = true;
      int opcode = 0;

      // byte, short and char values sit on the stack as ints, so the int compare-and-branch
      // instructions apply.
      if (operationType == byte.class ||
          operationType == short.class ||
          operationType == char.class ||
          operationType == int.class) {

        if (genericOp == LT) {
          opcode = 161;   //if_icmplt
        } else if (genericOp == GT) {
          opcode = 163;   //if_icmpgt
        } else if (genericOp == LE) {
          opcode = 164;   //if_icmple
        } else if (genericOp == GE) {
          opcode = 162;   //if_icmpge
        } else {
          throw new FatalInternalException("Bad op: " + genericOp);
        }
      } else { //Types are floating point etc.

        // Here the compare instruction has already left -1, 0 or 1, so the branch tests that value
        // against zero; < and <= use dcmpg/fcmpg so that, as in Java, NaN compares false.
        if (genericOp == LT) {
          opcode = 155;   //iflt
        } else if (genericOp == GT) {
          opcode = 157;   //ifgt
        } else if (genericOp == LE) {
          //We compare as a > and reverse the logic.
          opcode = 157;   //ifgt
          reverseFlag = false;
        } else if (genericOp == GE) {
          //We compare as a < and reverse the logic.
          opcode = 155;   //iflt
          reverseFlag = false;
        } else {
          throw new FatalInternalException("Bad op: " + genericOp);
        }
        if (operationType == String.class) {
          return getStringInstructions(match, cf, opcode, reverseFlag);
        } else if (operationType == double.class) {
          match = match.append(Insn.create(genericOp == LT || genericOp == LE ? 152 : 151)); //dcmpg : dcmpl
        } else if (operationType == float.class) {
          match = match.append(Insn.create(genericOp == LT || genericOp == LE ? 150 : 149)); //fcmpg : fcmpl
        } else if (operationType == long.class) {
          match = match.append(Insn.create(148));   //lcmp
        } else {
          throw new FatalInternalException("Bad type: " + operationType);
        }
      }
      return branchToBoolean(match, opcode, reverseFlag);
    }

    String operatorImage() {
      switch (genericOp) {
        case LT: return "<";
        case GT: return ">";
        case LE: return "<=";
        case GE: return ">=";
        default: throw new FatalInternalException("Bad relational operator: " +
                                                  genericOp);
      }
    }

    //Compare two Strings, with null less than any String, leaving -1, 0 or
    //1 style result on the stack, and convert it to a boolean.
    private Insn getStringInstructions(Insn match, ClassFile cf, int opcode,
                                       boolean reverseFlag) {

      InsnTarget case1 = new InsnTarget();
      InsnTarget case2 = new InsnTarget();
      InsnTarget case3 = new InsnTarget();
      InsnTarget bottom = new InsnTarget();
      // The stack holds op1 then op2. This yields 0 when both are null, 1 when only op2 is null,
      // -1 when only op1 is null, and compareTo otherwise, so null sorts below any String.
      Insn cond = branchToBoolean(match.append(Insn.create(92))            //dup2
                                       .append(Insn.create(199, case1))    //ifnonnull
                                       .append(Insn.create(88))            //pop2
                                       .append(Insn.create(199, case2))    //ifnonnull
                                       .append(Insn.create(3))             //iconst_0
                                       .append(Insn.create(167, bottom))   //goto
                                       .append(case2)
                                       .append(Insn.create(4))             //iconst_1
                                       .append(Insn.create(167, bottom))   //goto
                                       .append(case1)
                                       .append(Insn.create(199, case3))    //ifnonnull
                                       .append(Insn.create(88))            //pop2
                                       .append(Insn.create(2))             //iconst_m1
                                       .append(Insn.create(167, bottom))   //goto
                                       .append(case3)
                                       .append(Insn.create(182,            //invokevirtual
                                                           cf.pool()
                                               .addMethodRef("java/lang/String",
                                                             "compareTo",
                                                             "(Ljava/lang/String;)I")))
                                       .append(bottom),
                                  opcode,
                                  reverseFlag);
      return cond;
    }
  } //class Relational



  //--------------------------- Equality ----------------------------------
  //Represents an equality (==, !=) expression.
  public class Equality extends BinaryExpr {

    public Equality(int pos, byte genericOperator, Expr op1, Expr op2) {
      super(pos, genericOperator, op1, op2);

      if (genericOperator != EQ && genericOperator != NE) {
        throw new FatalInternalException("Bad equality operator: " +
                                         genericOperator);
      }

      Class type1 = op1.getResultType();
      Class type2 = op2.getResultType();

      if (typesMismatched(type1, type2)) {
        error(new int[] {op1.pos, pos, op2.pos},
      "Type mismatch in equality expression; operand types: "
          + quote(type1) + " and " + quote(type2));
      }

      // Booleans compare as ints. Numerics are promoted. String pairs use equals. Any other
      // reference pair is compared by identity.
      if (type1 == boolean.class) {
        operationType = boolean.class;
      } else if (isNumericType(type1)) {
        operationType = doBinaryNumericPromotions();
      } else if (type1 == String.class && type2 == String.class ||
                 type1 == String.class && type2 == null ||
                 type1 == null && type2 == String.class) {
                operationType = String.class;

      } else {
        //Other references are compared by identity.
        operationType = Object.class;
      }
    }

    public Class getResultType() {
      return boolean.class;
    }

    String operatorImage() {
      return genericOp == EQ ? "==" : "!=";
    }


    public Expr getFoldedExpr() {
      boolean result = false;   //The answer.
      op1 = op1.getFoldedExpr();
      op2 = op2.getFoldedExpr();

      if (op1 instanceof Literal && op2 instanceof Literal) {
        //Fold out value based on the literal value of this expression.
        Literal l1 = (Literal)op1;
        Literal l2 = (Literal)op2;

        if (operationType == boolean.class) {
          result = l1.booleanValue() == l2.booleanValue();
        } else if (operationType == int.class) {
          result = l1.intValue() == l2.intValue();
        } else if (operationType == long.class) {
          result = l1.longValue() == l2.longValue();
        } else if (operationType == float.class) {
          result = l1.floatValue() == l2.floatValue();
        } else if (operationType == double.class) {
          result = l1.doubleValue() == l2.doubleValue();
        } else if (operationType == String.class) {
          // With a null literal on the left the result is true only if the right is null as well.
          result = l1.getResultType() == null ?
                    l2.getResultType() == null ? true : false :
                    l1.stringValue().equals(l2.stringValue());
        } else if(!operationType.isPrimitive()) {
          result = l1.value == l2.value;
        } else {
            throw new FatalInternalException("Bad type: " + operationType);
        }
        result = genericOp == NE ? !result : result;
        return new Literal(op1.pos, new Boolean(result));
      } else {
        return this;
      }
    }

    //See comment in parent.
    QueryEvalNode collOpt() {
      Expr invariantSubExpr = op1.isInvariant() ? op1 : op2.isInvariant() ?
                                                        op2 : null;
      if (invariantSubExpr == null) {
        return new FilterEvalNode(new CollectionEvalNode(), this);
      }
      Expr varyingSubExpr = op1 == invariantSubExpr ? op2 : op1 ;
      // Equality does not need an ordered index, unlike the relational operators.
      IndexDescriptor index = varyingSubExpr.getIndex(false);
      if (index == null) {
        return new FilterEvalNode(new CollectionEvalNode(), this);
      }
      return new IndexFilterEvalNode(elementType,
                                     index.elementClass(),
                                     index.pathString(),
                                     varyingSubExpr,
                                     invariantSubExpr,
                                     genericOp);
    }


    Expr notOpt(boolean operand) {
      if (operand) {
        byte logicalOp = 0;
        switch (genericOp) {
          case EQ:
            logicalOp = NE; break;
          case NE:
            logicalOp = EQ; break;
          default: throw new FatalInternalException("Bad op: " + genericOp);
        }
        //We share ops with the previous expression.
        return new Equality(pos, logicalOp, op1, op2);
      }
      return this;
    }


    Insn getInstructions(Insn match, ClassFile cf, boolean support64){

      match = op1.getInstructions(match, cf, support64);
      match = op2.getInstructions(match, cf, support64);

      if (genericOp != EQ && genericOp != NE) {
        throw new FatalInternalException("Bad op: " + genericOp);
      }

      int opcode = 0;

      if (operationType == String.class) {
        return getStringInstructions(match, cf);
      } else if (operationType == boolean.class ||
                 operationType == byte.class ||
                 operationType == short.class ||
                 operationType == char.class ||
                 operationType == int.class) {

        opcode = genericOp == EQ ? 159 : 160;   //if_icmpeq : if_icmpne

      } else if (!operationType.isPrimitive()){
        //An Object Type
        opcode = genericOp == EQ ? 165 : 166;   //if_acmpeq : if_acmpne
      } else { //Types are floating point etc.

        if (operationType == double.class) {
          match = match.append(Insn.create(151));   //dcmpl
        } else if (operationType == float.class) {
          match = match.append(Insn.create(149));   //fcmpl
        } else if (operationType == long.class) {
          match = match.append(Insn.create(148));   //lcmp
        } else {
          throw new FatalInternalException("Unknown operation type: " +
                                           operationType);
        }
        opcode = genericOp == EQ ? 153 : 154;       //ifeq : ifne
      }
      return branchToBoolean(match, opcode, true);
    }

    //If the first String is null compare the references, otherwise use
    //String.equals().
    private Insn getStringInstructions(Insn match, ClassFile cf) {

      InsnTarget case1 = new InsnTarget();
      InsnTarget bottom = new InsnTarget();
      // If op1 is null the references are compared, so null == null is true and null == "a" is
      // false; otherwise String.equals decides, which also gives false for a null op2.
      Insn cond = branchToBoolean(match.append(Insn.create(92))        //dup2
                                       .append(Insn.create(87))        //pop
                                       .append(Insn.create(199, case1)),   //ifnonnull
                                  genericOp == EQ ? 165 : 166,         //if_acmpeq : if_acmpne
                                  true)
                       .append(Insn.create(167, bottom))               //goto
                       .append(case1)
                       .append(Insn.create(182,                        //invokevirtual
                                           cf.pool()
                                           .addMethodRef("java/lang/String",
                                                         "equals",
                                                         "(Ljava/lang/Object;)Z")));
      // equals leaves 1 or 0, so xor with 1 inverts it for !=.
      if (genericOp == NE) {
        cond = cond.append(Insn.create(4))                             //iconst_1
                   .append(Insn.create(130));                          //ixor
      }
      return cond.append(bottom);
    }
  } // class Equality


  //--------------------------- Bitwise ----------------------------------
  //Represents a bitwise op (&, |, ^) expression.
  public class Bitwise extends BinaryExpr {

    public Bitwise(int pos, byte genericOp, Expr op1, Expr op2) {
      super(pos, genericOp, op1, op2);

      switch (genericOp) {
        case AND:
        case OR:
        case XOR:
          break;
        default:
          throw new FatalInternalException("Bad bitwise operator: " +
                                           genericOp);
      }

      Class type1 = op1.getResultType();
      Class type2 = op2.getResultType();

      if (typesMismatched(type1, type2)) {
        error(new int[] {op1.pos, pos, op2.pos},
          "Types mismatched in bitwise operation; operand types: " +
          quote(type1) + " and " + quote(type2));
      }

      if (type1 != boolean.class && !isIntegralType(type1)) {
        error(op1.pos, "Operand must be a boolean or an integral type");
      }

      if (type2 != boolean.class && !isIntegralType(type2)) {
        error(op2.pos, "Operand must be a boolean or an integral type");
      }

      //On booleans the operation is done as boolean, with no promotion.
      if (type1 != boolean.class) {
        operationType = doBinaryNumericPromotions();
      } else {
        operationType = boolean.class;
      }

    }

    public Expr getFoldedExpr() {
      op1 = op1.getFoldedExpr();
      op2 = op2.getFoldedExpr();
      if (op1 instanceof Literal && op2 instanceof Literal) {

        Literal l1 = (Literal)op1;
        Literal l2 = (Literal)op2;

        if (operationType == boolean.class) {

          boolean bol1 = l1.booleanValue();
          boolean bol2 = l2.booleanValue();
          boolean bol = false;

          switch (genericOp) {
            case AND: bol = bol1 & bol2; break;
            case OR: bol = bol1 | bol2; break;
            case XOR: bol = bol1 ^ bol2; break;
          }
          return new Literal(op1.pos, new Boolean(bol));
        } else if (operationType == int.class) {

          int i1 = l1.intValue();
          int i2 = l2.intValue();
          int ints = 0;
          switch(genericOp) {
            case AND: ints = i1 & i2; break;
            case OR: ints = i1 | i2; break;
            case XOR: ints = i1 ^ i2; break;
          }
          return new Literal(op1.pos, new Integer(ints));
        } else if (operationType == long.class) {

          long i1 = l1.longValue();
          long i2 = l2.longValue();
          long longValue = 0;
          switch(genericOp) {
            case AND: longValue = i1 & i2; break;
            case OR: longValue = i1 | i2; break;
            case XOR: longValue = i1 ^ i2; break;
          }
          return new Literal(op1.pos, new Long(longValue));
        } else {
          throw new FatalInternalException("Bad type: " + operationType);
        }
      } else {
          return this;
      }
    }

    public Class getResultType() {
      return operationType;
    }

    final boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }

    //See comment in parent.
    public QueryEvalNode collOpt() {
      if (getResultType() != boolean.class) {
        badCollOptCall();
      }
      return new Equality(pos, EQ, this, new Literal(pos, new Boolean(true))).collOpt();
    }

    Expr notOpt(boolean operand) {
      if (getResultType() != boolean.class) {
        badNotOptCall();
      }
      return operand ? (Expr)new Unary(pos, LOGICAL_COMPLEMENT, this) : this;
    }

    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      match = op1.getInstructions(match, cf, support64);
      match = op2.getInstructions(match, cf, support64);
      int opcode = 0;
      if (operationType == boolean.class ||
          operationType == byte.class ||
          operationType == short.class ||
          operationType == char.class ||
          operationType == int.class) {

        switch (genericOp) {
          case AND:
            opcode = 126; break;   //iand
          case OR:
            opcode = 128; break;   //ior
          case XOR:
            opcode = 130; break;   //ixor
          default:
            throw new FatalInternalException("Bad op: " + genericOp);
        }
      } else if (operationType == long.class) {
        switch (genericOp) {
          case AND:
            opcode = 127; break;   //land
          case OR:
            opcode = 129; break;   //lor
          case XOR:
            opcode = 131; break;   //lxor
          default:
            throw new FatalInternalException("Bad op: " + genericOp);
        }
      } else {
        throw new FatalInternalException("Bad type: " + operationType);
      }
      return match.append(Insn.create(opcode));
    }

    String operatorImage() {
      switch (genericOp) {
        case AND: return "&";
        case OR: return "|";
        case XOR: return "^";
        default: throw new FatalInternalException("Bad op: " + genericOp);
      }
    }
  } //class Bitwise



  //--------------------------- Shift ----------------------------------
  //Represents a shift op (<<, >>, >>>) expression.
  public class Shift extends BinaryExpr {

    public Shift(int pos, byte genericOp, Expr op1, Expr op2) {
      super(pos, genericOp, op1, op2);

      switch (genericOp) {
        case LEFT_SHIFT:
        case RIGHT_SHIFT:
        case RIGHT_UNSIGNED_SHIFT:
          break;
        default:
          throw new FatalInternalException("Bad shift operator: " + genericOp);
      }

      Class type1 = op1.getResultType();
      Class type2 = op2.getResultType();

      if (!isIntegralType(type1)) {
        error(op1.pos, "Operand must be an integral type");
      }

      if (!isIntegralType(type2)) {
        error(op2.pos, "Operand must be an integral type");
      }

      // Each operand is promoted separately. The result type is op1's promoted type, not a binary
      // promotion, so int << long is int.
      this.op1 = unaryPromotion(op1);
      this.op2 = unaryPromotion(op2);
      operationType = this.op1.getResultType();
    }

    public Expr getFoldedExpr() {
      Expr result = this;       //The Expr result expression.

      op1 = op1.getFoldedExpr();
      op2 = op2.getFoldedExpr();

      if (op1 instanceof Literal && op2 instanceof Literal) {

        op1.getResultType();
        Class type2 = op2.getResultType();

        Literal l1 = (Literal)op1;
        Literal l2 = (Literal)op2;

        // The shift distance is applied by Java's own shift operators, which use only its low 5
        // (int) or 6 (long) bits. For example, 1 << 33 folds to 2.
        long lValue; //The shift distance.
        if (type2 == int.class) {
          lValue = l2.intValue();
        } else {
          lValue = l2.longValue();
        }

        if (operationType == int.class) {
          int i1 = l1.intValue();
          switch (genericOp) {
            case LEFT_SHIFT: result = new Literal(op1.pos, new Integer(i1 << lValue)); break;
            case RIGHT_SHIFT: result = new Literal(op1.pos, new Integer(i1 >> lValue)); break;
            case RIGHT_UNSIGNED_SHIFT: result = new Literal(op1.pos, new Integer(i1 >>> lValue)); break;
          }
        } else if (operationType == long.class) {
          long l11 = l1.longValue();
          switch (genericOp) {
            case LEFT_SHIFT: result = new Literal(op1.pos, new  Long(l11 << lValue)); break;
            case RIGHT_SHIFT: result = new Literal(op1.pos, new Long(l11 >> lValue)); break;
            case RIGHT_UNSIGNED_SHIFT: result = new Literal(op1.pos,new Long(l11 >>> lValue)); break;
          }
        } else {
          throw new FatalInternalException("Bad type: " + operationType);
        }
      }
      return result;
    }


    public Class getResultType() {
      return operationType;
    }

    final boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }

    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      match = op1.getInstructions(match, cf, support64);
      match = op2.getInstructions(match, cf, support64);

      int opcode = 0;

      if (operationType == byte.class ||
          operationType == short.class ||
          operationType == char.class ||
          operationType == int.class) {

        switch (genericOp) {
          case LEFT_SHIFT:
            opcode = 120; break;   //ishl
          case RIGHT_SHIFT:
            opcode = 122; break;   //ishr
          case RIGHT_UNSIGNED_SHIFT:
            opcode = 124; break;   //iushr
        }
      } else if (operationType == long.class) {
        switch (genericOp) {
          case LEFT_SHIFT:
            opcode = 121; break;   //lshl
          case RIGHT_SHIFT:
            opcode = 123; break;   //lshr
          case RIGHT_UNSIGNED_SHIFT:
            opcode = 125; break;   //lushr
        }
      } else {
        throw new FatalInternalException("Bad type: " + operationType);
      }
      return match.append(Insn.create(opcode));
    }

    String operatorImage() {
      switch (genericOp) {
        case LEFT_SHIFT: return "<<";
        case RIGHT_SHIFT: return ">>";
        case RIGHT_UNSIGNED_SHIFT: return ">>>";
        default: return null;
      }
    }
  } //class Shift



  //--------------------------- Arithmetic ----------------------------------
  //Represents a arithmetic (add, subtract, multiply, divide, remainder) expr.
  public class Arithmetic extends BinaryExpr {

    public Arithmetic(int pos, byte genericOp, Expr op1, Expr op2) {
      super(pos, genericOp, op1, op2);

      operationType = op1.getResultType();
      Class type1 = op1.getResultType();
      Class type2 = op2.getResultType();

      switch (genericOp) {
        case ADD:
          //ADD is a String concatenation if either operand is a String.
          if (isNumericType(type1) || type1 == String.class || type2 == String.class) {

            if (isNumericType(type2) || type1 == String.class || type2 == String.class) {

              break;
            }
            error(new int[] {pos, op2.pos},
              "Type must be numeric or String for this operator");
          }
          // For a non-String ADD error always throws, so control never falls through into the
          // numeric checks for MUL and the others.
          error(new int[] {op1.pos, pos},
              "Type must be numeric or String for this operator");

        case MUL:
        case DIV:
        case REM:
        case SUB: {

          if (!isNumericType(type1)) {
            error(new int[] {op1.pos, pos},
              "Type must be numeric for this operator");
          }

          if (!isNumericType(type2)) {
            error(new int[] {pos, op2.pos},
              "Type must be numeric for this operator");
          }
          break;
        }

        default:
          throw new FatalInternalException("Bad arithmetic operator: " +
                                           genericOp);

      }
      // Any String operand makes this concatenation; otherwise the usual numeric promotion
      // applies.
      if (!(type1 == String.class || type2 == String.class)) {
          operationType = doBinaryNumericPromotions();
      } else {
        operationType = String.class;
      }
    }

    public Expr getFoldedExpr() {
      op1 = op1.getFoldedExpr();
      op2 = op2.getFoldedExpr();

      if (!(op1 instanceof Literal && op2 instanceof Literal)) {
          return this;
      }

      //Fold out the operation and return the constant result.
      Literal l1 = (Literal)op1;
      Literal l2 = (Literal)op2;
      Object constantValue = null;

      if (operationType == int.class) {
        int i1 = l1.intValue();
        int i2 = l2.intValue();
        int intValue = 0;
        switch (genericOp) {
          case MUL:
            intValue = i1 * i2; break;
          case DIV:
            // Integer division by a literal zero throws ArithmeticException while folding, not
            // when the query runs.
            intValue = i1 / i2; break;
          case REM:
            intValue = i1 % i2; break;
          case ADD:
            intValue = i1 + i2; break;
          case SUB:
            intValue = i1 - i2; break;
          default:
            break; //never reaches here
        }
        constantValue = new Integer(intValue);
      } else if (operationType == long.class) {

        long l11 = l1.longValue();
        long l22 = l2.longValue();
        long longValue = 0;
        switch (genericOp) {
          case MUL:
            longValue = l11 * l22; break;
          case DIV:
            longValue = l11 / l22; break;
          case REM:
            longValue = l11 % l22; break;
          case ADD:
            longValue = l11 + l22; break;
          case SUB:
            longValue = l11 - l22; break;
          default:
            break; //never reaches here
        }
        constantValue = new Long(longValue);
      } else if (operationType == float.class) {

        float f1 = l1.floatValue();
        float f2 = l2.floatValue();
        float floatValue = 0;
        switch (genericOp) {
          case MUL:
            floatValue = f1 * f2; break;
          case DIV:
            floatValue = f1 / f2; break;
          case REM:
            floatValue = f1 % f2; break;
          case ADD:
            floatValue = f1 + f2; break;
          case SUB:
            floatValue = f1 - f2; break;
          default:
            break; //never reaches here
        }
        constantValue = new Float(floatValue);
      } else if (operationType == double.class) {
        double d1 = l1.doubleValue();
        double d2 = l2.doubleValue();
        double doubleValue = 0;
        switch (genericOp) {
          case MUL:
            doubleValue = d1 * d2; break;
          case DIV:
            doubleValue = d1 / d2; break;
          case REM:
            doubleValue = d1 % d2; break;
          case ADD:
            doubleValue = d1 + d2; break;
          case SUB:
            doubleValue = d1 - d2; break;
        }
        constantValue = new Double(doubleValue);
      } else if (operationType == String.class) {
          // The String operand supplies stringValue and the other operand is concatenated through
          // its boxed value. For example, "a" + 1 folds to "a1".
          if (l1.getResultType() == String.class) {
              constantValue = new String(l1.stringValue() + l2.value);
          } else {
              constantValue = new String(l1.value + l2.stringValue());
          }
      } else {
          throw new FatalInternalException("Bad type: " + operationType);
      }
      return new Literal(op1.pos, constantValue);
    }

    public Class getResultType() {
      return operationType;
    }

    final boolean isInvariant() {
      return op1.isInvariant() && op2.isInvariant();
    }

    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      if (operationType == String.class) {
        return getStringInstructions(match, cf, support64);
      }
      match = op1.getInstructions(match, cf, support64);
      match = op2.getInstructions(match, cf, support64);
      int opcode = 0;

      if (operationType == byte.class ||
          operationType == short.class ||
          operationType == char.class ||
          operationType == int.class) {

        switch (genericOp) {
          case MUL:
            opcode = 104; break;   //imul
          case DIV:
            opcode = 108; break;   //idiv
          case REM:
            opcode = 112; break;   //irem
          case ADD:
            opcode = 96; break;    //iadd
          case SUB:
            opcode = 100; break;   //isub
        }
      } else if (operationType == long.class) {

        switch (genericOp) {
          case MUL:
            opcode = 105; break;   //lmul
          case DIV:
            opcode = 109; break;   //ldiv
          case REM:
            opcode = 113; break;   //lrem
          case ADD:
            opcode = 97; break;    //ladd
          case SUB:
            opcode = 101; break;   //lsub
        }
      } else if (operationType == float.class) {

        switch (genericOp) {
          case MUL:
            opcode = 106; break;   //fmul
          case DIV:
            opcode = 110; break;   //fdiv
          case REM:
            opcode = 114; break;   //frem
          case ADD:
            opcode = 98; break;    //fadd
          case SUB:
            opcode = 102; break;   //fsub
        }
      } else if (operationType == double.class) {
        switch (genericOp) {
          case MUL:
            opcode = 107; break;   //dmul
          case DIV:
            opcode = 111; break;   //ddiv
          case REM:
            opcode = 115; break;   //drem
          case ADD:
            opcode = 99; break;    //dadd
          case SUB:
            opcode = 103; break;   //dsub
        }
      } else {
        throw new FatalInternalException("Bad type: " + operationType);
      }
      return match.append(Insn.create(opcode));
    }


    //Generate new StringBuffer(String.valueOf(op1)).append(op2).toString().
    private Insn getStringInstructions(Insn match, ClassFile cf, boolean support64) {

      // Built as new StringBuffer(String.valueOf(op1)).append(op2).toString(), with the
      // valueOf and append that take each operand's type.
      ConstantPool cp = cf.pool();
      match = match.append(Insn.create(187,           //new
                                       cp.addClass("java/lang/StringBuffer")))
                   .append(Insn.create(89));          //dup
      match = op1.getInstructions(match, cf, support64);
      match = match.append(Insn.create(184,           //invokestatic
                           cp.addMethodRef("java/lang/String",
                                           "valueOf",
                                           "(" + stringArg(op1) + ")Ljava/lang/String;")))
                   .append(Insn.create(183,           //invokespecial
                           cp.addMethodRef("java/lang/StringBuffer",
                                           "<init>",
                                           "(Ljava/lang/String;)V")));
      match = op2.getInstructions(match, cf, support64);
      match = match.append(Insn.create(182,           //invokevirtual
                           cp.addMethodRef("java/lang/StringBuffer",
                                           "append",
                                           "(" + stringArg(op2) + ")Ljava/lang/StringBuffer;")));
      match = match.append(Insn.create(182,           //invokevirtual
                              cp.addMethodRef("java/lang/StringBuffer",
                                              "toString",
                                              "()Ljava/lang/String;")));
      return match;
    }

    //The parameter descriptor of the valueOf or append for op: byte and short go as int, and
    //any reference (or null) as Object.
    private String stringArg(Expr op) {
      Class c = op.getResultType();
      if (c == byte.class || c == short.class)
        return "I";
      return c != null && c.isPrimitive() ? Utilities.getClassSignature(c) : "Ljava/lang/Object;";
    }

    String operatorImage() {
      switch (genericOp) {
        case MUL: return "*";
        case DIV: return "/";
        case REM: return "%";
        case ADD: return "+";
        case SUB: return "-";
        default: return null;
      }
    }
 } //class Arithmetic


  //--------------------------- Unary ----------------------------------
  //Represents an unary expression (~, !, -).
  public class Unary extends UnaryExpr {

    byte genericUnaryOp;

    public Unary(int pos, byte genericUnaryOp, Expr operand) {
      super(pos, operand);
      this.genericUnaryOp = genericUnaryOp;
      boolean unacceptableOperand = true;
      // Promotion runs before the type check, so byte, short and char operands are accepted as
      // int.
      op = unaryPromotion(op);

      Class type = op.getResultType();

      //Check whether the operand type is acceptable for the operator.
      if (type == boolean.class) {

        if (genericUnaryOp == LOGICAL_COMPLEMENT) {
          unacceptableOperand = false;
        }

      } else if (type == int.class || type == long.class) {

        // int and long accept ~ and -, but not !.
        if (genericUnaryOp != LOGICAL_COMPLEMENT) {
          unacceptableOperand = false;
        }

      } else if (type == float.class || type == double.class) {

        if (genericUnaryOp == UNARY_MINUS) {
          unacceptableOperand = false;
        }
      }
      if (unacceptableOperand) {
        error(new int[] {pos, op.pos},
          "Illegal operand for operator");
      }
    }

    public Expr getFoldedExpr() {
      Expr retExpr = this;

      op = op.getFoldedExpr();
      Class resultType = op.getResultType();

      if (!(op instanceof Literal)) {
        return retExpr; //Type rules were already applied in constructor.
      }

      //Fold out the operation and return the appropriate constant.
      Literal operand = (Literal)op;
      Object folded = null;
      switch (genericUnaryOp) {
        case BITWISE_COMPLEMENT:
          if (resultType == int.class) {
            folded = new Integer(~operand.intValue());
          } else if (resultType == long.class) {
            folded = new Long(~operand.longValue());
          } else {
            throw new FatalInternalException("Bad type: " + resultType);
          }
          break;
        case LOGICAL_COMPLEMENT:
          folded = new Boolean(!operand.booleanValue());
          break;
        case UNARY_MINUS:
          if (resultType == int.class) {
            // Negating MIN_VALUE gives MIN_VALUE again, so the value is kept unchanged.
            if (operand.intValue() == Integer.MIN_VALUE) {
              //can not negate
              folded = new Integer(operand.intValue());
            } else {
              folded = new Integer(-operand.intValue());
            }
          } else if (resultType == long.class) {
            if (operand.longValue() == Long.MIN_VALUE) {
              //can not negate
              folded = new Long(operand.longValue());
            } else {
              folded = new Long(-operand.longValue());
            }
          } else if (resultType == float.class) {
            folded = new Float(-operand.floatValue());
          } else if (resultType == double.class) {
            folded = new Double(-operand.doubleValue());
          } else {
            throw new FatalInternalException("Bad type: " + resultType);
          }
          break;
        default:
          throw new FatalInternalException("Bad op: " + genericUnaryOp);
      }

      retExpr = new Literal(op.pos, folded);
      return retExpr;
    }


    public Class getResultType() {
      return op.getResultType();
    }

    boolean isInvariant(){
      return op.isInvariant();
    }

    //See comment in parent.
    QueryEvalNode collOpt() {
      // Only '!' yields a boolean, so only '!' can be a predicate.
      if (genericUnaryOp != LOGICAL_COMPLEMENT) {
        badCollOptCall();
      }
      return new FilterEvalNode(new CollectionEvalNode(), this);
    }

    //Return a logically equivalent expression where operand == ?
    //!this : this
    Expr notOpt(boolean operand) {
      if (genericUnaryOp != LOGICAL_COMPLEMENT) {
        badNotOptCall();
      }
      //If operand is true then remove !, otherwise recurse.
      if (operand) {
        //Convert !(this) to this.
        op.notOpt(false);
        //Collapse to operands
        return op;
      } else {
        // Pushes the negation into the operand. For example, !(a < b) becomes a >= b.
        return op.notOpt(true);
      }
    }

    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      match = op.getInstructions(match, cf, support64);
      int opcode;
      Class resultType = getResultType();
      if (genericUnaryOp == UNARY_MINUS) {
        if (resultType == byte.class ||
            resultType == short.class ||
            resultType == char.class ||
            resultType == int.class) {
          opcode = 116;   //ineg
        } else if (resultType == long.class) {
          opcode = 117;   //lneg
        } else if (resultType == float.class) {
          opcode = 118;   //fneg
        } else if (resultType == double.class) {
          opcode = 119;   //dneg
        } else {
          throw new FatalInternalException("Bad UNARY_MINUS type: " +
                                           resultType);
        }
        return match.append(Insn.create(opcode));
      } else if (genericUnaryOp == LOGICAL_COMPLEMENT) {
        if (resultType != boolean.class) {
          throw new FatalInternalException("Bad LOGICAL_COMPLEMENT type: " +
                                           resultType);
        }
        // !x on a 0/1 boolean is x xor 1.
        return match.append(Insn.create(4))      //iconst_1
                    .append(Insn.create(130));   //ixor
      } else if (genericUnaryOp == BITWISE_COMPLEMENT) {
        Insn bitwiseInsn;

        if (resultType == byte.class ||
            resultType == short.class ||
            resultType == char.class ||
            resultType == int.class) {
          // ~x is done as x xor -1, since there is no single complement instruction.
          bitwiseInsn = match.append(Insn.create(2))      //iconst_m1
                             .append(Insn.create(130));   //ixor
        } else if (resultType == long.class) {
          bitwiseInsn = match.append(InsnUtils.longConstant(-1L, cf.pool()))
                             .append(Insn.create(131));   //lxor
        } else {
          throw new FatalInternalException("Bad BITWISE_COMPLEMENT type: " +
                                           resultType);
        }

        return bitwiseInsn;
      } else {
        throw new FatalInternalException("Bad op: " + genericUnaryOp);
      }
    }

    //For debugging.
    public String toString() {
      String opStr = identityToString() + ": operator=";
      switch (genericUnaryOp) {
        case BITWISE_COMPLEMENT: opStr += "~"; break;
        case LOGICAL_COMPLEMENT: opStr += "!"; break;
        case UNARY_MINUS: opStr += "-"; break;
        default: throw new FatalInternalException("Bad op: " + genericUnaryOp);
      }
      return opStr + ", " + super.toString();
    }

    //For printing.
    String toPrintString() {
      String printStr = "{";
      switch (genericUnaryOp) {
        case BITWISE_COMPLEMENT: printStr += "~"; break;
        case LOGICAL_COMPLEMENT: printStr += "!"; break;
        case UNARY_MINUS: printStr += "-"; break;
        default: throw new FatalInternalException("Bad op: " + genericUnaryOp);
      }
      printStr += " " + op.toPrintString() + "}";
      return printStr;
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      String printStr = indentedString(indent, toPrintString());
      if (printStr.length() > 80) {
        out.println(indentedString(indent, "{"));
        out.print(indentedString(indent, ""));
        switch (genericUnaryOp) {
          case BITWISE_COMPLEMENT: out.println("~"); break;
          case LOGICAL_COMPLEMENT: out.println("!"); break;
          case UNARY_MINUS: out.println("-"); break;
          default:
            throw new FatalInternalException("Bad op: " + genericUnaryOp);
        }
        op.print(out, indent+1);
        out.println(indentedString(indent, "}"));
      } else {
        out.println(printStr);
      }
    }
  } // class Unary



  //--------------------------- Cast ----------------------------------
  //Represents a cast expression.
  public class Cast extends UnaryExpr implements Lvalue {

    Class target;

    public Cast(int pos, Class target, Expr operand) {
      super(pos, operand);
      this.target = target;

      Class operandType = operand.getResultType();

      if (!canCast(operandType, target)) {
        error("Bad cast from " +
          quote(operandType) + " to " + quote(target));
      }
    }
    //Casts are not used for index lookup.
    public IndexDescriptor getIndex(boolean checkOrdered) {
      return null;
    }

    public String getIndexString() {
      return null;
    }

    public void setIndexString(String indexString) {
      throw new FatalInternalException(
                                "setIndexString(): invoked on a Cast expression");
    }

    public Class getResultType() {
      return target;
    }

    boolean isInvariant() {
      return op.isInvariant();
    }

    public Expr getFoldedExpr() {
      op = op.getFoldedExpr();
      Class operandType = op.getResultType();

      // A cast of the null literal, or a cast to the same type, is dropped.
      if (operandType == null || operandType == target) {
        return op;
      }

      // Reference casts stay in the tree so that code generation emits checkcast.
      if (!operandType.isPrimitive()) {
        //Leave object casts as is.
        return this;
      }

      Literal operand;        //The operand after folding.
      if (op instanceof Literal) {
        operand = (Literal)op;
      } else {
       return this;
      }

      //Target, operand are primitive types, fold out constant value.
      if (target == byte.class) {
        // Narrowing goes through intValue, so 300 cast to byte folds to 44.
        return new Literal(pos, new Byte((byte)operand.intValue()));
      } else if (target == short.class) {
        return new Literal(pos, new Short((short)operand.intValue()));
      } else if (target == char.class) {
        return new Literal(pos, new Character((char)operand.intValue()));
      } else if (target == int.class) {
        return new Literal(pos, new Integer(operand.intValue()));
      } else if (target == long.class) {
        return new Literal(pos, new Long(operand.longValue()));
      } else if (target == float.class) {
        return new Literal(pos, new Float(operand.floatValue()));
      } else if (target == double.class) {
        return new Literal(pos, new Double(operand.doubleValue()));
      }

      return this;

    }

    //Returns code to leave on the stack the result of converting the TOS
    //to the cast's target type.
    Insn getInstructions(Insn match, ClassFile cf, boolean support64){
      match = op.getInstructions(match, cf, support64);
      // A reference cast only needs checkcast; the operand's own code is already on the stack.
      if (!target.isPrimitive()) {
        return match.append(Insn.create(192,          //checkcast
                                        cf.pool().addClass(
                                                         Utilities.getClassVMName(target))));
      }

      Class operandType = op.getResultType();
      if (target == operandType) {
        return match;
      }

      //Check for simple conversions.
      if (target == long.class) {
        if (operandType == float.class) {
          return match.append(Insn.create(140));   //f2l
        } else if (operandType == double.class) {
          return match.append(Insn.create(143));   //d2l
        } else {
          return match.append(Insn.create(133));   //i2l
        }
      } else if (target == float.class) {
        if (operandType == long.class) {
          return match.append(Insn.create(137));   //l2f
        } else if (operandType == double.class) {
          return match.append(Insn.create(144));   //d2f
        } else {
          return match.append(Insn.create(134));   //i2f
        }
      } else if (target == double.class) {
        if (operandType == long.class) {
          return match.append(Insn.create(138));   //l2d
        } else if (operandType == float.class) {
          return match.append(Insn.create(141));   //f2d
        } else {
          return match.append(Insn.create(135));   //i2d
        }
      }

      //We are dealing with an int target.
      if (operandType == long.class) {
        match = match.append(Insn.create(136));    //l2i
      } else if (operandType == float.class) {
        match = match.append(Insn.create(139));    //f2i
      } else if (operandType == double.class) {
        match = match.append(Insn.create(142));    //d2i
      }

      //On the stack is an int.  Now do the final truncation.
      if (target == byte.class) {
        return match.append(Insn.create(145));     //i2b
      } else if (target == short.class) {
        return match.append(Insn.create(147));     //i2s
      } else if (target == char.class) {
        return match.append(Insn.create(146));     //i2c
      }
      return match;
    }

    //For debugging.
    public String toString() {
      return identityToString() + ": " +
             "target=" + target + ", " +
             super.toString();
    }

    //For printing.
    String toPrintString() {
      return "{(" + target.getName() + ") " + op.toPrintString() + "}";
    }

    //For printing.
    void print(PrintWriter out, int indent) {
      String printStr = indentedString(indent, toPrintString());
      if (printStr.length() > 80) {
        out.println(indentedString(indent, "{"));
        out.println(indentedString(indent, "(" + target.getName() + ")"));
        op.print(out, indent + 1);
        out.println(indentedString(indent, "}"));
      } else {
        out.println(printStr);
      }
    }

  } // class Cast

  /**
   * byte, char and short are widened to int by wrapping in a Cast; other types are returned
   * unchanged.
   */
  Expr unaryPromotion(Expr opand) {
    Class type = opand.getResultType();
    if (type == byte.class || type == char.class || type == short.class) {
      return new Cast(opand.pos, int.class, opand);
    }
    return opand;
  }
}
