package com.daldator.jcms.taglib;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.util.ReverseComparator;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.IterationTag;

/**
 *  Iterates over the categories tree according to the user's permissions.<br>
 *  Its optional attributes are:
 *    <ul>
 *      <li><b>root</b> the id of the root category whose descendants must be displayed.
 *      Default is the root of the categories tree (root="root").</li>
 *      <li><b>visite</b> the order in which the categories must be displayed: either
 *      <i>children-first</i>, <i>children-last</i> or the default order.</li>
 *      <li><b>counter</b> the name of the entry in the <i>page</i> scope
 *      containing the index (defaults value is <i>itCounter</i>)</li>
 *      <li> 
 *        <b>visiteroot</b> is used when visiting the tree. This optional parameter allows 
 *        to also visit the root category. Its default value is <i>false</i>
 *      </li>
 *      <li>
 *        <b>canRead</b> will select only categories which logged member can read
 *      </li>
 *   </ul>
 */
public class CategoriesTag extends BodyTagSupport implements IterationTag {
  /**
   * Each iteration exports one category and its position in the tree to page scope under the it*
   * names and under the counter name.
   */
  public static final String REVISION = "$Revision: 27753 $";

  /**
   *  The channel object.
   */
  protected Channel   channel;
  
  /**
   *  The logged member.
   */
  protected Member    loggedMember;
                      
  /**
   *  The optional root attribute.
   */
  protected String    rootId    = "root";

  /**
   *  The value of the optional visiteroot attribute.
   */
  protected boolean   visiteRoot = false;

  /**
   *  The name under which the values taken by the counter are exported.
   *  It corresponds to optional counter attribute.
   */
  protected String    counterName = "itCounter";

  /**
   *  The order according to which the categories must be displayed. It depends
   *  on the optional visite attribute's value.
   */
  protected Comparator categoryComparator;

  /**
   *  True when categoryComparator holds the default order computed at start for the current
   *  user's language rather than one set through the visite attribute.
   */
  private boolean defaultOrder = false;

  /**
   *  The stack that maintains the visite.
   */
  protected Stack stack;


  // Internal processing info
  /**
   *  The internal counter.
   */
  protected int counter;

  /**
   *  The previous level (needed when enterring the tag).
   */
  protected int prevLevel = -1;

  /**
   * Flag indicating if iteration uses <i>readable</i> category
   */
  protected boolean canRead = true;
  
  /**
   *  The method that set the optional root attribute.
   *
   *  @param rootId The id of the root from which the categories must
   *                be shown.
   */
  public void setRoot(String rootId) {
    this.rootId = rootId;
  }


  /**
   * The method to set the optional visiteroot attribute.
   *
   * @param visiteRoot The boolean's value
   */
  public void setVisiteroot(boolean visiteRoot) {
    this.visiteRoot = visiteRoot;
  }
  

  /**
   *  The method to set the optional visite attribute.
   *
   * @param visite The string that says how the categories must be visited.
   */
  public void setVisite(String visite) {
    defaultOrder = false;
    // visite must not be null. Any value other than the two named orders falls back to the display
    // order for the current user's language.
    if (visite.equals("children-first")) {
      categoryComparator = Category.getOrderChildrenFirstComparator();
    } else if (visite.equals("children-last")) {
      categoryComparator = Category.getOrderChildrenLastComparator();
    } else {		
      categoryComparator = Category.getOrderComparator(Channel.getChannel().getCurrentUserLang());
    }
  }


  /**
   *  The method to set the optional counter attribute.
   *
   *  @param counterName The counter's name
   */
  public void setCounter(String counterName) {
    this.counterName = counterName;
  }

  /**
   *  The method to set the optional canRead attribute.
   *
   *  @param canRead if canRead is true , current logged member's Authorization will be used to compute reabability of Iterated Category 
   */
  public void setCanRead(boolean canRead) {
    this.canRead = canRead;
  }

  /**
   *  The code executed before entering the start tag. It initializes the
   *  channel object, the stack, the counter, and calls the code that enters the
   *  body. It is scalled once before entering the body
   *
   *  @return Indicates whether the tag's body must be evaluated
   */
  public int doStartTag() throws JspException {
    // Initialization
    counter   = 1;
    // These are reset on every start because the container may reuse a handler instance. The -1
    // makes the first top-level entry report itLevelVariation 1 (0 - -1).
    prevLevel = -1;

    channel         = Channel.getChannel();
    loggedMember    = (Member)pageContext.getRequest().getAttribute("loggedMember");

    // Extract the root category content 
    Category rootCat = null;


    // The literal "root" selects the channel root instead of a lookup by id.
    if (rootId.equals("root")) {
      rootCat = channel.getRootCategory();
    } else {
      rootCat = channel.getCategory(rootId);
    }

    // An unknown root prints a message and skips the body. A failure while printing is rethrown as
    // a JspException that carries only the message.
    if (rootCat == null) {
      try {
        pageContext.getOut().print("No cateogory to display");
        return SKIP_BODY;
      } catch (Exception e) {
        throw new JspException("CategoriesTag: " + e.getMessage());
      }
    }

    // Set the default order if needed
    if (categoryComparator == null || defaultOrder) {
      categoryComparator = Category.getOrderComparator(channel.getCurrentUserLang());
      defaultOrder = true;
    }

    // Create the stack of the ordered children categories
    stack = new Stack();

    // With visiteroot the root is the only level 0 entry and its children come out at level 1.
    // Otherwise the root's children start at level 0.
    if (visiteRoot) {
      stack.push(new StackEntry(rootCat, 0, 0, true));
    } else {
      // The set is iterated in reverse display order, so the first category in order is pushed
      // last and popped first. Categories the comparator treats as equal are kept only once.
      SortedSet sortedCats = new TreeSet(new ReverseComparator(categoryComparator));
      // Only this first level is filtered by getReadableCatSet. Deeper entries are checked in
      // getNextEntry, and only when canRead is true.
      sortedCats.addAll(Category.getReadableCatSet(rootCat.getChildrenSet(), loggedMember));

      // pos counts down so each entry keeps its index in display order, 0 for the first. The entry
      // pushed first is the last in order and gets lastChild.
      int pos = sortedCats.size() - 1;
      for (Object sortedCat : sortedCats) {
        Category stackCat = (Category) sortedCat;
        stack.push(new StackEntry(stackCat, 0, pos, pos == sortedCats.size() - 1));
        pos--;
      }
    }

    return processIteration();
  }


