/*
 * Turns the expression text into a QPT tree in two passes. First, tokenize scans the whole string
 * into a token array that ends with one EOF token. Then a recursive-descent parser walks that
 * array with the index p, going from binary through unary and postfix down to primary. The QPT
 * given to parse is kept for the whole run: it builds the nodes, resolves names as they are read,
 * and takes the error reports, including those found while tokenizing. Each parse call
 * re-tokenizes and resets p, so no position carries over between calls.
 */
package com.zenvenix.util.query.parser;

import com.zenvenix.util.query.QPT;

import java.math.BigInteger;
import java.util.Vector;

/**
 * Parses a query expression or an index path into a QPT tree. The language is
 * a subset of Java expressions (literals, names, field and method selects,
 * casts, instanceof, unary and binary operators with Java's precedence) plus
 * the pattern-match operator <code>~~</code>. Names are resolved as they are
 * read. Errors are reported through the QPT, with 1-based columns.
 */
public class Parser {

  /**
   * Token kinds; EOF marks the single sentinel token placed after the last real token.
   */
  private static final int EOF = 0;
  private static final int IDENT = 1;        //Identifiers and keywords.
  private static final int LITERAL = 2;
  private static final int OP = 3;           //Operators and separators.

  //Operator tokens, longest first.
  private static final String[] OPERATORS = {
    ">>>=", "<<=", ">>=", ">>>", "&&", "||", "==", "!=", "<=", ">=", "<<",
    ">>", "~~", "++", "--", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=",
    "(", ")", ".", ",", "+", "-", "*", "/", "%", "<", ">", "!", "~", "&",
    "|", "^", "=", "?", ":", "[", "]"};

  //Binary operators by precedence level, lowest first; levels 0 and 1 are
  //the n-ary || and &&.
  private static final String[][] LEVELS = {
    {"||"}, {"&&"}, {"|"}, {"^"}, {"&"}, {"==", "!=", "~~"},
    {"<", ">", "<=", ">=", "instanceof"}, {"<<", ">>", ">>>"}, {"+", "-"},
    {"*", "/", "%"}};
  /**
   * Parallel to LEVELS: CODES[level][k] is the QPT code for LEVELS[level][k]. The 0 for instanceof
   * is never read, because binary builds an InstanceOf node for it instead. Levels 2 and 4 reuse
   * OR and AND, so | and & differ from || and && only by the node class built.
   */
  private static final byte[][] CODES = {
    {QPT.OR}, {QPT.AND}, {QPT.OR}, {QPT.XOR}, {QPT.AND},
    {QPT.EQ, QPT.NE, QPT.MATCH_PATTERN}, {QPT.LT, QPT.GT, QPT.LE, QPT.GE, 0},
    {QPT.LEFT_SHIFT, QPT.RIGHT_SHIFT, QPT.RIGHT_UNSIGNED_SHIFT},
    {QPT.ADD, QPT.SUB}, {QPT.MUL, QPT.DIV, QPT.REM}};

  /**
   * PRIMITIVES and PRIMITIVE_CLASSES are parallel; type() maps the name at index i to the class at
   * the same index.
   */
  private static final String[] PRIMITIVES = {
    "boolean", "byte", "char", "short", "int", "long", "float", "double"};
  private static final Class[] PRIMITIVE_CLASSES = {
    boolean.class, byte.class, char.class, short.class, int.class,
    long.class, float.class, double.class};
  /**
   * Hex digits of both cases, matched with indexOf in number and in unicode escapes.
   */
  private static final String HEX = "0123456789abcdefABCDEF";
  /**
   * Padded with spaces so that isKeyword's search for the word between spaces matches whole words
   * only. true, false and null are absent because the tokenizer turns them into literals.
   */
  private static final String KEYWORDS =
    " this super new instanceof void class boolean byte char short int long float double ";

