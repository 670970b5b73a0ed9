/*
 * Builds at run time the bytecode of a subclass of Methods for one query, with the constant pool,
 * fields and methods assembled through the classfile library. Callers first register expressions
 * with addPredicate, addGetField and addExpression. Each becomes a private method numbered by a
 * counter for its kind, and the number returned is the index later used to reach it.
 * createClassBytes then adds a field per free variable, a no-arg constructor, public predicate,
 * getField and expression dispatchers that switch on that index, and a bind method that fills the
 * fields. createClass and createInstance define those bytes in a fresh QueryClassLoader, after
 * which the generator refuses further additions.
 */
package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionRange;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnLookupSwitch;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.SourceFileAttribute;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Generates a subclass of {@link com.zenvenix.util.query.Methods} which is used
 * to execute the query.
 *
 * @see com.zenvenix.util.query.Methods
 */
final public class MethodsGenerator implements VMConstants {
  /**
   * Shared by every generator and bumped only inside the synchronized nextClassName, so default
   * names differ within one loaded copy of this class, e.g. GeneratedClass1, then GeneratedClass2.
   */
  static private int nameCounter = 0;
  /**
   * Internal name of the generated class, used as the owner in every method and field reference
   * the dispatchers and bind emit, and as the name handed to the class loader, so these must
   * agree.
   */
  private String className;
  private ClassFile classFile;
  private FreeVariables freeVariables;
  /**
   * VM name of the member class; it is the parameter type of predicateN and getFieldN and the
   * target of their checkcasts.
   */
  private String thisClassName;
  /**
   * Each counter is both the index handed to the next added method and, once generation starts,
   * the number of cases in that kind's lookup switch.
   */
  private int numPredicates = 0;
  private int numGetFields = 0;
  private int numExpressions = 0;
  /**
   * Set when createClassBytes begins; every add method and createClassBytes itself check it first.
   */
  private boolean classCreated = false;
  /**
   * Filled on first use by coerceToType and reused after that.
   */
  static Class objectClass;

  public MethodsGenerator(FreeVariables freeVariables, Class memberClass,
			  String className) {

    this.className = className;
    // The superclass is fixed as Methods, whose constructor and noSuchIndex the generated code
    // calls.
    this.classFile = new ClassFile(className, "com/zenvenix/util/query/Methods");
    this.freeVariables = freeVariables;
    this.thisClassName = Utilities.getClassVMName(memberClass);
    // public | super
    this.classFile.setAccessFlags(33);
    this.classFile.attributes().addElement(
      new SourceFileAttribute(classFile.pool().addUtf8("SourceFile"),
			      classFile.pool().addUtf8("Generated.java")));
  }

  public MethodsGenerator(FreeVariables freeVariables, Class memberClass) {
    // Each call takes a new name from the shared counter.
    this(freeVariables, memberClass, nextClassName());
  }

  /**
   * Add a predicate.
   */
  public int addPredicate(QPT.Expr expr) {
    checkclassCreated();

    InsnTarget firstInsn = new InsnTarget();
    // Passing true asks the expression for code leaving an int truth value on the stack, which
    // ireturn then returns as the boolean result.
    Insn lastInsn = expr.getInstructions(firstInsn, classFile, true);
    lastInsn.append(Insn.create(172)); // ireturn

    // private method
    addMethod(2,
	      new StringBuffer().append("predicate").append(numPredicates).
	      toString(),
	      new StringBuffer().append("(L").append(thisClassName).
	      append(";)Z").toString(),
	      firstInsn);
    // Returns the value before incrementing: the first predicate gets index 0 and is compiled as
    // predicate0.
    return numPredicates++;
  }

  /**
   * Add a getField.
   */
  public int addGetField(QPT.Expr expr) {
    checkclassCreated();

    InsnTarget firstInsn = new InsnTarget();
    // Wrapping is needed because areturn needs a reference, so an int result is returned boxed in
    // a new Integer.
    Insn lastInsn = getInstructionsAsWrapper(expr, firstInsn, false);
    lastInsn.append(Insn.create(176)); // areturn

    // private method
    addMethod(2,
	      new StringBuffer().append("getField").append(numGetFields).
	      toString(),
	      new StringBuffer().append("(L").append(thisClassName).
	      append(";)Ljava/lang/Object;").toString(),
	      firstInsn);
    return numGetFields++;
  }

