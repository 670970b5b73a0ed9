package com.zenvenix.util.query;

import com.zenvenix.util.CharIterator;
import com.zenvenix.util.StringCharIterator;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 *
 * <b>Overview</b> <p>
 *
 * The <code>PatternMatcher</code> class implements simple pattern matching
 * for characters of Unicode strings. Patterns are specified as Unicode strings.
 *
 * Within patterns:
 *
 * <ul compact="true">
 * <li> The <code>?</code> character matches any single character.
 * <li> The <code>*</code> character matches any sequence of characters.
 * <li> The escape character <code>&amp;</code> is used to escape the
 *      special pattern characters within a pattern so that the match semantics
 *      of the above wildcard characters can be turned off.
 * <li> The <code>&amp;i</code> sequence at the start of a pattern
 *      indicates that the match should be done in a case insensitive manner.
 *      Text characters are compared in lowercase, and literal characters
 *      (escaped or not) appearing in the pattern are converted to
 *      lowercase prior to pattern matching.
 * </ul>
 *
 * <p> Instances of this class are constructed with a caller-specified
 * pattern. A text of characters can be matched against a pattern by calling
 * one of the <code>match</code> methods.
 * <H4>Grammar</H4>
 * <pre>
 *    pattern ::= '&i' regexp
 *             |  regexp
 * </pre>
 *
 */
public final class PatternMatcher
{
  
  public static final char ONE_CHAR  = '?';
  public static final char MANY_CHARS  = '*';
  public static final char ESCAPE_CHAR = '&';
  public static final char CASE_INSENSITIVE_ESCAPE_CHAR = 'i';
  
  /**
   * Each of these becomes a literal token when it follows ESCAPE_CHAR; any other escaped character
   * except the leading i is rejected by parse.
   */
  public static final char[] CHARS_NEEDING_ESCAPE = { ONE_CHAR, MANY_CHARS, ESCAPE_CHAR, '[', ']', '(', ')', '|' };
  /**
   * parse rejects these unless they are escaped, although no matching rule gives them a meaning.
   */
  public static final char[] CHARS_ILLEGAL_UNESCAPED = { '[', ']', '(', ')', '|' };
  
  // Special input
  static final int ONE_INPUT            = 0x10000;
  /**
   * Wildcard tokens sit above 0xFFFF, so no char token can equal them; a token stream holds chars
   * 0..0xFFFF plus these two values.
   */
  static final int MANY_INPUTS          = 0x20000;
  /**
   * Marks a character that yields no token, such as the escape character itself or the i of a
   * leading &i.
   */
  static final int ILLEGAL_INPUT          = -1;
  
  /**
   * Parsed pattern.
   */
  DFA dfa;
  
  /**
   * true if pattern is case insensitive.
   */
  private boolean caseInsensitive;

  /**
   * <p> Debugging flag. Set when the System property
   * <i>com.zenvenix.util.query.PatternMatcher.debug</i> is <tt>true</tt>. </p>
   */
  static boolean debug = Boolean.getBoolean("com.zenvenix.util.query.PatternMatcher.debug");

  /**
   * Parse arguments and prints results.
   */
  public static void main (String[] arguments)
  {
    // The first argument is the pattern and must be present; each further argument is a text to
    // match against it.
    System.out.println("Pattern:\n  " + arguments[0]);
    
    PatternMatcher matcher;
    try { matcher = new PatternMatcher(arguments[0]); }
    catch (InvalidPatternException e)
    { System.out.println("Invalid pattern:\n  " + e.getMessage()); return; }
    
    if (arguments.length == 1) return;
    
    System.out.println("Match results:");
    for (int i = 1; i < arguments.length; i += 1)
      System.out.println("  " + arguments[i] + " => " + matcher.match(arguments[i]));
  }

  /**
   * Constructs a matcher for the given pattern. <i>pattern</i> can be
   * null, in which case, <i>match</i> methods always return a mismatch.
   *
   * @exception InvalidPatternException If pattern is not valid.
   */
  public PatternMatcher (String pattern)
  {
    // A null pattern leaves dfa null, which both match methods report as a mismatch.
    if (pattern != null) {
      // Parse pattern
      int[] tokenStream = parse(pattern);
      
      // Convert to automaton
      dfa = new DFA(tokenStream, isCaseInsensitive(pattern));
    }
  }

