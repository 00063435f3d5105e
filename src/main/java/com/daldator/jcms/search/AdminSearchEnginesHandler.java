package com.daldator.jcms.search;

import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.ServletUtil;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * JCMS Handler for performing specific operations on Search Engines
 * 
 */
@SuppressWarnings("serial")
public class AdminSearchEnginesHandler extends JcmsFormHandler {
  
  public static final String REVISION = "$Revision: 107554 $";
  
  /**
   * Set from the form by setAction. ACTION_NONE, the default, makes processAction do nothing and
   * return false.
   */
  private static enum Action {
    ACTION_NONE,
    ACTION_ALL,
    ACTION_INDEX_PUBSE,
    ACTION_OPTIMIZE_PUBSE,
    ACTION_INDEX_CATSE,
    ACTION_OPTIMIZE_CATSE,
    ACTION_INDEX_MBRSE,
    ACTION_OPTIMIZE_MBRSE,
    ACTION_POPULATE_SPELLSUGGEST,
    ACTION_UPDATE_SPELLSUGGEST
  }

  /**
   * Tab indexes sent as openTab to the admin page. PREVIOUS_TAB (-1) adds no parameter.
   */
  public static final int PREVIOUS_TAB = -1;
  public static final int PUBSE_TAB = 0;
  public static final int CATSE_TAB = 1;
  public static final int FILESE_TAB = 2;
  public static final int MBRSE_TAB = 4;

  private PublicationSearchEngine pubSE = channel.getQueryManager().getPublicationSearchEngine();
  private CategorySearchEngine    catSE = channel.getQueryManager().getCategorySearchEngine();
  /**
   * These stay null when the configured engine is another implementation. The matching action
   * methods then return false.
   */
  private LucenePublicationSearchEngine lucenePubSE = pubSE instanceof LucenePublicationSearchEngine ? (LucenePublicationSearchEngine)pubSE : null;
  private LuceneCategorySearchEngine    luceneCatSE = catSE instanceof LuceneCategorySearchEngine ? (LuceneCategorySearchEngine)catSE : null;
  private LuceneMemberSearchEngine      luceneMbrSE = channel.getMemberSearchEngine();
  private Action                  action = Action.ACTION_NONE;
  
  private int openTab = PREVIOUS_TAB;