  /**
   * Add an expression.
   */
  public int addExpression(QPT.Expr expr) {
    checkclassCreated();

    InsnTarget firstInsn = new InsnTarget();
    Insn lastInsn = getInstructionsAsWrapper(expr, firstInsn, false);
    lastInsn.append(Insn.create(176)); // areturn

    // private method
    addMethod(2,
	      new StringBuffer().append("expression").append(numExpressions).
	      toString(),
	      "()Ljava/lang/Object;",
	      firstInsn);
    return numExpressions++;
  }

  /**
   * Create and instance of the class with an ODIQueryClassLoader.
   */
  public Methods createInstance(ClassLoader classLoader) {
    Class classClass = createClass(classLoader);

    // create an instance of the resulting class
    Methods result;
    try {
      // Works because createConstructor always emits a public no-arg constructor; instantiation
      // failures are rethrown as FatalInternalException.
      result = (Methods)classClass.newInstance();
    } catch (InstantiationException e) {
      throw new FatalInternalException(e.toString());
    } catch (IllegalAccessException e) {
      throw new FatalInternalException(e.toString());
    }

    return result;
  }

  /**
   * Create the class with an ODIQueryClassLoader.
   */
  public Class createClass(ClassLoader classLoader) {
    QueryClassLoader newClassLoader;
    Class result = null;

    // if the classLoader is null, just create a new one.
    if (classLoader == null) {
      newClassLoader = new QueryClassLoader();
    } else {
      // if a classLoader has been defined, then create a new one with it as
      // the parent.  If that constructor is not available, a new
      // QueryClassLoader is created without a parent.
      try {
	newClassLoader = new QueryClassLoader(classLoader);
      } catch (NoSuchMethodError e) {
	newClassLoader = new QueryClassLoader();
      }
    }

    // have that new class loader add our new class
    result = newClassLoader.addClass(className, createClassBytes());

    return result;
  }

  /**
   * Create the bytes of the generated class.
   */
  public byte[] createClassBytes() {
    // Check before setting the flag: a second call fails here, and once set, later add calls fail
    // too, since the dispatchers read the counters only now.
    checkclassCreated();
    classCreated = true;

    // The dispatchers below call the numbered methods added earlier by name and descriptor, so
    // those must exist before this point.
    createFields();
    createConstructor();
    createPredicate();
    createGetField();
    createExpression();
    createBind();

    byte[] bytes = null;
    try {
      bytes = classFile.getBytes();
    } catch (IOException e) {
      throw new FatalInternalException(e.toString());
    }

    // At debug level 10 or higher the assembled class is printed to standard error.
    if (Query.debugLevel() >= 10) {
      System.err.println("\nQuery debugging -- generated methods:");
      classFile.print(System.err);
    }
    
    return bytes;
  }

  private void createFields() {
    ConstantPool cp = classFile.pool();
    // Walks the same map as createBind, so every putfield there names a field declared here with
    // the same descriptor.
    Enumeration e = this.freeVariables.keys();
    while (e.hasMoreElements()) {
      String var = (String)e.nextElement();
      Class type = (Class)this.freeVariables.get(var);

      // private field
      classFile.addField
	(new ClassField
	 (2,
	  cp.addUtf8(var),
	  cp.addUtf8(Utilities.getClassSignature(type)),
	  new AttributeVector()));
    }
  }

  private void createConstructor() {
    InsnTarget firstInsn = new InsnTarget();
    Insn lastInsn = firstInsn;
    ConstantPool cp = classFile.pool();

    // Calls the no-arg Methods constructor on this, then returns.
    lastInsn.append(Insn.create(42)). // aload_0
      append(
       Insn.create(183, // invokespecial
		   cp.addMethodRef
		   ("com/zenvenix/util/query/Methods", "<init>", "()V"))).
      append(Insn.create(177)); // return

    addMethod(1, "<init>", "()V", firstInsn);

  }