  /**
   * Attempts to match some text to this pattern. <i>text</i>'s
   * <i>hasNext</i> and <i>next</i> methods are repeatedly
   * invoked until the text is fully consumed, or a
   * pattern match/mismatch is established.
   *
   * @param text The character text to be matched.
   * @return true if the text matches the pattern.
   */
  public boolean match (CharIterator text)
  {
    // In debug mode the text is wrapped so every character read, the end of input and a null text
    // are logged; values and exceptions pass through unchanged.
    if (debug) {
      System.err.println("Debug matcher: Reading text:");
      final CharIterator source = text;
      text = new CharIterator () {
	  public boolean hasNext () {
	    return source.hasNext();
	  }
	  public char next () {
	    try {
	      char ch = source.next();
	      System.err.println("  " + inputString(ch));
	      return ch; }
	    catch (NoSuchElementException e) {
	      System.err.println("  Done");
	      throw e; }
	  }
	  public boolean isNull () {
	    boolean b = source.isNull();
	    if (b) System.err.println("  Null");
	    return b; } };
    }

    // Get pattern match result
    boolean result;
    // A null pattern or a null text never matches, and the DFA is not consulted.
    if (dfa == null) result = false;
    else if (text.isNull()) result = false;
    else result = dfa.match(text);

    if (debug)
      System.err.println("Debug matcher: Match result: " + result);
    return result;
  }

  /**
   * The stringCharIterator to avoid allocation during string match.
   */
  private StringCharIterator stringCharIterator;

  /**
   * Attempts to match a string to this pattern. A null string
   * never matches.
   *
   * @param text The character text to be matched.
   * @return true if the text matches the pattern.
   */
  public boolean match (String text)
  {
    boolean result;

    if (text == null) result = false;
    else if (dfa == null) result = false;
    else {
      // One iterator is reused across calls, so resetting it and matching with it must not
      // interleave between threads.
      synchronized (this) {
 	if (stringCharIterator == null) {
	  stringCharIterator = new StringCharIterator(text);
	} else {
	  stringCharIterator.reset(text);
	}
	result = dfa.match(stringCharIterator);
      }
    }

    if (debug) {
      System.err.println("Debug matcher: Text: " + text);
      System.err.println("Debug matcher: Match result: " + result);
    }
    return result;
  }

  /**
   * Returns constant text prefix of specified pattern.
   */
  public static String constantPrefix (String pattern)
  {
    if (pattern == null) return null;

    int[] tokenStream   = parse(pattern);
    boolean argCI     = isCaseInsensitive(pattern);
    int len        = tokenStream.length;

    // Collection stops at the first wildcard. For a case-insensitive pattern each literal becomes
    // the smaller code point of its two case forms, so "&iAb*" yields "AB".
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < len; i += 1) {
      int token = tokenStream[i];
      if (token == ONE_INPUT || token == MANY_INPUTS) break;
      char ch = (char) token;
      if (argCI) {
        char up = Character.toUpperCase(ch);
        char lo = Character.toLowerCase(ch);
        ch = (lo < up) ? lo : up;
      }
      result.append(ch);
    }
    
