/*
 * Shared singleton that cleans web page URLs and finds pages by URL. It compiles an ordered list
 * of Perl5 patterns from channel properties whose keys start with webpage.pattern.clean. and
 * rebuilds that list whenever the channel properties change. cleanURL deletes every match of each
 * pattern in turn. Lookups clean the given URL first and compare it with stored page URLs, either
 * over a query run for the member or over a workspace's publication set followed by a database
 * count.
 */
package com.daldator.jcms.webpage;

import com.daldator.jcms.AbstractWebPage;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class WebPageManager implements JPropertiesListener {
  
  private static final String WEBPAGE_PATTERN_CLEAN_PROP_PREFIX = "webpage.pattern.clean.";

  public static final String REVISION = "$Revision: 135355 $";

  private final Channel channel = Channel.getChannel();
  private static final Logger logger = Logger.getLogger(WebPageManager.class);
  /**
   * Declared after logger because static fields initialize in text order; the constructor compiles
   * patterns and may log a warning, which needs logger already set.
   */
  private static final WebPageManager SINGLETON = new WebPageManager();

  /**
   * Replaced as a whole by initPatterns rather than edited, so a loop in cleanURL keeps iterating
   * the list it started with.
   */
  protected List<Pattern> patternList = new ArrayList<>();;

  private static final int MAX_PAGE_SIZE = 9999999;

  private WebPageManager() {
    init();
  }

  public static WebPageManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
    channel.addPropertiesListener(this);

  }

  protected void initPatterns() {
    // Copying into a TreeMap orders the patterns by property key as strings, so a key ending in
    // .10 is applied before one ending in .2.
    TreeMap<String, String> webpagePatternKeyMap = new TreeMap<>(Channel.getChannel().getProperties(WEBPAGE_PATTERN_CLEAN_PROP_PREFIX));

    List<Pattern> tmp = new ArrayList<>();
    Perl5Compiler comp = new Perl5Compiler();
    Pattern cleanPattern;
    
    for(String patternPattern : webpagePatternKeyMap.values()) {
      try {
        cleanPattern = comp.compile(patternPattern, Perl5Compiler.READ_ONLY_MASK);
        tmp.add(cleanPattern);
      } catch (MalformedPatternException mpe) {
        logger.warn(mpe.getMessage(), mpe);
      }
    }
    patternList = Collections.unmodifiableList(tmp);
  }

  @Override
  public void propertiesChange(JProperties props) {
    initProperties();
  }

  private void initProperties() {
    initPatterns();
  }

  
  // ///////////////////////////////////
  // //// WEBPAGE UTIL
  // ///////////////////////////////////
  
  public Set<AbstractWebPage> getMatchingWebPageSet(AbstractWebPage webpage, Member member, Workspace ws) {
    return getMatchingWebpageSet(webpage.getUrl(), member, ws, false, true);
  }
  
  public Set<AbstractWebPage> getMatchingWebpageSet(String url, Member member, Workspace ws, boolean sameAuthor, boolean checkReadPermission) {
    Set<AbstractWebPage> matchedSet = new TreeSet<>();
    // MAX_PAGE_SIZE makes the query return every allowed page in one page, sorted on cdate; the
    // URL filter below then runs in memory.
    WebPageQueryBuilder query = new WebPageQueryBuilder().setStart(0).setSort("cdate").setPageSize(MAX_PAGE_SIZE).member(member);
    if(ws != null) {
      query.workspace(ws);
    }
    if(sameAuthor) {
      query.author(member);
    }
    
    @SuppressWarnings("unchecked")
    SortedSet<AbstractWebPage> lastModifiedWebpages = (SortedSet) query.getResults().getAsSortedSet();
    
    // Only the given URL is cleaned; stored URLs are compared as they are, ignoring case.
    url = cleanURL(url);
    for(AbstractWebPage webpage : lastModifiedWebpages) {
      if((checkReadPermission && !webpage.canBeReadBy(member)) || !webpage.getUrl().equalsIgnoreCase(url)) {
        continue;
      }
      matchedSet.add(webpage);
    }
    return matchedSet;
  }
  
  public boolean webPageExists(String url, Workspace ws) {
    if(url == null || ws == null) {
      return false;
    }
    // Both the in-memory check and the database count use this cleaned URL with an exact,
    // case-sensitive match, unlike getMatchingWebpageSet.
    String cleanedUrl = cleanURL(url);
    
    // First search in workspace webpages
    Set<?> publicationSet = ws.getPublicationSet(AbstractWebPage.class);
    
    // The stream search stops at the first hit.
    if(publicationSet != null && publicationSet.stream()
        .filter(wpage -> ((AbstractWebPage)wpage).getPstatus() != 1884)
        .filter(wpage -> cleanedUrl.equals(((AbstractWebPage)wpage).getUrl()))
        .findAny().isPresent()) {
      return true;
    }
    
    // Then search in the database
    Criterion wsCriterion = Restrictions.eq("workspaceId", ws.getId());
    // The database count requires the same workspace id, a pstatus other than 1884, and a url
    // equal to the cleaned URL.
    Criterion criterion = HibernateUtil.buildAndCriterion(Restrictions.ne("pstatus", 1884), 
                                                          wsCriterion);
    criterion = HibernateUtil.buildAndCriterion(Restrictions.eq("url", cleanedUrl), 
                                                criterion);
    return HibernateUtil.queryCount(AbstractWebPage.class, criterion) > 0;
  }
  
  
  public String cleanURL(String url) {
    Perl5Matcher matcher = new Perl5Matcher();
    // Multiline mode lets ^ and $ in the configured patterns match at each line break in the URL,
    // not only at its ends.
    matcher.setMultiline(true);
    return cleanURL(url, matcher);
  }
  
  public String cleanURL(String url, Perl5Matcher matcher) {
    // A null matcher, or a URL that Util.isEmpty accepts, returns the input untouched.
    if(matcher != null && !Util.isEmpty(url)) {
      String cleanedURL = url;
      
      // Each pattern replaces all of its matches with the empty string, in list order, each
      // pattern working on the previous result.
      Perl5Substitution subst = new Perl5Substitution("");
      for (Pattern p : patternList) {
        cleanedURL = org.apache.oro.text.regex.Util.substitute(matcher, p, subst, cleanedURL, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);
      }
      
      return cleanedURL;
    } else {
      return url;
    }
  }

}