  /**
   * Emits predicate(int index, Object obj): local 1 holds the index, local 2 the object, and local
   * 3 the object cast to the member class.
   */
  private void createPredicate() {
    InsnTarget firstInsn = new InsnTarget();
    Insn lastInsn = firstInsn;
    ConstantPool cp = classFile.pool();
	
    // Local 3 is stored as null before the cast so it holds a value on every path.
    Insn insnACONST_NULL = lastInsn.append(Insn.create(1)); // aconst_null

    InsnTarget catchStart = new InsnTarget();

    // cast the object argument to the member class, stored in local 3
    InsnTarget catchEnd = new InsnTarget();
    Insn insnGOTO = insnACONST_NULL.append(catchStart).
      append(Insn.create(78)). // astore_3
      append(Insn.create(44)). // aload_2
      append(Insn.create(192, cp.addClass(thisClassName))). // checkcast
      append(Insn.create(78)). // astore_3
      append(Insn.create(167, catchEnd)); // goto

    // a ClassCastException makes the predicate false
    InsnTarget catchTarget = new InsnTarget();
    // The handler pops the exception reference and returns false; catchEnd is placed after it so
    // the normal path's goto skips the handler.
    Insn insnICONST_0 = insnGOTO.append(catchTarget).
      append(Insn.create(87)). // pop
      append(Insn.create(3)). // iconst_0
      append(Insn.create(172)).append(catchEnd); // ireturn

    // create an ExceptionTable
    ExceptionTable exceptions = new ExceptionTable();
    // The guarded range runs from catchStart to catchEnd, which covers the null store and the
    // checkcast.
    exceptions.addElement
      (new ExceptionRange(catchStart, catchEnd, catchTarget,
			  cp.addClass("java/lang/ClassCastException")));

    lastInsn = insnICONST_0;

    // if there are no predicates, forego creating the switch, just
    // call noSuchIndex.
    if (numPredicates != 0) {
      InsnTarget defaultTarget = new InsnTarget();
      int[] matches = new int[numPredicates];
      InsnTarget[] targets = new InsnTarget[numPredicates];

      Insn last = null;
      // Every case block ends in ireturn, so appending the next target straight after the previous
      // block only places code and never falls through.
      for (int i = 0; i < numPredicates; i++) {
        matches[i] = i;
	targets[i] = new InsnTarget();
        if (last != null ) {
          last.append(targets[i]);
        }
	last = targets[i].append(Insn.create(42)). // aload_0
	  append(Insn.create(45)). // aload_3
	  append(Insn.create(183, // invokespecial
	     cp.addMethodRef(className,
	       new StringBuffer().append("predicate").append(i).toString(),
		      new StringBuffer().append("(L").append(thisClassName).
	      append(";)Z").toString()))).
	  append(Insn.create(172)); // ireturn
      }
      
      // Example with two predicates: predicate(1, obj) switches to targets[1], calls predicate1 on
      // the cast object and returns its result; index 5 goes to defaultTarget.
      lastInsn.append(Insn.create(27)). // iload_1
	append(new InsnLookupSwitch(defaultTarget, matches, targets)).
	append(targets[0]);
      lastInsn = last.append(defaultTarget);
    }

    // Default and empty case: noSuchIndex receives the index, and the iconst_0 and ireturn after
    // it give the method a normal exit for the verifier.
    lastInsn.append(Insn.create(27)). // iload_1
      append(Insn.create(184, // invokestatic
	     cp.addMethodRef("com/zenvenix/util/query/Methods", "noSuchIndex", "(I)V"))).
      append(Insn.create(3)). // iconst_0
      append(Insn.create(172)); // ireturn

    addMethod(1, "predicate", "(ILjava/lang/Object;)Z", 
	      firstInsn, exceptions);
  }