    return result.toString();
  }

  /**
   * Returns the literal text of a pattern of the form <i>*text</i> or
   * <i>*text*</i>, else returns null.<p> 
   * <b>Note</b>: a return of null indicates that the
   * literal text can not be determined for this pattern form.
   */
  public static String simpleSubstring(String pattern)
  {
    if (pattern == null) return null;

    int[] tokenStream   = parse(pattern);
    int len  		 = tokenStream.length;

    // Needs a leading * and at least one more token; "*" alone and patterns starting with a
    // literal return null.
    if (len < 2 || tokenStream[0] != MANY_INPUTS) {
      // Trivial case -- not simple
      return null; }

    // Drop trailing *
    if (tokenStream[len-1] == MANY_INPUTS) { len -= 1; }

    // Any wildcard between the leading * and the end means the pattern is not of the form *text or
    // *text*.
    for (int i = 1; i < len; i += 1) {
      if (tokenStream[i] >= 0 && tokenStream[i] < 0x10000) continue;
      // Not simple
      return null;
    }

    // For "**" len is 1 here, so the result is the empty string. A leading &i has already
    // lowercased the text.
    char[] result = new char[len-1];
    for (int i = 1; i < len; i += 1) result[i-1] = (char)tokenStream[i];
    return new String(result);
  }

  /**
   * Parses pattern to a token stream stored in an <tt>int</tt> array.
   * <tt>ONE_INPUT</tt> and <tt>MANY_INPUTS</tt> tokens represent the
   * respective pattern wildcards. A leading <i>&i</i> in the pattern
   * causes all non-wildcard tokens in the result to be lower-cased.
   *
   * @param pattern Pattern to be parsed.
   * @return Token stream of resulting tokens
   * @exception InvalidPatternException If pattern is not valid.
   */
  public static int[] parse (String pattern)
  {
    // A null pattern gives null, not an empty array.
    if (pattern == null) return null;

    // Indicator of whether to do case insensitive matching
    boolean ci = false;

    boolean escape  	 = false;
    int len       	 = pattern.length();
    int i		 = 0;
    int j                = 0;
    // Sized for one token per character; escapes produce fewer tokens, and the array is trimmed
    // below.
    int[] tokenStream     = new int[len];
    
    if (debug)
      System.err.println("Debug matcher: Parsing "
			+ "\"" + pattern + "\"");
    
    for (i = 0; i < len; i += 1) {
      // Get next character
      char ch = pattern.charAt(i);
      // Token for character
      int token = ILLEGAL_INPUT;
      // Set to true if token is a literal character
      boolean litOrCNorma = true;

      // An escape consumes the next character: a listed special becomes a literal, i sets case
      // insensitivity only as the second character, anything else is rejected.
      if (escape) {
	// Escaped
	if (member(ch, CHARS_NEEDING_ESCAPE))
          // Escaped special character is taken literally
	  token = ch;
	else if (ch == CASE_INSENSITIVE_ESCAPE_CHAR) {
	  // &i is only allowed at the start of the pattern
	  if (i != 1)
	    throw new InvalidPatternException("The escape sequence for " +
                                              "a case insensitive search, " +
					      "\"&i\", must appear at the " +
					      "start of the pattern.", i);
	  // Because &i is legal only at index 1, ci is set before any token is emitted and every later
	  // literal is lowercased.
	  ci = true;
	} else {
          throw new InvalidPatternException("The '" + ch +
                                            "' character is not " +
                                            "permitted after the "+
      					    "escape character '" + ESCAPE_CHAR +
      					    "'.", i);
        }
        escape = false;
      } else if (ch == ESCAPE_CHAR) {
	// Start escape
	escape = true;
      } else if (ch == ONE_CHAR) {
        token = ONE_INPUT;
        litOrCNorma = false;
      } else if (ch == MANY_CHARS) {
        token = MANY_INPUTS;
        litOrCNorma = false;
      } else if (member(ch, CHARS_ILLEGAL_UNESCAPED)) {
	throw new InvalidPatternException("The '" + ch +
					  "' character is only " +
					  "permitted after the "+
					  "escape character '" +
					  ESCAPE_CHAR +
					  "'.", i);
      } else {
        token = ch;
      }

      // Wildcards are never lowercased, and characters that yield ILLEGAL_INPUT add nothing to the
      // stream.
      if (token != ILLEGAL_INPUT) {
	if (litOrCNorma && ci) {
	  // Lowercase literal characters (but not wildcards)
	  token = Character.toLowerCase((char)token);
	}
        
	tokenStream[j++] = token;
      }
    }
    // A pattern ending in an unpaired escape is rejected, reporting the position of its last
    // character.
    if (escape)
      // Trailing escape character
      throw new InvalidPatternException("The pattern ends with the " +
                                        "escape character '" + ESCAPE_CHAR +
                                        "'.", len-1);
    
    // Example: "a&*b" has 4 characters but only 3 tokens, so the array is copied down to length 3.
    if (j != len) {
      // Escape characters produced no tokens, so tokenStream is too big
      int[] newToks = new int[j];
      System.arraycopy(tokenStream, 0, newToks, 0, j);
      tokenStream = newToks;
    }
    
    if (debug) {
      if (ci)
        System.err.println("Debug matcher: Pattern is case insensitive");
      System.err.print("Debug matcher: Parse result:");
      for (int t = 0; t < tokenStream.length; t += 1) {
        int token = tokenStream[t];
        System.err.print(' ');
        System.err.print(inputString(token));
      }
      System.err.println("");
    }
    
    return tokenStream;
  }
  
  /**
   * Returns <tt>true</tt> if pattern is case insensitive: does
   * its first two characters begin with<br>
   * <i>&i</i>.
   */
  public static boolean isCaseInsensitive (String pattern)
  {
    // Looks only at the raw first two characters; this agrees with parse, which accepts &i only at
    // that position.
    return (pattern != null &&
            pattern.length() >= 2 &&
            pattern.charAt(0) == ESCAPE_CHAR &&
            pattern.charAt(1) == CASE_INSENSITIVE_ESCAPE_CHAR);
  }
  
  /**
   * Returns <tt>true</tt> if <i>ch</i> is a member of <i>v</i>.
   */
  private static boolean member (char ch, char[] v)
  {
    for (int i = 0; i < v.length; i += 1)
      if (v[i] == ch) return true;
    return false;
  }
  
  /**
   * Converts a pattern token into a printable string.
   *
   * @param input One of:
   *              <ul>
   *              <li> An ordinary Unicode character.
   *              <li> <tt>ONE_INPUT</tt>
   *              <li> <tt>MANY_INPUTS</tt>
   *              </ul>
   * @return printable representation of input character.
   */
  static String inputString (int input)
  {
    if (input == ONE_INPUT) return "ONE";
    else if (input == MANY_INPUTS) return "MANY";
    else if (input < 256) return " '" + ((char)input) + '\'';
    else return "'\\u" + Integer.toHexString(input) + '\'';
  }
  
  /**
   * Base class for finite automata (both NFAs and DFAs).
   */
  
  abstract static class FA {
    
    /**
     * Number of states per state allocation.
     */
    private static final int STATES_INCREMENT = 20;
    
    /**
     * Number of state transitions per transition allocation.
     */
    private static final int TRANSITIONS_INCREMENT = 3;
    
    // Internal values
    
    protected static final int ILLEGAL_STATE = -1;
    
    // Stored with states
    
    protected static final int ACCEPT_NONE = 0;
    /**
     * ACCEPT_ANY includes the ACCEPT_FINAL bit, so OR-merging with updateStateAccepting lets ANY
     * override FINAL, and a merge never lowers a value.
     */
    protected static final int ACCEPT_FINAL = 1;
    protected static final int ACCEPT_ANY = 3;
    
    // Mask for state accepting field
    
    protected static final int ACCEPT_MASK = 3;
    
    // States
    
    /**
     * States array. Each element (state) is an array composed of all
     * state data. The first element of the state data is a bitstring
     * with two values packed into it:
     * <ul>
     * <li> bits 0-1 -- accepting value
     * <li> bits 2-31 -- number of state transitions
     * </ul>
     * Each state transition has two elements:
     * <ul>
     * <li> input character/meta input
     * <li> next state
     * </ul>
     * Transition <i>t</i> stores its input at index 1 + 2 * t and its
     * next state at index 2 + 2 * t.
     */
    private int[][] states = new int[STATES_INCREMENT][];
    
    // Number of states
    
    public int numStates;
    
    //
    // Populating -- Used by subclasses
    //
    
    /**
     * Adds a new state and returns it's index number.
     */
    final int addState ()
    {
      // When full, the states array grows by STATES_INCREMENT slots; the existing state arrays are
      // carried over by reference.
      if (numStates == states.length) {
        int[][] newStates = new int[numStates+STATES_INCREMENT][];
        System.arraycopy(states, 0, newStates, 0, numStates);
        states = newStates;
      }
      
      // A new state has room for TRANSITIONS_INCREMENT transitions, and its word 0 starts at zero:
      // ACCEPT_NONE with no transitions.
      int[] state = new int[1 + 2 * TRANSITIONS_INCREMENT];
      states[numStates] = state;
      
      return numStates++;
    }
    
    /**
     * Adds a transition to a state.
     */
    final void addTransition (int stateNum, int input, int nextStateNum)
    {
      int[] state = getStateData(stateNum);
      // Example: with 3 transitions the index is 7, equal to the initial length 7, so the state
      // grows to 13 ints.
      int index  = 1 + 2 * getStateNumTransitions(state);
      if (index == state.length) {
        // State data is full; grow it
        int[] newState = new int[state.length + 2 * TRANSITIONS_INCREMENT];
        System.arraycopy(state, 0, newState, 0, state.length);
        // The grown array must replace the stored one, since getStateData hands out the stored
        // reference.
        states[stateNum] = newState;
        // Sets state to widen state
        state = newState;
      }
      
      // Add new transition
      state[index  ] = input;
      state[index+1] = nextStateNum;
      incrStateNumTransitions(state);
    }
    
    //
    // State-accessor Methods
    //
    
    /**
     * Returns the state data for <i>stateNum</i>
     */
    final int[] getStateData (int stateNum)
    {
      return states[stateNum];
    }
    
    /**
     * Returns state's accepting value, ACCEPT_NONE, ACCEPT_FINAL or ACCEPT_ANY.
     */
    final static int getStateAccepting (int[] state)
    {
      return state[0] & ACCEPT_MASK;
    }
    
    /**
     * Merges an accepting value into state's accepting value.
     */
    final static void updateStateAccepting (int[] state, int accepting)
    {
      state[0] |= accepting;
    }

    /**
     * Returns state's number of transitions.
     */
    final static int getStateNumTransitions (int[] state)
    {
      // The shift drops the two accepting bits, leaving the transition count.
      return state[0] >> 2;
    }
    
    /**
     * Increments state's number of transitions by 1.
     */
    private static void incrStateNumTransitions (int[] state)
    {
      // Adding 4 adds one to the count in bits 2-31 without touching the accepting bits; for
      // example, FINAL with 2 transitions is 9 and becomes 13.
      state[0] += 4;
    }
    
    /**
     * Returns state's <i>index</i>'th transition input.
     */
    final static int getStateTransitionInput (int[] state, int index)
    {
      return state[1 + 2 * index];
    }
    
    /**
     * Returns state's <i>index</i>'th transition next state.
     */
    final static int getStateTransitionNext (int[] state, int index)
    {
      return state[2 + 2 * index];
    }
    
    //
    // Object methods
    //
    
    /**
     * Standard printer for FA objects, used in subclasses.
     */
    public final String toString ()
    {
      StringBuffer result = new StringBuffer(super.toString());
      result.append(" {\n");
      for (int stateNum = 0; stateNum < numStates; stateNum += 1) {
        int[] state = getStateData(stateNum);
        result.append("  ");
        result.append(stateNum);
        // Compared exactly, because ACCEPT_ANY also carries the FINAL bit.
        if (getStateAccepting(state) == ACCEPT_FINAL) {
          result.append(" (accepting final):\n");
        } else if (getStateAccepting(state) == ACCEPT_ANY) {
          result.append(" (accepting any):\n");
        } else {
          result.append(":\n");
        }
        int numTrans = getStateNumTransitions(state);
        for (int i = 0; i < numTrans; i += 1) {
          int input = getStateTransitionInput(state, i);
          int next  = getStateTransitionNext(state, i);
          result.append("    ");
          result.append(inputString(input));
          result.append(" => ");
          result.append(next);
          result.append('\n');
        }
      }
      result.append('}');
      return result.toString();
    }
  }

  /**
   * Nondeterministic finite automaton built from a token stream,
   * starting with one state as the current state.
   * <ul>
   * <li> For MANY, add a transition on meta input ONE_INPUT from
   *    current to current.
   * <li> For ONE or a character input, add a transition on that input
   *    to a new state, and make that new state current.
   * </ul>
   * The last current state accepts any remaining input if the last
   * token was MANY, otherwise it accepts only at end of input.
   */
  final static class NFA extends FA {
    
    /**
     * Example "a*b": 0 -a-> 1, 1 loops on ONE, 1 -b-> 2, and 2 accepts final. An empty token
     * stream gives one state accepting at end, so only empty text matches.
     */
    NFA (int[] tokenStream)
    {
      // Start with one state
      int current = addState();
      
      int length = tokenStream.length;

      // Remember last token
      int lastToken = -1;

      for (int i = 0; i < length; i += 1) {
	lastToken = tokenStream[i];
	// A * adds no state; it only makes the current state loop on any character.
	if (lastToken == MANY_INPUTS) {
	  // Self-loop on any
	  addTransition(current, ONE_INPUT, current);
	} else {
	  // Single transition
	  int next = addState();
	  addTransition(current, lastToken, next);
	  current = next;
	}
      }

      // Set accepting state based on last token value
      updateStateAccepting(getStateData(current),
                           (lastToken == MANY_INPUTS)
                           ? ACCEPT_ANY
                           : ACCEPT_FINAL);
      
      if (debug)
        System.err.println("Debug matcher: " + this);
    }
  }
  
  /**
   * Converts an NFA to a DFA. Each DFA state corresponds to the set
   * of NFA states reached after processing some input; these sets are
   * kept in hashtables keyed by the state set.
   */
  final static class DFA extends FA {
    private boolean caseInsensitive;
    
    /**
     * Subset construction: there are no empty transitions, so no closure step is needed.
     */
    DFA (int[] tokenStream, boolean caseInsensitive)
    {
      this.caseInsensitive = caseInsensitive;
      NFA nfa = new NFA(tokenStream);

      // All encountered NFA state sets. Key is state-set, entry is
      // Integer(dfaStateNum). Used to reuse the same DFA state, and
      // to prevent infinite creation.
      Hashtable allStates = new Hashtable();
      
      // Pending NFA state sets, not yet converted into DFA states.
      // Hash from set to itself.
      Hashtable pending = new Hashtable();

      // BitSet equality and hash codes depend only on the set bits, so equal state sets map to one
      // entry in allStates.
      BitSet startStateSet = new BitSet(nfa.numStates);
      // Start state is always the zeroth state
      startStateSet.set(0);
      
      // Initialized first DFA state, this will be state 0
      addState();
      
      // Set accepting state value
      updateStateAccepting(getStateData(0),
                           getStateAccepting(nfa.getStateData(0)));
      
      // Map to new DFA state
      allStates.put(startStateSet, new Integer(0));

      // Add to pending set for processing
      pending.put(startStateSet, startStateSet);

      // Input iterator for each state, to figure out
      // unique transition input values for a state.
      InputIterator inputIterator = new InputIterator();

      // New sets can be added to pending while it is being enumerated; the outer loop repeats
      // until none remain.
      while (!pending.isEmpty()) {
	// For each pending state set
	for (Enumeration e = pending.elements(); e.hasMoreElements(); ) {
	  BitSet nfaStateSet = (BitSet) e.nextElement();
	  // Every pending set is registered in allStates before it is queued, so this lookup finds it.
	  int dfaStateNum = ((Integer) allStates.get(nfaStateSet)).intValue();

	  // Remove from pending
	  pending.remove(nfaStateSet);

	  // Set up iterator for distinct input for given state set.
	  inputIterator.reset(nfa, nfaStateSet);
	  while (inputIterator.hasNext()) {
	    int input = inputIterator.next();

	    // The target follows both exact transitions and ONE_INPUT ones, so a literal edge also
	    // carries the states reached through ?.
	    BitSet newSet = move(nfa, nfaStateSet, input);
	    int newDFAStateNum;
	    Object oldDFAState = allStates.get(newSet);
	    if (oldDFAState == null) {
	      // New dfa state
	      newDFAStateNum = addState();

	      // Add to table immediately, so conversion doesn't result
	      // in another entry for this state.
	      allStates.put(newSet, new Integer(newDFAStateNum));
	      
	      // Figure out accepting value and set to it
              int newAccepting = 0;
	      // ORs the accepting values of the member NFA states; stopping at ACCEPT_ANY leaves
	      // newAccepting equal to ANY exactly when some member accepts any. Such states are not
	      // queued and get no transitions, since match returns true on reaching them.
	      for (int i = 0; i < nfa.numStates; i += 1) {
		if (newSet.get(i)) {
		  newAccepting = getStateAccepting(nfa.getStateData(i));
		  updateStateAccepting(getStateData(newDFAStateNum),
                                       newAccepting);
		  if (newAccepting == ACCEPT_ANY) {
                    break;
                  }
		}
	      }

	      // Add to new states to process, if
	      // it's not an accept-any state
	      if (newAccepting != ACCEPT_ANY)
		pending.put(newSet, newSet);
	    } else {
	      newDFAStateNum = ((Integer)oldDFAState).intValue();
	    }

	    // Add transition to dfa
	    addTransition(dfaStateNum, input, newDFAStateNum);
	  }
	}
      }

      if (debug) {
        System.err.println("Debug matcher: " + this);
        System.err.println("Debug matcher: NFA state sets to DFA states:\n" + allStates);
      }
    }

    /**
     * Returns true if dfa matches text.
     */
    boolean match (CharIterator text)
    {
      // Accept-any is checked before each character is consumed; a negative state means no
      // transition fitted and ends the loop.
      int state = 0;
      for (; (text.hasNext() && state >= 0);
	   state = getNext(state, text.next()) ) {
	if (getStateAccepting(getStateData(state)) == ACCEPT_ANY)
	  return true;
      }

      // At end of input both ACCEPT_FINAL and ACCEPT_ANY count as a match.
      if (state < 0) return false;
      // End of input: match if the state accepts
      else if (getStateAccepting(getStateData(state)) != ACCEPT_NONE)
	return true;
      else {
	if (debug) System.err.println("Debug matcher: Mismatch: No more input in state " + state);
	return false;
      }
    }

    private int getNext (int state, char input)
    {
      // parse already lowercased the pattern literals, so lowercasing the text makes the
      // comparison case-insensitive.
      if (caseInsensitive) {
	input = Character.toLowerCase(input);
      }
      int[] stateData  = getStateData(state);
      int numTrans = getStateNumTransitions(stateData);
      int intState = ILLEGAL_STATE;
      // An exact character transition wins and ends the search; a ONE_INPUT transition is only a
      // fallback. ONE_INPUT exceeds every char, so it never equals input.
      for (int i = 0; i < numTrans; i += 1) {
	int ttInput = getStateTransitionInput(stateData, i);
	if (ttInput == input) {
	  intState = getStateTransitionNext(stateData, i);
            break;
	} else if (ttInput == ONE_INPUT) {
	  intState = getStateTransitionNext(stateData, i);
	}
      }
      if (debug && (intState == ILLEGAL_STATE))
	System.err.println("Debug matcher: Mismatch: Input " +
                inputString(input) + ", state = " + state);
      return intState;
    }

    //
    // Creation methods
    //

    /**
     * Move <i>states</i> of <i>nfa</i> on <i>input</i>
     * and return resulting state set.
     */
    private BitSet move (NFA nfa, BitSet states, int input)
    {
      BitSet nextStates = new BitSet(nfa.numStates);
      for (int i = 0; i < nfa.numStates; i += 1) {
	if (states.get(i)) {
	  int[] stateData  = nfa.getStateData(i);
	  int numTrans = getStateNumTransitions(stateData);
	  for (int t = 0; t < numTrans; t += 1) {
	    int ttt = getStateTransitionInput(stateData, t);
	    if (ttt == input || ttt == ONE_INPUT) {
	      nextStates.set(getStateTransitionNext(stateData, t));
            }
	  }
	}
      }
      return nextStates;
    }

    /**
     * Iterator for iterating through the distinct transition inputs
     * of an NFA state set. Inputs are characters (0..0xFFFF) or
     * the meta input ONE_INPUT (0x10000).
     */
    static class InputIterator {
      /**
       * For keeping track of unique values.
       */
      private BitSet found = new BitSet(65536);

      /**
       * Contains unique values in current state set [0..length).
       */
      private int[] unique = new int[128];

      /**
       * Next position to read in unique.
       */
      private int pos;

      /**
       * Number of found/unique inputs.
       */
      private int length;
      
      boolean hasNext ()
      {
	return pos < length;
      }
      
      int next ()
      {
	// Reading past the last distinct input throws NoSuchElementException.
	if (pos < length) {
	  return unique[pos++];
	} else {
	  throw new NoSuchElementException();
	}
      }
      
      /**
       * Resets to iterate inputs of <i>states</i>
       * of <i>nfa</i>.
       */
      void reset (NFA nfa, BitSet states)
      {
	// Resets by doing a xor on itself.
	found.xor(found);
	pos = 0;
        length = 0;
	
	// XOR of found with itself has cleared it. Each distinct input is kept once, in first-seen
	// order; ONE_INPUT is one past the initial 65536 bits, and the BitSet grows to hold it.
	for (int i = 0; i < nfa.numStates; i += 1) {
	  if (states.get(i)) {
	    int[] stateData  = nfa.getStateData(i);
	    int numTrans = getStateNumTransitions(stateData);
	    for (int t = 0; t < numTrans; t += 1) {
	      int ttt = getStateTransitionInput(stateData, t);
	      if (!found.get(ttt)) {
		found.set(ttt);
		// unique grows by 128 slots whenever it is full.
		if (length >= unique.length) {
		  int[] newUnique = new int[unique.length+128];
		  System.arraycopy(unique, 0, newUnique, 0, unique.length);
		  unique = newUnique;
		}
		unique[length++] = ttt;
	      }
	    }
	  }
	}
	
      }
    }
  }
}
