/*
 * Renders its body once per slot of a ranking of the channel's members, ordered by the comparator
 * Member supplies for publication count. Each pass exposes a member, its content count and its
 * rank movement as page attributes. doStartTag builds or reuses the ranking, processIteration
 * fills the next slot, and doAfterBody flushes each pass before advancing. The ranking arrays, the
 * previous rank list and the next update time live in application scope, so every use of the tag
 * shares them until the interval elapses or the request carries a topMemberRefresh parameter.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

public class TopMemberTag extends BodyTagSupport {
  public static final String REVISION = "$Revision: 33552 $";
  
  private static final Logger logger = Logger.getLogger(TopMemberTag.class);  

  // ~ Instance's variables

  Channel channel;
  
  /**
   * Number of ranking slots; left at 0 the arrays are empty and the body never runs.
   */
  int topMax;
  
  /**
   * Length of time between update in minutes (default 60). 
   */
  long ufreq = 60;
  
  /**
   * Name of the page attribute holding the 1-based pass counter; the same default is declared in
   * TopMemberTagExtraInfo.
   */
  String counterName = "itCounter";
  
  Member[] topMember; // top member
  int[] topMemberCount; // top member's count
  int[] topMemberTrends; // top member's trends
  
  int index; // index of top member in the current iteration
  int counter; // itteration counter (1 based)
  
  // ~ Setter

  public void setMax(int m) {
    topMax = m;
  }
  
  public void setUfreq(long uf) {
    ufreq = uf;
  }
  
  public void setCounter(String name) {
    counterName = name;
  }
  
  // ~ Iterator methods

  public int doStartTag() throws JspException {
    channel = Channel.getChannel();
    // The class-wide lock keeps one request from reading the shared application attributes while
    // another is rewriting them.
    synchronized (TopMemberTag.class) {
    computeTrends();

    // put the array
    pageContext.setAttribute("topMember", topMember, PageContext.APPLICATION_SCOPE);    
    pageContext.setAttribute("topMemberCount", topMemberCount, PageContext.APPLICATION_SCOPE);
    pageContext.setAttribute("topMemberTrends", topMemberTrends, PageContext.APPLICATION_SCOPE);
    }
    
    index = 0;
    counter = 1;
    
    return processIteration();
  }

  public int doAfterBody() throws JspException {
    BodyContent	bodyContent = getBodyContent();

    try {
      // Copies this pass's buffered output to the enclosing writer and empties the buffer, so the
      // next pass starts blank.
      bodyContent.writeOut(getPreviousOut());
      bodyContent.clearBody();
    } catch (Exception e) {
      throw new JspException("TopMemberTag: " + e.getMessage());
    }
    
    return processIteration();
  }
  
  // ~ Local methods
  
  private void computeTrends() {
    logger.debug("****** COMPUTE TRENDS ********************");
    
    Date now = new Date();
    
    // Force refresh if needed
    boolean forceRefresh = HttpUtil.hasParameter((HttpServletRequest) pageContext.getRequest(),"topMemberRefresh");
    if (logger.isDebugEnabled()) {
      logger.debug("forceRefresh: " + forceRefresh);
    }
    
    Date nextUpdate = (Date) pageContext.getAttribute("topMemberNextUpdate", PageContext.APPLICATION_SCOPE);
    
    // Cached arrays are reused only while the stored update time is still ahead and no refresh is
    // forced; on the first call nextUpdate is null, so a ranking is built.
    if (!forceRefresh && nextUpdate != null && now.before(nextUpdate)) {
      // No update
      topMember = (Member[]) pageContext.getAttribute("topMember", PageContext.APPLICATION_SCOPE);
      topMemberCount = (int[]) pageContext.getAttribute("topMemberCount", PageContext.APPLICATION_SCOPE);
      topMemberTrends = (int[]) pageContext.getAttribute("topMemberTrends", PageContext.APPLICATION_SCOPE);
      if (logger.isDebugEnabled()) {
        logger.debug("Reuse the previous topMember and thrends. Next update in " + (nextUpdate.getTime() - now.getTime()) + " ms");
      }
      return;
    }
    logger.debug("Update the topMember");
    
    // Update period in ms (ufreq is kept in minutes)
    long ufreqMillis = ufreq * 60000;
    
    // The TreeSet keeps members in comparator order but keeps only one of any two members the
    // comparator ranks as equal.
    SortedSet t = new TreeSet(Member.getPublicationCountComparator());
    t.addAll(channel.getDataSet(Member.class));
    
    topMember = new Member[topMax];
    topMemberCount = new int[topMax];
    
    Iterator it = t.iterator();
    // The arrays are sized topMax even when fewer members exist, so trailing slots keep a null
    // member and count 0, and they are still iterated.
    for (int curMax = 0; curMax < topMax && it.hasNext(); curMax++) {
      topMember[curMax] = (Member)it.next();
      topMemberCount[curMax] = topMember[curMax].getContentSet().size();
    }
    
    topMemberTrends = new int[topMax];
    
    List prevRankList = (List) pageContext.getAttribute("topMemberRankList", PageContext.APPLICATION_SCOPE);
    List rankList = new ArrayList();

    if (prevRankList == null) {
      // First update, no rank list or no new rank list
      logger.debug("No previous rank list");
      
      // Without a previous ranking every trend is 0; the list is a fixed-size view backed by the
      // topMember array.
      rankList = Arrays.asList(topMember);
      Arrays.fill(topMemberTrends, 0);
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("PrevRankList:\n" + Util.join(prevRankList.iterator(), "\n") + "\n");
      }
      
      for (int i = 0; i < topMember.length; i++) {
        // A null slot takes its own position, so its trend is 0.
        int index = topMember[i] == null ? i : prevRankList.indexOf(topMember[i]);

        // Member has just entered the topMember
        if (index == -1) {
          index = topMax;
        }
       
        // Positive means the member climbed: previously at index 3 and now at 1 gives 2; a
        // newcomer at index 0 with topMax 5 gives 5.
        topMemberTrends[i] = index - i;
        rankList.add(topMember[i]);
      }

    }
    if (logger.isDebugEnabled()) {
      logger.debug("NewRankList:\n" + Util.join(rankList.iterator(), "\n") + "\n");
    }

    pageContext.setAttribute("topMemberRankList", rankList, PageContext.APPLICATION_SCOPE);

    // Example: ufreq 60 gives 3,600,000 ms, so the next rebuild comes an hour after this one.
    pageContext.setAttribute("topMemberNextUpdate", new Date(now.getTime() + ufreqMillis), PageContext.APPLICATION_SCOPE);
  }
  
  private int processIteration() {
    // Stops after topMax passes; otherwise publishes the current slot in page scope and advances
    // both the index and the counter.
    if (index >= topMember.length) {
      return SKIP_BODY;
    }
   
    // put the array item
    pageContext.setAttribute(counterName, new Integer(counter));
    pageContext.setAttribute("itMember", topMember[index]);
    pageContext.setAttribute("itMemberCount", new Integer(topMemberCount[index]));
    pageContext.setAttribute("itMemberTrends", new Integer(topMemberTrends[index]));
    
    index++;
    counter++;

    return EVAL_BODY_BUFFERED;
  }

  // ~ Complex methods

  class DescendentMemberPublicationSetComparator implements Comparator {
    /**
     * A null first argument sorts first; otherwise the member with the larger publication set
     * comes first, and equal sizes fall back to comparing ids.
     */
    public int compare(Object arg1, Object arg2) {
      if (arg1 == null) {
        return -1;
      }

      // Cast
      Member m1 = (Member) arg1;
      Member m2 = (Member) arg2;
      
      // Take publicationSet
      Set m1_pubSet = m1.getPublicationSet();
      Set m2_pubSet = m2.getPublicationSet();
      
      int m1_size = m1_pubSet != null ? m1_pubSet.size() : 0;
      int m2_size = m2_pubSet != null ? m2_pubSet.size() : 0;
      
      if (m2_size > m1_size) return 1;
      else if (m2_size < m1_size) return -1;
      return m1.getId().compareTo(m2.getId());
     }
  } 

}