  /**
   * One lexical token; image is the source text, except for the EOF token, whose image is the
   * phrase used in error messages.
   */
  private static class Token {
    int kind;
    int pos;                 //1-based column.
    String image;
    Object value;            //Value of a literal.
    boolean minOnly;         //2147483648 or 9223372036854775808L: legal only after unary -.

    Token(int kind, int pos, String image) {
      this.kind = kind;
      this.pos = pos;
      this.image = image;
    }
  }

  private final String text;
  /**
   * Set by parse and used by every later step to build nodes, resolve names and report errors.
   */
  private QPT qpt;
  /**
   * Filled by tokenize; its last element is always the EOF token.
   */
  private Token[] tokens;
  private int p;             //Index of the current token.

  /**
   * Only stores the text; tokenizing waits until parse, which supplies the QPT needed for error
   * reports.
   */
  public Parser(String queryExpression) {
    text = queryExpression;
  }

  /**
   * Returns the tree of the whole expression, with every name resolved and
   * nothing folded. Throws through qpt on any error.
   */
  public QPT.Expr parse(QPT qpt) {
    this.qpt = qpt;
    tokenize();
    p = 0;
    QPT.Expr e = expression();
    // Anything left after a complete expression, such as the ")" in "a)", is reported as
    // unexpected.
    if (tok().kind != EOF) {
      unexpected(tok(), null);
    }
    return e;
  }

  //------------------------------ Tokenizer ---------------------------------

  private void tokenize() {
    // Tokens are gathered in a Vector, then copied into the array that the parser indexes.
    Vector v = new Vector();
    int n = text.length();
    int i = 0;
    while (true) {
      while (i < n && Character.isWhitespace(text.charAt(i))) {
        i++;
      }
      if (i >= n) {
        break;
      }
      char c = text.charAt(i);
      int start = i;
      Token t;
      // Identifiers run over Java identifier characters. true, false and null become literals
      // here, with null keeping a null value, so the parser never treats them as names.
      if (Character.isJavaIdentifierStart(c)) {
        while (i < n && Character.isJavaIdentifierPart(text.charAt(i))) {
          i++;
        }
        String id = text.substring(start, i);
        t = new Token(IDENT, start + 1, id);
        if (id.equals("true") || id.equals("false")) {
          t.kind = LITERAL;
          t.value = Boolean.valueOf(id);
        } else if (id.equals("null")) {
          t.kind = LITERAL;
        }
      } else if (isDigit(c) || c == '.' && i + 1 < n && isDigit(text.charAt(i + 1))) {
        // A number starts with a digit, or with a dot followed by a digit. So ".5" is a number,
        // while a lone "." stays the select operator.
        t = new Token(LITERAL, start + 1, null);
        i = number(t, start);
      } else if (c == '"' || c == '\'') {
        // Strings and character literals share this loop. A line break or the end of the text
        // stops it without a closing quote, which is then reported as unterminated.
        StringBuffer sb = new StringBuffer();
        i++;
        while (i < n && text.charAt(i) != c && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
          if (text.charAt(i) == '\\') {
            i = escape(i, sb);
          } else {
            sb.append(text.charAt(i++));
          }
        }
        if (i >= n || text.charAt(i) != c) {
          qpt.error(start + 1, (c == '"' ? "Unterminated string" : "Unterminated character") + " literal");
        }
        i++;
        if (c == '"') {
          //Columns of a string start inside the quotes, so that pattern errors point at the character.
          t = new Token(LITERAL, start + 2, text.substring(start, i));
          t.value = sb.toString();
        } else {
          // For 'ab', sb holds two characters and the check reports it; an empty '' is reported
          // the same way.
          if (sb.length() != 1) {
            qpt.error(start + 1, "A character literal must hold exactly one character");
          }
          t = new Token(LITERAL, start + 1, text.substring(start, i));
          t.value = Character.valueOf(sb.charAt(0));
        }
      } else {
        // Operators are tried in table order, so the longer form wins: ">>>=" is taken whole
        // rather than as ">>" followed by ">=".
        String op = null;
        for (int k = 0; k < OPERATORS.length && op == null; k++) {
          if (text.startsWith(OPERATORS[k], i)) {
            op = OPERATORS[k];
          }
        }
        if (op == null) {
          qpt.error(start + 1, "Illegal character " + QPT.quote(String.valueOf(c)));
        }
        i += op.length();
        t = new Token(OP, start + 1, op);
      }
      v.addElement(t);
    }
    // The EOF token sits one column past the last character, so end-of-text errors point just
    // after the expression.
    v.addElement(new Token(EOF, n + 1, "end of expression"));
    tokens = new Token[v.size()];
    v.copyInto(tokens);
  }