  /**
   *  The method called before each iteration (except for the first one).
   *
   * @return EVAL_BODY_AGAIN or SKIP_BODY
   */
  public int doAfterBody() throws JspException {
    return processIteration();
  }
  
  /**
   * retrieve the next {@link StackEntry} for which current logged member has access on it
   * @param stack the shared stack
   * @return the first entry for which user can access
   */
  private StackEntry getNextEntry(Stack stack){
    // Pops until a category passes the read check or the stack is empty. A skipped category's
    // children were never pushed, so its whole subtree is left out.
    if(stack.empty()){
      return null;
    }
    
    StackEntry entry = (StackEntry)stack.pop();
    while(canRead && !entry.category.canBeReadBy(loggedMember, true, false)){
      if(stack.empty()){
        return null;
      }
      entry = (StackEntry)stack.pop();
    }
    return entry;
  }


  /**
   * Emits one category per call in depth-first pre-order. The popped entry's children are pushed
   * on top, so they come out before its next sibling.
   */
  private int processIteration() {


    StackEntry entry =  getNextEntry(stack);
    if(entry == null){
      return SKIP_BODY;
    }
    

    // Update the stack with the category's children
    if (entry.category.getChildrenSet().size() > 0) {
      // Children are pushed unfiltered; their readability is checked when they are popped.
      SortedSet sortedCats = new TreeSet(new ReverseComparator(categoryComparator));
      sortedCats.addAll(entry.category.getChildrenSet());

      int level = entry.level + 1;
      int pos   = sortedCats.size() - 1;

      for (Object sortedCat : sortedCats) {
        Category stackCat = (Category) sortedCat;
        stack.push(new StackEntry(stackCat, level, pos, pos == sortedCats.size() - 1));
        pos--;
      }
    }

    int nextLevel = 0;
    boolean hasNext = false;
    Category nextCategory = null;
    // The next readable entry is looked up on a clone, so peeking does not consume it from the
    // real stack.
    Stack tmpStack = (Stack)stack.clone();
    StackEntry nextEntry = getNextEntry(tmpStack);
    if(nextEntry!=null){
      hasNext = true;
      nextLevel = nextEntry.level;
      nextCategory = nextEntry.category;
    }
    
    // Export attributes in page scope

    // exports the counter
    pageContext.setAttribute(counterName , new Integer(counter));

    // exports the category
    pageContext.setAttribute("itCategory", entry.category);
    // exports the level
    pageContext.setAttribute("itLevel", new Integer(entry.level));

    // exports the level variation
    pageContext.setAttribute("itLevelVariation", new Integer(entry.level - prevLevel));
    // With no next entry nextLevel stays 0, so a last entry at level 2 reports
    // itLevelNextVariation -2, closing every open level.
    pageContext.setAttribute("itLevelNextVariation", new Integer(nextLevel - entry.level));
    
    // exports the position in the list
    pageContext.setAttribute("itPosition", new Integer(entry.pos));
    
    // export "hasNext"
    pageContext.setAttribute("itHasNext", hasNext);
    
    // export "nextCategory"
    if(nextCategory != null){
      pageContext.setAttribute("itNextCategory", nextCategory);    
    }
    else{
      // The attribute is removed rather than left in place, so the body never sees the next
      // category of an earlier iteration.
      pageContext.removeAttribute("itNextCategory");
    }
    
    pageContext.setAttribute("itLastChild", entry.lastChild);

    // Update the local member variables
    prevLevel = entry.level;
    // The first call comes from doStartTag, where counter has just become 2, and returns
    // EVAL_BODY_INCLUDE. Every later call comes from doAfterBody and returns EVAL_BODY_AGAIN to
    // repeat the body.
    counter++;

    // Return
    if (counter > 2)
      return EVAL_BODY_AGAIN;

    return EVAL_BODY_INCLUDE;
  }


  /**
   * A pending category with its depth, its index among its siblings in display order, and whether
   * it is the last sibling.
   */
  static class StackEntry {
    Category  category;
    int level;
    int pos;
    boolean lastChild;

    StackEntry(Category category, int level, int pos, boolean lastChild) {
      this.category        = category;
      this.level           = level;
      this.pos             = pos;
      this.lastChild       = lastChild;
    }
    
    public String toString(){
      return category+" / "+level+" / "+pos+" / "+lastChild;
    }
  }

}