  private void createGetField() {
    InsnTarget firstInsn = new InsnTarget();
    Insn lastInsn = firstInsn;
    ConstantPool cp = classFile.pool();

    // Unlike createPredicate this dispatcher has no exception table, so a failed checkcast inside
    // a case propagates to the caller.
    if (numGetFields != 0) {
      InsnTarget defaultTarget = new InsnTarget();
      int[] matches = new int[numGetFields];
      InsnTarget[] targets = new InsnTarget[numGetFields];

      Insn last = null;
      for (int i = 0; i < numGetFields; i++) {
        matches[i] = i;
	targets[i] = new InsnTarget();
        if (last != null ) {
          last.append(targets[i]);
        }
	// Each case loads this and the object, casts the object to the member class and calls
	// getFieldN with it.
	last = targets[i].append(Insn.create(42)). // aload_0
	  append(Insn.create(44)). // aload_2
	  append(Insn.create(192, cp.addClass(thisClassName))). // checkcast
	  append(Insn.create(183, // invokespecial
	     cp.addMethodRef(className,
	       new StringBuffer().append("getField").append(i).toString(),
			      new StringBuffer().append("(L").
			      append(thisClassName).
			      append(";)Ljava/lang/Object;").toString()))).
	  append(Insn.create(176)); // areturn
      }
      
      lastInsn.
	append(Insn.create(27)). // iload_1
	append(new InsnLookupSwitch(defaultTarget, matches, targets)).
	append(targets[0]);
      lastInsn = last.append(defaultTarget);
    }

    // An unmatched index, or any index when no getFields exist, calls noSuchIndex and then returns
    // null.
    lastInsn.
      append(Insn.create(27)). // iload_1
      append(Insn.create(184, // invokestatic
	     cp.addMethodRef("com/zenvenix/util/query/Methods", "noSuchIndex", "(I)V"))).
      append(Insn.create(1)). // aconst_null
      append(Insn.create(176)); // areturn

    addMethod(1, "getField",
	      "(ILjava/lang/Object;)Ljava/lang/Object;", firstInsn);
  }

  private void createExpression() {
    InsnTarget firstInsn = new InsnTarget();
    Insn lastInsn = firstInsn;
    ConstantPool cp = classFile.pool();

    if (this.numExpressions != 0) {
      InsnTarget defaultTarget = new InsnTarget();
      int[] matches = new int[this.numExpressions];
      InsnTarget[] targets = new InsnTarget[this.numExpressions];

      Insn last = null;
      for (int i = 0; i < this.numExpressions; i++) {
        matches[i] = i;
	targets[i] = new InsnTarget();
        if (last != null ) {
          last.append(targets[i]);
        }
	// Each case only loads this and calls expressionN, since those methods take no argument.
	last = targets[i].append(Insn.create(42)). // aload_0
	  append(Insn.create(183, // invokespecial
	     cp.addMethodRef(className,
	       new StringBuffer().append("expression").append(i).toString(),
			      "()Ljava/lang/Object;"))).
	  append(Insn.create(176)); // areturn
      }
      
      lastInsn.
	append(Insn.create(27)). // iload_1
	append(new InsnLookupSwitch(defaultTarget, matches, targets)).
	append(targets[0]);
      lastInsn = last.append(defaultTarget);
    }

    lastInsn.
      append(Insn.create(27)). // iload_1
      append(Insn.create(184, // invokestatic
	     cp.addMethodRef("com/zenvenix/util/query/Methods", "noSuchIndex", "(I)V"))).
      append(Insn.create(1)). // aconst_null
      append(Insn.create(176)); // areturn

    addMethod(1, "expression",
	      "(I)Ljava/lang/Object;", firstInsn);
  }

  /**
   * Emits bind(FreeVariableBindings): for each free variable, the value is looked up by name with
   * TypedMap.get, coerced to the variable's type and stored in its field.
   */
  private void createBind() {
    InsnTarget firstInsn = new InsnTarget();
    Insn lastInsn = firstInsn;
    ConstantPool cp = classFile.pool();

    Enumeration e = this.freeVariables.keys();
    while (e.hasMoreElements()) {
      String var = (String)e.nextElement();
      Class type = (Class)this.freeVariables.get(var);

      // Example for a variable named x of type int: this, the bindings and "x" are loaded, get
      // returns an Object, coerceToType unboxes it through Integer.intValue, and putfield stores
      // it in field x.
      lastInsn =
	coerceToType
	  (lastInsn.
	    append(Insn.create(42)). // aload_0
	    append(Insn.create(43)). // aload_1
	    append(Insn.create(18, cp.addString(var))). // ldc
	    append(Insn.create(182, // invokevirtual
	      cp.addMethodRef("com/zenvenix/util/TypedMap", "get",
	      "(Ljava/lang/Object;)Ljava/lang/Object;"))), type).
	    append(Insn.create(181, // putfield
			    cp.addFieldRef(className, var, 
			      Utilities.getClassSignature(type))));
    }

    // Without free variables the method is just return.
    lastInsn.append(Insn.create(177)); // return
    
    addMethod(1, "bind",
	      "(Lcom/zenvenix/util/query/FreeVariableBindings;)V", firstInsn);
  }