  /**
   * Accepts ASCII digits only, unlike Character.isDigit, which also accepts digits of other
   * scripts.
   */
  private static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }

  //Reads the number starting at start into t and returns the index after it.
  private int number(Token t, int start) {
    int n = text.length();
    int i = start;
    int radix = 10;
    boolean floating = false;
    String digits;
    // For hex, digits excludes the 0x prefix, and a hex number never takes a fraction or an
    // exponent.
    if (text.startsWith("0x", i) || text.startsWith("0X", i)) {
      i += 2;
      while (i < n && HEX.indexOf(text.charAt(i)) >= 0) {
        i++;
      }
      digits = text.substring(start + 2, i);
      radix = 16;
    } else {
      while (i < n && isDigit(text.charAt(i))) {
        i++;
      }
      // A dot after the digits makes the number floating; digits after the dot are optional, so
      // "1." is a double.
      if (i < n && text.charAt(i) == '.') {
        floating = true;
        i++;
        while (i < n && isDigit(text.charAt(i))) {
          i++;
        }
      }
      // An exponent needs at least one digit after its optional sign, so "1e+" is malformed.
      if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
        floating = true;
        i++;
        if (i < n && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
          i++;
        }
        int e = i;
        while (i < n && isDigit(text.charAt(i))) {
          i++;
        }
        if (i == e) {
          qpt.error(start + 1, "Malformed floating-point literal");
        }
      }
      digits = text.substring(start, i);
      // A leading 0 on an integer of two or more characters means octal: "017" is 15, while "0"
      // stays decimal. "09" then fails in BigInteger and is reported as malformed.
      if (!floating && digits.length() > 1 && digits.charAt(0) == '0') {
        radix = 8;
      }
    }
    // The character after the digits, lower-cased, is read as a possible suffix; a space stands
    // for none.
    char suffix = i < n ? Character.toLowerCase(text.charAt(i)) : ' ';
    boolean isLong = false;
    // f or d makes a decimal number floating even without a dot or exponent, as in "2f". Hex skips
    // this test because f and d are hex digits and were already read into digits.
    if (radix != 16 && (suffix == 'f' || suffix == 'd')) {
      floating = true;
      i++;
    } else if (!floating && suffix == 'l') {
      // l marks a long only on an integer; in "1.5l" the l is left for the next check to report.
      isLong = true;
      i++;
    }
    // Any identifier character still following makes the number malformed, as in "12ab". So does a
    // number with no digits at all, as in "0x".
    if (i < n && Character.isJavaIdentifierPart(text.charAt(i)) || digits.length() == 0) {
      qpt.error(start + 1, "Malformed number");
    }
    t.image = text.substring(start, i);
    // digits stops before the suffix, so "2.5f" parses "2.5" as a Float; a d suffix or no suffix
    // gives a Double.
    if (floating) {
      if (suffix == 'f') {
        t.value = Float.valueOf(digits);
      } else {
        t.value = Double.valueOf(digits);
      }
      // Overflow shows up as Infinity, as for "1e400"; a value too small to represent becomes zero
      // with no error.
      if (t.value.toString().equals("Infinity")) {
        qpt.error(start + 1, "Floating-point number too large");
      }
      return i;
    }
    BigInteger v = null;
    try {
      v = new BigInteger(digits, radix);
    } catch (NumberFormatException e) {
      qpt.error(start + 1, "Malformed number");
    }
    // Decimal literals get one bit fewer, as positive values of a signed type. Hex and octal may
    // fill all bits, so 0xFFFFFFFF has bitLength 32 and becomes -1 through intValue.
    int bits = isLong ? 64 : 32;
    // minOnly marks the single decimal value 2^(bits-1), such as 2147483648 for an int. That value
    // passes the size check and is left for unary minus or primary to accept or refuse.
    t.minOnly = radix == 10 && v.equals(BigInteger.ONE.shiftLeft(bits - 1));
    // For example, 2147483649 has bitLength 32, which is more than the 31 allowed for a decimal
    // int, so it is too large.
    if (v.bitLength() > (radix == 10 && !t.minOnly ? bits - 1 : bits)) {
      qpt.error(start + 1, "Integer number too large");
    }
    // For 2147483648, intValue gives Integer.MIN_VALUE, and negating that in unary yields
    // MIN_VALUE again, which is exactly -2147483648.
    t.value = isLong ? (Object)Long.valueOf(v.longValue()) : Integer.valueOf(v.intValue());
    return i;
  }

  //Appends the character of the escape sequence at i to sb and returns the
  //index after it.
  private int escape(int i, StringBuffer sb) {
    int n = text.length();
    // Simple escapes: the letter's index in the first string picks the character at the same index
    // in the second. For example, t is at index 1, which gives a tab. At the end of the text, a
    // space is looked up instead, and it matches nothing.
    int k = "btnfr\"'\\".indexOf(i + 1 < n ? text.charAt(i + 1) : ' ');
    if (k >= 0) {
      sb.append("\b\t\n\f\r\"'\\".charAt(k));
      return i + 2;
    }
    int j = i + 1;
    // An octal escape that starts with 0 to 3 takes up to three digits, otherwise two, which keeps
    // the value within 0377. "\101" gives 65, while "\477" reads "\47" and leaves the 7 as a plain
    // character.
    if (j < n && text.charAt(j) >= '0' && text.charAt(j) <= '7') {
      int max = text.charAt(j) <= '3' ? 3 : 2;
      int v = 0;
      for (; j < n && j < i + 1 + max && text.charAt(j) >= '0' && text.charAt(j) <= '7'; j++) {
        v = v * 8 + text.charAt(j) - '0';
      }
      sb.append((char)v);
      return j;
    }
    if (j < n && text.charAt(j) == 'u') {
      while (j < n && text.charAt(j) == 'u') {
        j++;
      }
      int v = 0;
      int k2 = j;
      for (; k2 < n && k2 < j + 4 && HEX.indexOf(text.charAt(k2)) >= 0; k2++) {
        v = v * 16 + Character.digit(text.charAt(k2), 16);
      }
      if (k2 == j + 4) {
        sb.append((char)v);
        return k2;
      }
    }
    // The column reported is that of the backslash.
    qpt.error(i + 1, "Illegal escape sequence");
    return i;
  }

  //------------------------------ Parser ------------------------------------

  private Token tok() {
    return tokens[p];
  }

  /**
   * Clamps to the last token, the EOF, so isCast can look ahead any distance without bounds
   * checks.
   */
  private Token peek(int k) {
    return tokens[Math.min(p + k, tokens.length - 1)];
  }

  /**
   * Stays on EOF instead of moving past it, so repeated calls at the end keep returning the EOF
   * token.
   */
  private Token next() {
    Token t = tokens[p];
    if (t.kind != EOF) {
      p++;
    }
    return t;
  }

  /**
   * Checks the kind first, so an identifier or literal never counts as an operator.
   */
  private static boolean isOp(Token t, String op) {
    return t.kind == OP && t.image.equals(op);
  }

  private boolean at(String op) {
    return isOp(tok(), op);
  }

  /**
   * Example: "int" is found as " int " in KEYWORDS, while "in" is not, because of the surrounding
   * spaces.
   */
  private static boolean isKeyword(String id) {
    return KEYWORDS.indexOf(" " + id + " ") >= 0;
  }

  private void expect(String op) {
    if (!at(op)) {
      unexpected(tok(), QPT.quote(op));
    }
    next();
  }

  /**
   * Consumes the token before checking it, so the error names the token actually found.
   */
  private Token identifier() {
    Token t = next();
    if (t.kind != IDENT) {
      unexpected(t, "an identifier");
    }
    return t;
  }

  //Reports t, where expected (or null) was expected; the operators that the
  //query language refuses get their own message.
  private void unexpected(Token t, String expected) {
    String s = t.image;
    // Assignments all end in "=", so the four comparison operators are excluded first: "+=" and
    // "=" count as assignments, while "<=" does not.
    if (t.kind == OP) {
      if (s.endsWith("=") && !s.equals("==") && !s.equals("!=") &&
          !s.equals("<=") && !s.equals(">=")) {
        qpt.operatorNotSupported(t.pos, "assignment", s);
      } else if (s.equals("++") || s.equals("--")) {
        qpt.operatorNotSupported(t.pos, s.equals("++") ? "increment" : "decrement", s);
      } else if (s.equals("?")) {
        qpt.operatorNotSupported(t.pos, "conditional", "?:");
      } else if (s.equals("[")) {
        refuse(t, "array access ([])");
      }
    } else if (t.kind == IDENT && s.equals("new")) {
      refuse(t, "object creation (new)");
    }
    qpt.error(t.pos, (t.kind == EOF ? "Unexpected end of expression" :
                                      "Unexpected " + QPT.quote(s)) +
                     (expected == null ? "" : ", expected " + expected));
  }

  /**
   * Appends the query text, with the token's column highlighted, on a new line after the name of
   * the refused feature.
   */
  private void refuse(Token t, String what) {
    qpt.notSupported(what + '\n' + qpt.highlightedQueryExpression(t.pos));
  }

  /**
   * Parsing starts at the lowest-precedence level, ||.
   */
  private QPT.Expr expression() {
    return binary(0);
  }

  private QPT.Expr binary(int level) {
    // Past the last level, the operands are unary expressions.
    if (level == LEVELS.length) {
      return unary();
    }
    // The left operand is parsed at the next higher level first, so tighter operators bind first.
    // For "a + b * c", the right side of + is read as b * c.
    QPT.Expr e = binary(level + 1);
    if (level < 2) {
      //A chain of || or && becomes one n-ary node.
      if (!at(LEVELS[level][0])) {
        return e;
      }
      // The node takes the column of the first operator: "a || b || c" gives one OR node with
      // three operands.
      int pos = tok().pos;
      Vector operands = new Vector();
      operands.addElement(e);
      while (at(LEVELS[level][0])) {
        next();
        operands.addElement(binary(level + 1));
      }
      return qpt.new ConditionalAndOr(pos, CODES[level][0], operands);
    }
    // Other levels loop to build a left-associative chain, so "a - b - c" becomes (a - b) - c.
    while (true) {
      Token t = tok();
      // Scans this level's operators from the last one; k ends at -1 when the token is none of
      // them, which ends the chain.
      int k = LEVELS[level].length - 1;
      while (k >= 0 && (t.kind == LITERAL || !LEVELS[level][k].equals(t.image))) {
        k--;
      }
      if (k < 0) {
        return e;
      }
      next();
      // instanceof is the only identifier among the operators. Its right side is a type read by
      // type() rather than an operand, and the loop continues, so a later relational operator
      // takes the InstanceOf node as its left side.
      if (t.kind == IDENT) {
        e = qpt.new InstanceOf(t.pos, e, type());
        continue;
      }
      QPT.Expr e2 = binary(level + 1);
      byte code = CODES[level][k];
      // Levels 2 to 4 are |, ^ and &; level 5 is equality and ~~; 6 is relational; 7 is shifts;
      // and the default covers the arithmetic levels 8 and 9.
      switch (level) {
      case 2: case 3: case 4:
        e = qpt.new Bitwise(t.pos, code, e, e2);
        break;
      case 5:
        e = code == QPT.MATCH_PATTERN ? (QPT.Expr)qpt.new PatternMatch(t.pos, e, e2)
                                      : qpt.new Equality(t.pos, code, e, e2);
        break;
      case 6:
        e = qpt.new Relational(t.pos, code, e, e2);
        break;
      case 7:
        e = qpt.new Shift(t.pos, code, e, e2);
        break;
      default:
        e = qpt.new Arithmetic(t.pos, code, e, e2);
      }
    }
  }

  private QPT.Expr unary() {
    Token t = tok();
    // A minus directly before a numeric literal is merged into that literal; any other operand
    // gets a UNARY_MINUS node.
    if (isOp(t, "-")) {
      next();
      Token l = tok();
      if (l.kind == LITERAL && l.value instanceof Number) {
        //A negative number is one literal, as the index paths that QPT writes need.
        next();
        Object v = l.value;
        // The minOnly flag is not checked on this path, so this is the only place where 2147483648
        // or 9223372036854775808L is accepted.
        if (v instanceof Integer) {
          v = Integer.valueOf(-((Integer)v).intValue());
        } else if (v instanceof Long) {
          v = Long.valueOf(-((Long)v).longValue());
        } else if (v instanceof Float) {
          v = Float.valueOf(-((Float)v).floatValue());
        } else {
          v = Double.valueOf(-((Double)v).doubleValue());
        }
        // Selects after the negative number still go through postfix, as for any primary.
        return postfix(qpt.new Literal(t.pos, v));
      }
      return qpt.new Unary(t.pos, QPT.UNARY_MINUS, unary());
    } else if (isOp(t, "!")) {
      next();
      return qpt.new Unary(t.pos, QPT.LOGICAL_COMPLEMENT, unary());
    } else if (isOp(t, "~")) {
      next();
      return qpt.new Unary(t.pos, QPT.BITWISE_COMPLEMENT, unary());
    } else if (isOp(t, "~~")) {
      next();
      return qpt.new Unary(t.pos, QPT.BITWISE_COMPLEMENT,
                           qpt.new Unary(t.pos + 1, QPT.BITWISE_COMPLEMENT, unary()));
    } else if (isOp(t, "+")) {
      qpt.operatorNotSupported(t.pos, "unary plus", "+");
    } else if (isOp(t, "(") && isCast()) {
      next();
      Class type = type();
      expect(")");
      // The cast applies to a unary expression, so "(int) a + b" casts only a.
      return qpt.new Cast(t.pos, type, unary());
    }
    return postfix(primary());
  }

  //Tells whether the "(" at the current token starts a cast, as in Java.
  private boolean isCast() {
    // this, super and new start expressions, so they return false. Any other keyword, such as int,
    // is taken as a cast.
    Token t = peek(1);
    if (t.kind != IDENT || t.image.equals("this") || t.image.equals("super") ||
        t.image.equals("new")) {
      return false;
    }
    if (isKeyword(t.image)) {
      return true;
    }
    // Skips a dotted name such as a.b.c, then decides on what follows it.
    int i = 2;
    while (isOp(peek(i), ".") && peek(i + 1).kind == IDENT) {
      i += 2;
    }
    // A name followed by "[]" counts as a cast, and type() then refuses the array type.
    if (isOp(peek(i), "[") && isOp(peek(i + 1), "]")) {
      return true;
    }
    // After the ")", a cast needs an operand that cannot continue a binary expression. "(A) b",
    // "(A) (b)" and "(A) !b" are casts; "(a) - b" and "(a) instanceof B" are not.
    Token n = peek(i + 1);
    return isOp(peek(i), ")") &&
           (n.kind == LITERAL || n.kind == IDENT && !n.image.equals("instanceof") ||
            isOp(n, "(") || isOp(n, "!") || isOp(n, "~"));
  }

  //Reads a primitive type or a class name.
  private Class type() {
    Token t = identifier();
    Class c = null;
    // Primitive names map through the parallel arrays; any other keyword is refused as a type.
    for (int i = 0; i < PRIMITIVES.length; i++) {
      if (PRIMITIVES[i].equals(t.image)) {
        c = PRIMITIVE_CLASSES[i];
      }
    }
    if (c == null) {
      if (isKeyword(t.image)) {
        unexpected(t, "a type name");
      }
      // Class names may be dotted; QPT resolves the whole name once every part has been selected.
      QPT.Name name = qpt.new Name(t.pos, t.image);
      while (at(".")) {
        next();
        name.select(identifier().image);
      }
      c = name.resolveToType();
    }
    if (at("[")) {
      refuse(tok(), "array types");
    }
    return c;
  }

  private QPT.Expr primary() {
    Token t = next();
    if (t.kind == LITERAL) {
      // unary handles a minus before the literal before primary is reached, so a minOnly value
      // arriving here is bare, like 2147483648 alone, and is too large.
      if (t.minOnly) {
        qpt.error(t.pos, "Integer number too large");
      }
      return qpt.new Literal(t.pos, t.value);
    }
    if (isOp(t, "(")) {
      QPT.Expr e = expression();
      expect(")");
      return e;
    }
    if (t.kind != IDENT) {
      unexpected(t, null);
    }
    if (t.image.equals("this")) {
      return qpt.new ThisRef(t.pos);
    }
    if (t.image.equals("super")) {
      refuse(t, "super");
    }
    // A keyword such as int in operand position is unexpected.
    if (isKeyword(t.image)) {
      unexpected(t, null);
    }
    //A dotted name is resolved as a whole, since a prefix may name a class.
    QPT.Name name = qpt.new Name(t.pos, t.image);
    while (at(".")) {
      next();
      name.select(member().image);
    }
    if (at("[")) {
      refuse(tok(), "array access ([])");
    }
    // A following "(" makes the name a method call with the parsed arguments; otherwise the whole
    // name resolves to a field.
    return at("(") ? (QPT.Expr)name.resolveToMethod(arguments()) : name.resolveToField();
  }

  //Reads the identifier after a ".", refusing Outer.this, super and class literals.
  private Token member() {
    Token t = identifier();
    if (t.image.equals("this") || t.image.equals("super")) {
      refuse(t, "qualified " + t.image);
    } else if (t.image.equals("class")) {
      refuse(t, "class literals");
    } else if (isKeyword(t.image)) {
      unexpected(t, "an identifier");
    }
    return t;
  }

  //Applies the field and method selects that follow e.
  private QPT.Expr postfix(QPT.Expr e) {
    // Each select wraps the previous result, so a.f().g is resolved from left to right.
    while (at(".")) {
      Token dot = next();
      String id = member().image;
      // Only an Lvalue can be the target of a select; a select after something else, such as a
      // parenthesized sum, is reported at the dot.
      if (!(e instanceof QPT.Lvalue)) {
        qpt.error(dot.pos, "Members can only be selected from a field, a method result, a cast or this");
      }
      QPT.Name name = qpt.new Name((QPT.Lvalue)e, id);
      e = at("(") ? (QPT.Expr)name.resolveToMethod(arguments()) : name.resolveToField();
    }
    if (at("[")) {
      refuse(tok(), "array access ([])");
    }
    return e;
  }

  /**
   * Reads a parenthesized, comma-separated list that may be empty. Each argument is a full
   * expression, so commas separate arguments and never act as operators.
   */
  private Vector arguments() {
    Vector args = new Vector();
    expect("(");
    if (!at(")")) {
      args.addElement(expression());
      while (at(",")) {
        next();
        args.addElement(expression());
      }
    }
    expect(")");
    return args;
  }
}
