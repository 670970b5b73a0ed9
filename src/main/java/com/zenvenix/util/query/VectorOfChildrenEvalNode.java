/*
 * Base for evaluation nodes whose children sit in an ordered Vector and are joined by one
 * operator. As children are added, the node tracks whether every child has fast contains. Method
 * computation, binding and statistics all go to each child in order; binding builds a childless
 * copy through newCopy and adds the bound children to it. Printing writes the children as "{a op
 * b}", and splits them over several lines when that text exceeds 80 characters.
 */
package com.zenvenix.util.query;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

/** @exclude
    An abstract class with support for evaluation nodes that
    have a vector of children.
*/
abstract class VectorOfChildrenEvalNode extends QueryEvalNode
{
    /**
     * Children in the order they were added, which is the order used for binding and printing.
     */
    protected Vector children = new Vector();
    /**
     * Stays true only while every added child has fast contains; a node with no children reports
     * true.
     */
    private boolean hasFastContains = true;



    /**
     * Each element goes through addChild so the fast-contains flag is computed; the caller's
     * Vector itself is not kept.
     */
    protected VectorOfChildrenEvalNode(Vector children)
    {
        Enumeration vE = children.elements();
        while (vE.hasMoreElements())
            addChild((QueryEvalNode)vE.nextElement());
    }



    protected VectorOfChildrenEvalNode()
    {
    }



    /**
     * Allowed only before methods are computed. A copy from newCopy is still in that state, which
     * lets bindInternal add children to it.
     */
    public void addChild(QueryEvalNode theChild) {
        assertState(METHODS_NOT_COMPUTED);
        if (!theChild.hasFastContains()) 
            hasFastContains = false;
        children.addElement(theChild);
    }



    /** A new EvaluationTreeNode which is a copy of this one without any children */
    protected abstract VectorOfChildrenEvalNode newCopy();

    protected void computeMethodsInternal(MethodsGenerator mg) {
        Enumeration vE = children.elements();
        while (vE.hasMoreElements())
            ((QueryEvalNode)vE.nextElement()).computeMethods(mg);
    }

    /**
     * Each child's bind needs that child in METHODS_COMPUTED, which computeMethodsInternal set;
     * the bound children keep the original order.
     */
    protected QueryEvalNode bindInternal(FreeVariableBindings fvb,
                                    Collection source, Methods params) {

	VectorOfChildrenEvalNode result = newCopy();
        Enumeration vE = children.elements();

        while (vE.hasMoreElements())
	    result.addChild(((QueryEvalNode)vE.nextElement()).bind(
                                        fvb, source, params));
        return result;
    }

    /**
     * Calls the children's internal method directly, so no per-child BOUND check is made.
     */
    protected final void collectStatisticsInternal(QueryEvalTree t) {
        Enumeration e = children.elements();
        while (e.hasMoreElements())
            ((QueryEvalNode)e.nextElement()).collectStatisticsInternal(t);
    }

    protected final boolean hasFastContainsInternal() {
        return hasFastContains;
    }

    public String toString() {
        return "children=" + children + ", hasFastContains=" + hasFastContains 
                                + ", " + super.toString();
    }

    abstract String operatorImage();

    /**
     * Needs at least one child. Example: children a, b, c with operator "union" give "{a union b
     * union c}".
     */
    String toPrintString() {
        StringBuffer ret = new StringBuffer("{"+
                ((QueryEvalNode)children.firstElement()).toPrintString());
        for (int i = 1; i < children.size(); i++)
            ret.append(" " + operatorImage() + " "
                                + ((QueryEvalNode)children.elementAt(i)).toPrintString());
        ret.append("}");
        return ret.toString();
    }

    public void print(PrintWriter out, int indent) {
        String ss = indentedString(indent, toPrintString());
        // The length includes the indentation; longer text puts each child on its own line at
        // indent+1, with the operator between children.
        if (ss.length() > 80) {
            out.println(indentedString(indent, "{"));
            for (int i = 0; i < children.size(); i++) {
                if (i != 0)
                    out.println(indentedString(indent, operatorImage()));
                ((QueryEvalNode)children.elementAt(i)).print(out, indent+1);
            }
            out.println(indentedString(indent, "}"));
        } else {
            out.println(ss);
        }
    }


}