  @Override
  public boolean processAction() throws IOException {

    // CSRF protection
    if (action != null && action != Action.ACTION_NONE && !checkCSRF()) {
      addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("msg.security.csrf", action, ServletUtil.getRequestId(request))));
      return false;
    }
    // Returns true because sendForbidden has already answered the request.
    if (!checkAccess("admin/operation/search-engines")) {
      sendForbidden();
      return true;
    }

    switch (action) {
      case ACTION_ALL                 : return doAll();
      case ACTION_INDEX_PUBSE         : return reindexLucenePubSE();
      case ACTION_OPTIMIZE_PUBSE      : return optimizeLucenePubSE();
      case ACTION_INDEX_CATSE         : return reindexLuceneCatSE();
      case ACTION_OPTIMIZE_CATSE      : return optimizeLuceneCatSE();
      case ACTION_INDEX_MBRSE         : return reindexLuceneMbrSE();
      case ACTION_OPTIMIZE_MBRSE      : return optimizeLuceneMbrSE();
      // Both spell-suggest actions share one method, which clears the spell checker first only for
      // POPULATE.
      case ACTION_POPULATE_SPELLSUGGEST : 
      case ACTION_UPDATE_SPELLSUGGEST : return populateSpellSuggest();
    }
    return false;
  }

  
  /**
   * Pauses 300 ms, then redirects. An interrupt only prints a stack trace, and the redirect still
   * happens. For example, openTab 1 gives "admin/adminSearchEngines.jsp?openTab=1", and -1 gives
   * no query string.
   */
  boolean performRedirectOnSuccess(int openTab) throws IOException {
    // Short pause before redirecting to the admin page
    try {
      Thread.sleep(300);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    sendRedirect("admin/adminSearchEngines.jsp" + (openTab != PREVIOUS_TAB ? "?openTab=" + openTab : ""));
    return true;
  }
  
  
  /**
   * Rebuild all indexes
   * 
   * @return false if no Lucene engine is available, true otherwise
   * @throws IOException
   *           if cannot send the redirect
   */
  public boolean doAll() throws IOException {
    // Both the publication and category engines are required.
    if (lucenePubSE == null || luceneCatSE == null) {
      return false;
    }

    // If the publication engine, category engine or spell engine is busy, nothing starts, but the
    // redirect is still sent and true is returned.
    if (!lucenePubSE.isOperationRunning() && !luceneCatSE.isOperationRunning() && !lucenePubSE.getSpellSuggestEngine().isIndexing()) {
      // All steps run in order inside one transaction on a background thread, so the request
      // returns at once. An IOException from any step skips the later steps and the commit.
      Thread t = new Thread() {
        @Override
        public void run() {
          try {
            // LUCENE: Will reindex Publication
            HibernateUtil.beginTransaction();
            lucenePubSE.reindexAll();
            // LUCENE: Will reindex Category
            luceneCatSE.reindexAll();
            // LuceneSpellSuggestEngine: Populate
            lucenePubSE.getSpellSuggestEngine().populateSpellChecker();
            // LUCENE: Will reindex Members
            if (luceneMbrSE != null) {
              luceneMbrSE.reindexAll();
            }
            HibernateUtil.commitTransaction();
          } catch (IOException e) {
            logger.warn("Error occured while reindexing all (publication, category, spell suggest)", e);
          }
        }
      };
      // A daemon thread does not keep the JVM alive, so a rebuild still running at shutdown is cut
      // short.
      t.setDaemon(true);
      t.setName("SearchEngines ReIndexAll");
      t.start();
    }
    return performRedirectOnSuccess(PUBSE_TAB);
  }

  /**
   * Reindex all publications of the Lucene PublicationSearchEngine in a background thread
   * 
   * @return false if no Lucene engine is available, true otherwise
   * @throws IOException
   *           if cannot send the redirect
   */
  public boolean reindexLucenePubSE() throws IOException {
    if (lucenePubSE == null) {
      return false;
    }

    // The request is ignored while an operation is already running, so two reindex threads are
    // never started from here for this engine.
    if (!lucenePubSE.isOperationRunning()) {
      Thread t = new Thread() {
        @Override
        public void run() {
          try {
            HibernateUtil.beginTransaction();
            lucenePubSE.reindexAll();
            HibernateUtil.commitTransaction();
          } catch (IOException e) {
            logger.warn("Error occured while reindexing all Publications", e);
          }
        }
      };
      t.setDaemon(true);
      t.setName("LucenePublicationSearchEngine ReIndex");
      t.start();
    }
    return performRedirectOnSuccess(PUBSE_TAB);
  }


  /**
   * Optimize Lucene PublicationSearchEngine indices
   * 
   * @return false if no Lucene engine is available, true otherwise
   * @throws IOException
   *           if cannot send the redirect
   */
  public boolean optimizeLucenePubSE() throws IOException {
    if (lucenePubSE == null) {
      return false;
    }

    if (!lucenePubSE.isOperationRunning()) {
      // This thread has no catch block, so an exception from optimizeIndices ends it before the
      // commit.
      Thread t = new Thread() {
        @Override
        public void run() {
          HibernateUtil.beginTransaction();
          lucenePubSE.optimizeIndices();
          HibernateUtil.commitTransaction();
        }
      };
      t.setDaemon(true);
      t.setName("LucenePublicationSearchEngine Optimization");
      t.start();
    }
    return performRedirectOnSuccess(PUBSE_TAB);
  }

  /**
   * Reindex all categories of the Lucene CategorySearchEngine in a background thread
   * 
   * @return false if no Lucene engine is available, true otherwise
   * @throws IOException
   *           if cannot send the redirect
   */
  public boolean reindexLuceneCatSE() throws IOException {
    if (luceneCatSE == null) {
      return false;
    }

    if (!luceneCatSE.isOperationRunning()) {
      Thread t = new Thread() {
        @Override
        public void run() {
          try {
            HibernateUtil.beginTransaction();
            luceneCatSE.reindexAll();
            HibernateUtil.commitTransaction();
          } catch (IOException e) {
            logger.warn("Error occured while reindexing all Categories", e);
          }
        }
      };
      t.setDaemon(true);
      t.setName("LuceneCategorySearchEngine ReIndex");
      t.start();
    }
    
    return performRedirectOnSuccess(CATSE_TAB);
  }


  /**
   * Optimize Lucene CategorySearchEngine indices
   * 
   * @return false if no Lucene engine is available, true otherwise
   * @throws IOException
   *           if cannot send the redirect
   */
  public boolean optimizeLuceneCatSE() throws IOException {
    if (luceneCatSE == null) {
      return false;
    }

    if (!luceneCatSE.isOperationRunning()) {
      Thread t = new Thread() {
        @Override
        public void run() {
          HibernateUtil.beginTransaction();
          luceneCatSE.optimizeIndices();
          HibernateUtil.commitTransaction();
        }
      };
      t.setDaemon(true);
      t.setName("LuceneCategorySearchEngine Optimization");
      t.start();
    }
    return performRedirectOnSuccess(CATSE_TAB);
  }

  /**
   * Spell suggestion
   * 
   * @return false if no Lucene engine is available, true otherwise
   * @throws IOException if cannot send the redirect
   */
  public boolean populateSpellSuggest() throws IOException {
    if (lucenePubSE == null) {
      return false;
    }

    if (!lucenePubSE.getSpellSuggestEngine().isIndexing()) {
      Thread t = new Thread() {
        @Override
        public void run() {
          
          HibernateUtil.beginTransaction();
          // Reads the handler's action field when the thread runs. POPULATE rebuilds from an empty
          // spell checker, and UPDATE adds to what is there.
          if (action == Action.ACTION_POPULATE_SPELLSUGGEST) {
            lucenePubSE.getSpellSuggestEngine().clearSpellChecker();
          }
          lucenePubSE.getSpellSuggestEngine().populateSpellChecker();
          HibernateUtil.commitTransaction();
        }
      };
      t.setDaemon(true);
      t.setName("SpellSuggestEngine Indexing");
      t.start();
    }

    return performRedirectOnSuccess(PUBSE_TAB);
  }


  /**
   * Reindex all members of the Lucene MemberSearchEngine in a background thread
   * 
   * @return false if no Lucene engine is available, true otherwise
   * @throws IOException
   *           if cannot send the redirect
   */
  public boolean reindexLuceneMbrSE() throws IOException {
    if (luceneMbrSE == null) {
      return false;
    }

    if (!luceneMbrSE.isOperationRunning()) {
      Thread t = new Thread() {
        @Override
        public void run() {
          try {
            HibernateUtil.beginTransaction();
            luceneMbrSE.reindexAll();
            HibernateUtil.commitTransaction();
          } catch (Exception e) {
            logger.warn("Error occured while reindexing all Members", e);
          }
        }
      };
      t.setDaemon(true);
      t.setName("LuceneMemberSearchEngine ReIndex");
      t.start();
    }
    return performRedirectOnSuccess(MBRSE_TAB);
  }


  /**
   * Optimize Lucene MemberSearchEngine index
   * 
   * @return false if no Lucene engine is available, true otherwise
   * @throws IOException
   *           if cannot send the redirect
   */
  public boolean optimizeLuceneMbrSE() throws IOException {
    if (luceneMbrSE == null) {
      return false;
    }

    if (!luceneMbrSE.isOperationRunning()) {
      Thread t = new Thread() {
        @Override
        public void run() {
          HibernateUtil.beginTransaction();
          luceneMbrSE.optimize();
          HibernateUtil.commitTransaction();
        }
      };
      t.setDaemon(true);
      t.setName("LuceneMemberSearchEngine Optimization");
      t.start();
    }
    return performRedirectOnSuccess(MBRSE_TAB);
  }


  /**
   * Set action from form name
   * 
   * @param action
   *          action to run
   */
  public void setAction(String action) {
    // "all" is tested apart from the chain below. Because none of the later names equal "all", the
    // action stays ACTION_ALL. An unknown name leaves the action unchanged.
    if ("all".equals(action)) {
      this.action = Action.ACTION_ALL;
    }
    if ("reindexLucenePubSE".equals(action)) {
      this.action = Action.ACTION_INDEX_PUBSE;
    } else if ("optimizeLucenePubSE".equals(action)) {
      this.action = Action.ACTION_OPTIMIZE_PUBSE;
    } else if ("reindexLuceneCatSE".equals(action)) {
      this.action = Action.ACTION_INDEX_CATSE;
    } else if ("optimizeLuceneCatSE".equals(action)) {
      this.action = Action.ACTION_OPTIMIZE_CATSE;
    } else if ("reindexLuceneMbrSE".equals(action)) {
      this.action = Action.ACTION_INDEX_MBRSE;
    } else if ("optimizeLuceneMbrSE".equals(action)) {
      this.action = Action.ACTION_OPTIMIZE_MBRSE;
    } else if ("populateSpellSuggest".equals(action)) {
      this.action = Action.ACTION_POPULATE_SPELLSUGGEST;
    } else if ("updateSpellSuggest".equals(action)) {
      this.action = Action.ACTION_UPDATE_SPELLSUGGEST;
    }
  }
  
  public void setOpenTab(int tab) {
    this.openTab = tab;
  }

  public int getOpenTab() {
    return openTab;
  }

  /**
   * True only when setOpenTab was given a value other than -1.
   */
  public boolean isTabForced() {
    return openTab != PREVIOUS_TAB;
  }

  
  private final static Logger logger = Logger.getLogger(AdminSearchEnginesHandler.class);
}