  /**
   * Converts the Object on top of the stack to the given type and returns the new tail instruction
   * so callers can keep appending.
   */
  private Insn coerceToType(Insn insn, Class type) {
    ConstantPool cp = classFile.pool();

    if (type.isPrimitive()) {
      String wrapperName = getWrapperName(type);

      Insn lastInsn = insn;

      lastInsn = lastInsn.
	append(Insn.create(192, cp.addClass(wrapperName))); // checkcast
      // For int the call is Integer.intValue with descriptor built from the primitive's name and
      // signature, as type.getName() gives "int".
      lastInsn =
	lastInsn.
	  append(
		 Insn.create(182, // invokevirtual
		    cp.addMethodRef(wrapperName,
				    new StringBuffer().
				    append(type.getName()).
				    append("Value").toString(),
		      new StringBuffer().append("()").
		      append(Utilities.getClassSignature(type)).toString())));
      return lastInsn;
    } else {
      // An Object target needs no cast, since the stack value already has that type.
      if (type == (objectClass == null ? 
		   (objectClass = classForName("java.lang.Object")) : objectClass)) {
        return insn;
      } else {
        return insn.
          append(Insn.create(192, cp.addClass(Utilities.getClassVMName(type)))); // checkcast
      }
    }
  }

  /**
   * Generate instructions producing an object which represents the supplied
   * expression.  (Primitive attribute types are wrapped.)
   */
  private Insn getInstructionsAsWrapper(QPT.Expr expr, Insn startWith,
					boolean asBool) {
    Class type = expr.getResultType();
    // Reference types and expressions with no result type are emitted unchanged.
    if (type == null || !type.isPrimitive()) {
      return expr.getInstructions(startWith, classFile, asBool);
    }

    ConstantPool cp = classFile.pool();
    String wrapperName = getWrapperName(type);

    // The wrapper is created before the value: new and dup leave two references, the expression
    // pushes its value, and the constructor consumes one reference and the value, leaving the
    // wrapper. For int this is new Integer(value).
    return expr.getInstructions
      (startWith.
       append(Insn.create(187, cp.addClass(wrapperName))). // new
       append(Insn.create(89)), // dup
       classFile, asBool).
      append(Insn.create(183, // invokespecial
	     cp.addMethodRef(wrapperName,
	       "<init>", "(" + Utilities.getClassSignature(type) + ")V")));
  }

  /**
   * Covers the eight primitive value types; any other class, void included, raises
   * FatalInternalException.
   */
  private String getWrapperName(Class primitive) {
    if (primitive == Boolean.TYPE) {
      return "java/lang/Boolean";
    } else if (primitive == Byte.TYPE) {
      return "java/lang/Byte";
    } else if (primitive == Short.TYPE) {
      return "java/lang/Short";
    } else if (primitive == Character.TYPE) {
      return "java/lang/Character";
    } else if (primitive == Integer.TYPE) {
      return "java/lang/Integer";
    } else if (primitive == Long.TYPE) {
      return "java/lang/Long";
    } else if (primitive == Float.TYPE) {
      return "java/lang/Float";
    } else if (primitive == Double.TYPE) {
      return "java/lang/Double";
    } else {
      throw new FatalInternalException("Unknown primitive type: " +
				       primitive);
    }
  }


  private void addMethod(int access, String name, String descriptor,
			 Insn firstInsn) {
    // Methods added this way have no exception handlers.
    addMethod(access, name, descriptor, firstInsn, new ExceptionTable());
  }

  private void addMethod(int access, String name, String descriptor,
			 Insn firstInsn, ExceptionTable exceptions) {
    ConstantPool cp = classFile.pool();

    AttributeVector attrs = new AttributeVector();
    ClassMethod classMethod =
      new ClassMethod(access, cp.addUtf8(name), cp.addUtf8(descriptor), attrs);

    // The instruction chain and exception table go into a Code attribute attached before the
    // method joins the class file.
    attrs.addElement
      (new CodeAttribute
       (cp.addUtf8("Code"), 256, 10, firstInsn, exceptions,
	new AttributeVector()));

    classFile.addMethod(classMethod);
  }

  /**
   * Guards every step that changes the class file, so nothing is added once its bytes have been
   * produced.
   */
  void checkclassCreated() {
    if (classCreated) {
      throw new FatalInternalException("An class has already been created.");
    }
  }

  static final private synchronized String nextClassName() {
    nameCounter += 1;
    return "GeneratedClass"+nameCounter;
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
   * need no throws clause.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


}
