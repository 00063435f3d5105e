package com.daldator.jcms.vote;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * Deal with the {@link com.daldator.jcms.vote.Vote} objects.
 */
public class VoteManager extends BasicDBListener implements DBConstants, VoteConstants, JPropertiesListener {

  public static final String REVISION = "$Revision: 135312 $";

  private final Channel channel = Channel.getChannel();

  private static final Logger logger = Logger.getLogger(VoteManager.class);

  private boolean voteEnabled = true;

  private boolean anonymizeVote = false;

  private boolean anonymizeDownVote = false;

  private boolean sendVoteNotification = true;

  private boolean pointMode = true;

  /**
   * Null means no type is excluded from voting.
   */
  private Class[] unvotableClasses = null;

  // Default Cache Map Size
  int cacheSize = 1000;

  // Map which associate a publication id with the vote count and vote score
  private Map<String, CacheEntry> voteMapCache;

  /**
   * Static fields initialise in textual order. The logger above must stay declared before
   * SINGLETON, because the constructor may log warnings.
   */
  private static final VoteManager SINGLETON = new VoteManager();

  /**
   * The field defaults above are overwritten here. The property defaults in initProperties, where
   * anonymisation defaults to true, are the effective ones.
   */
  private VoteManager() {
    init();
  }

  public static VoteManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    // Retrieve properties
    initProperties();

    // Listen channel properties changes
    channel.addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties props) {
    // Update properties on properties change
    initProperties();
  }

  private void initProperties() {
    voteEnabled = channel.getBooleanProperty("vote.enabled.boolean", true);
    anonymizeVote = channel.getBooleanProperty("vote.anonymize-vote.boolean", true);
    anonymizeDownVote = channel.getBooleanProperty("vote.anonymize-downvote.boolean", true);
    sendVoteNotification = channel.getBooleanProperty("vote.notification.vote-received.boolean", true);
    // Point mode is on only when the default vote value is above 1. A value of 1 or less means
    // plain one-per-vote counting.
    pointMode = channel.getIntegerProperty("vote.default-value", 1) > 1;

    String[] unvotableClassesString = channel.getStringArrayProperty("vote.unvotable-types", null);
    if (unvotableClassesString != null) {
      Class[] temp = new Class[unvotableClassesString.length];
      for (int i = 0; i < unvotableClassesString.length; i++) {
        try {
          // A type name that fails to resolve leaves a null slot in temp and is logged, not
          // thrown. isUnvotableType also skips null slots.
          temp[i] = channel.getClass(unvotableClassesString[i]);
        } catch (ClassNotFoundException e) {
          logger.warn("VoteManager : Cannot find type : " + unvotableClassesString[i]
              + ". Remove type name \"" + unvotableClassesString[i] + "\" from property : vote.unvotable-types.");
        }
      }
      unvotableClasses = (Class[]) Util.cleanObjectArray(temp);
    }

    // ** Set the cache **//
    cacheSize = channel.getIntegerProperty("vote.cache-size", 1000);
    if (cacheSize > 0) {
      // The third argument true makes the map access-ordered, so get() also reorders entries.
      // Together with removeEldestEntry, this evicts the least recently used publication once size
      // exceeds cacheSize. Since reads mutate the map, the synchronized wrapper is needed.
      voteMapCache = Collections.synchronizedMap(new LinkedHashMap<String, CacheEntry>(cacheSize, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
          return size() > cacheSize;
        }
      });
    } else {
      // With caching disabled the map is null. Every path that touches voteMapCache must first
      // check cacheSize or null.
      voteMapCache = null;
    }
  }

  /**
   * Return the List of all the positive votes of the Publication <i>pub</i>
   *
   * @param pub The publication
   * @return The List of all the positive votes of the Publication
   */
  public List<Vote> getPositiveVoteList(Publication pub) {
    if (pub == null) {
      return Collections.emptyList();
    }
    // We want to query only DBD with a rating gt 0
    Criteria criteria = HibernateUtil.getSession().createCriteria(Vote.class);
    criteria.setCacheable(true);
    criteria.add(HibernateUtil.buildAndCriterion(Restrictions.gt("rating", 0), // gt
        Restrictions.eq("publicationId", pub.getId())));
    return criteria.list();
  }

  /**
   * Return the List of all the negative votes of the Publication <i>pub</i>
   *
   * @param pub The publication
   * @return The List of all the negative votes of the Publication
   */
  public List<Vote> getNegativeVoteList(Publication pub) {
    if (pub == null) {
      return Collections.emptyList();
    }
    // We want to query only DBD with a rating lt 0
    Criteria criteria = HibernateUtil.getSession().createCriteria(Vote.class);
    criteria.setCacheable(true);
    criteria.add(HibernateUtil.buildAndCriterion(Restrictions.lt("rating", 0), // lt
        Restrictions.eq("publicationId", pub.getId())));
    return criteria.list();
  }

  /**
   * Return all the votes of the given <i>pub</i>.
   *
   * @param pub The publication
   * @return A list of all {@link com.daldator.jcms.vote.Vote}
   */
  public List<Vote> getVoteList(Publication pub) {
    if (pub == null) {
      return Collections.emptyList();
    }
    return HibernateUtil.query(Vote.class, "publicationId", pub.getId());
  }

  /**
   * Return the Vote List of the Publication <i>pub</i> sorted
   * by the HQL <i>sortOrder</i>
   *
   * @param pub The Publication
   * @param sortOrder The order by HQL statement
   *
   * @return The List of all the votes of the Publication <i>pub</i>
   */
  public List<Vote> getVoteList(Publication pub, String sortOrder) {
    if (pub == null) {
      return Collections.emptyList();
    }
    return HibernateUtil.query(Vote.class, "publicationId", pub.getId(), sortOrder);
  }

  /**
   * @param pub The publication
   * @return All members who voted for the Publication
   */
  public Set<Member> getPublicationVoteAllMemberSet(Publication pub) {
    // When votes are anonymised, no voter is ever exposed, whatever their direction.
    if (pub == null || isVoteAnonymized()) {
      return Collections.emptySet();
    }

    Criteria criteria = HibernateUtil.getSession().createCriteria(Vote.class);
    criteria.setCacheable(true);
    criteria.add(Restrictions.eq("publicationId", pub.getId()));
    // Distinct author ids, so each voter appears once.
    criteria.setProjection(Projections.distinct(Projections.property("authorId")));
    return JcmsUtil.idCollectionToDataSet(criteria.list(), Member.class);
  }

  /**
   * Return the positive or negative vote member set
   *
   * @param pub The publication voted
   * @param positive True to get positive vote, false to get the negative vote
   * @return The positive or negative vote member set
   */
  public Set<Member> getPublicationVoteMemberSet(Publication pub, boolean positive) {
    if (pub == null || isVoteAnonymized()) {
      return Collections.emptySet();
    }
    if (!positive) {
      // Down-vote anonymisation hides only negative voters; positive voters are still listed.
      if (isDownVoteAnonymized()) {
        return Collections.emptySet();
      }
    }

    Criteria criteria = HibernateUtil.getSession().createCriteria(Vote.class);
    criteria.setCacheable(true);
    criteria.add(Restrictions.eq("publicationId", pub.getId()));

    // add positive or negative criterion
    if (positive) {
      criteria.add(Restrictions.gt("rating", 0));
    } else {
      criteria.add(Restrictions.lt("rating", 0));
    }
    criteria.setProjection(Projections.distinct(Projections.property("authorId")));
    return JcmsUtil.idCollectionToDataSet(criteria.list(), Member.class);
  }

  /**
   * Tests if the publication is votable or not, according to all the rules.
   *
   * @param doc The Publication we want to test
   * @return <b>true</b> if the publication is votable, else, <b>false</b>.
   *
   */
  public boolean isVotable(Publication doc) {
    if (doc == null) {
      return false;
    }
    return doc.isVotable();
  }

  /**
   * Tests if the vote is enable on the type <i>clazz</i> and return <code>true</code> if the vote
   * is not allowed.
   *
   * @param clazz The type to test
   * @return <code>true</code> if the vote is not enable on the type <i>clazz</i>
   */
  public boolean isUnvotableType(Class clazz) {
    if (unvotableClasses == null) {
      return false;
    }
    for (int i = 0; i < unvotableClasses.length; i++) {
      // isAssignableFrom makes subclasses of a listed type unvotable too.
      if (unvotableClasses[i] != null && unvotableClasses[i].isAssignableFrom(clazz)) {
        return true;
      }
    }
    return false;
  }

  // //////////////////////////////////
  // Getters
  // //////////////////////////////////

  /**
   * Is the vote enabled for this channel.
   *
   * @return <b>true</b> if the vote is enabled, else, <b>false</b>.
   *
   */
  public boolean isVoteEnabled() {
    return voteEnabled;
  }

  public boolean isPointMode() {
    return pointMode;
  }

  /**
   * Is the vote anonymized for members.
   *
   * @return <b>true</b> if the vote is anonymize.
   *
   */
  public boolean isVoteAnonymized() {
    return anonymizeVote;
  }

  /**
   * Is the down-vote anonymized for members.
   *
   * @return <b>true</b> if the down-vote is anonymize.
   *
   */
  public boolean isDownVoteAnonymized() {
    return anonymizeDownVote;
  }

  /**
   * During a vote, is the alert sent to the record author.
   *
   * @return <b>true</b> if an alert is sent to the record author.
   *
   */
  public boolean isSendVoteNotification() {
    return sendVoteNotification;
  }

  /**
   * Check if the <code>mem</code> can vote for <code>pub</code>.
   *
   * @param pub The publication to vote for.
   * @param mem The member who wants to vote. If equals to <b>null</b>, the vote is not allowed.
   *
   * @return <b>false</b> if the member cannot vote for this publication, else, <b>true</b>.
   *
   */
  public boolean canVote(Publication pub, Member mem) {
    if (!isVoteEnabled()) {
      return false;
    }
    if (pub == null || mem == null) {
      return false;
    }
    if (!pub.isPersisted()) {
      return false;
    }
    if (!channel.isDataWriteEnabled()) {
      return false;
    }
    if (pub.getWorkspace() != null && pub.getWorkspace().isClosed()) { // can not vote if the workspace is closed
      return false;
    }
    return pub.isVotable();
  }

  /**
   * Perform the vote if the <code>mem</code> can vote for the <code>pub</code> and if both of them
   * exist.
   *
   * @param pub The Publication to vote for.
   * @param mem The Member who vote.
   * @param positive <code>true</code> for a positive vote, <code>false</code> for a negative vote.
   * @return An array holding the publication and the {@link com.daldator.jcms.vote.Vote} instance, or
   *         <code>null</code> if the <code>mem</code> cannot vote for the <code>pub</code> or the
   *         vote's check refuses it.
   */
  public Object[] performVote(Publication pub, Member mem, boolean positive) {
    if (!canVote(pub, mem)) {
      return null;
    }
    int value = pub.getVoteValue();
    // A publication whose vote value is below 1 cannot be voted on at all.
    if (value < 1) {
      return null;
    }

    Vote vote = getVote(pub, mem);
    int[] voteCount = getVoteCountFromVoteTable(pub);
    int voteCountAll = voteCount[0] + voteCount[1];
    // Both counts are read from the vote table before the vote row is written, so the totals below
    // are adjusted on top of the pre-vote figures. Example: 3 positive, 1 negative and value 2
    // give a count of 4 and a score of 3*2 - 1*2 = 4.
    int voteScore = voteCount[0] * value - voteCount[1] * value;
    if (vote != null) { // Vote already exists
      // An existing vote keeps the count unchanged. A vote that changes direction moves the score
      // by twice the value, relative to the totals read before the update; a repeated one leaves it.
      boolean wasPositive = vote.isPositive();
      vote = updateVote(vote, mem, null, positive ? value : -value);
      if (vote == null) {
        return null;
      }
      updatePublicationVote(pub, voteCountAll, vote.isPositive() == wasPositive ? voteScore
          : vote.isPositive() ? voteScore + value * 2 : voteScore - value * 2);
    } else {
      vote = createVote(pub, mem, null, positive ? value : -value);
      if (vote == null) {
        return null;
      }
      // A new vote adds one to the count and moves the score by one value. Continuing the example,
      // a new positive vote gives a count of 5 and a score of 6.
      updatePublicationVote(pub, voteCountAll + 1, vote.isPositive() ? voteScore + value
          : voteScore - value);
    }

    return new Object[] { pub, vote };
  }

  // Store the vote count and score on a DB publication, or in the cache otherwise
  private void updatePublicationVote(Publication pub, int voteCount, int voteScore) {
    // DB publications keep the count and score in their own fields. Stored publications keep them
    // only in the in-memory cache.
    if (pub.isDBData()) {
      pub.setVoteScore(voteScore);
      pub.setVoteCount(voteCount);
      pub.initializeDBDataCollections();
      HibernateUtil.getSession().update(pub);
    } else {
      updateVoteMapValue(pub.getId(), new CacheEntry(voteCount, voteScore));
    }
  }

  /**
   * Delete all vote created by a member
   *
   * @param _member Member
   * @return <b>ControllerStatus</b> allows user to see the result of the operation
   */
  public ControllerStatus deleteAllVote(Member _member) {
    List<Vote> query = HibernateUtil.query(Vote.class, "authorId", _member.getId());
    for (Vote vote : query) {
      vote.performDelete(channel.getDefaultAdmin());
      Publication pub = vote.getPublication();
      if (pub == null)
        continue;

      // Update publication vote count and score
      int value = pub.getVoteValue();
      // Each deleted vote lowers the stored count by one and shifts the score back by one vote
      // value. A positive vote subtracts, a negative one adds.
      updatePublicationVote(pub, pub.getVoteCount() - 1, vote.isPositive() ? pub.getVoteScore() - value
          : pub.getVoteScore() + value);
    }
    return ControllerStatus.OK;
  }

  /**
   * Delete all the publication's vote
   *
   * @param _publication Publication
   * @param _admin Member
   * @return <b>ControllerStatus</b> allows user to see the result of the operation
   */
  public ControllerStatus deleteAllVote(Publication _publication, Member _admin) {
    // Only the vote rows are deleted here. Publication count and score are left to the delete
    // listener, which only invalidates the cache.
    List<Vote> list = HibernateUtil.query(Vote.class, "publicationId", _publication.getId());

    for (Vote vote : list) {
      vote.performDelete(_admin);
    }
    return ControllerStatus.OK;
  }

  /**
   * Cancel the vote for the Publication. See the {@link com.daldator.jcms.vote.Vote} class.
   *
   * @param doc The Publication
   * @param mem The owner of the vote
   * @return Return <b>null</b> if user cannot cancel the vote, <b>doc</b> else.
   */
  public Publication cancelVote(Publication doc, Member mem) {
    if (!canVote(doc, mem)) {
      return null;
    }
    if (!hasVoted(doc, mem)) {
      return null;
    }
    int value = doc.getVoteValue();
    Vote vote = getVote(doc, mem);
    if (vote != null) {
      // Count and score are adjusted before the row is deleted. Example: count 5, score 6, value 2
      // and a positive vote give count 4, score 4.
      updatePublicationVote(doc, doc.getVoteCount() - 1, vote.isPositive() ? doc.getVoteScore()
          - value : doc.getVoteScore() + value);
      vote.performDelete(mem);
    }
    return doc;
  }

  /**
   * Get the vote of a member for the given publication. Methods return <code>null</code> if
   * {@link #hasVoted(Publication, Member)} returns <code>false</code>.
   *
   * @param pub The publication.
   * @param mem The member.
   * @return The vote object if the members voted for the publication else <code>null</code>.
   */
  public Vote getVote(Publication pub, Member mem) {
    if (pub == null || mem == null) {
      return null;
    }

    return HibernateUtil.queryUnique(Vote.class, new String[] { "publicationId", "authorId" }, new String[] {
        pub.getId(), mem.getId() });
  }

  /**
   * Create a new vote for a pub.
   *
   * @param pub The publication to vote for.
   * @param mem The member the creates the vote.
   * @param formData The map containing the data to fill the object.
   * @param rating The rating value.
   *
   * @return The {@link com.daldator.jcms.vote.Vote} instance or <code>null</code> if the member
   *         cannot create the vote.
   *
   */
  public Vote createVote(Publication pub, Member mem, Map formData, int rating) {
    if (pub == null || mem == null) {
      return null;
    }

    Vote vote = new Vote();
    vote.setAuthor(mem);
    vote.setPublication(pub);
    vote.setRating(rating);
    vote.setWorkspace(pub.getWorkspace());
    ControllerStatus status = vote.checkCreate(mem);

    if (!status.isOK()) {
      return null;
    }

    if (formData != null) {
      vote.performCreate(mem, formData);
    } else {
      vote.performCreate(mem);
    }

    return vote;
  }

  /**
   * Update the vote for the pub. FormData can be null or an empty Map because it is modified using
   * the rating param.
   *
   * @param vote The Vote Object to update.
   * @param mem The Member at the origin of the update.
   * @param formData The data to update in the vote.
   * @param rating The rating value.
   *
   * @return The {@link com.daldator.jcms.vote.Vote} instance or <code>null</code> if the member
   *         cannot update the vote.
   *
   */
  private Vote updateVote(Vote vote, Member mem, Map formData, int rating) {
    if (vote == null) {
      return null;
    }
    vote.setRating(rating);
    ControllerStatus status = vote.checkUpdate(mem);
    if (!status.isOK()) {
      return null;
    }

    if (formData != null) {
      vote.performUpdate(mem, formData);
    } else {
      vote.performUpdate(mem);
    }
    return vote;
  }

  /**
   * Method to know whether the member voted for the given publication. A member can vote only once
   * for the same publication. As soon as a member don't have a vote for the given publication this
   * method returns <code>false</code>.
   *
   * @param pub The publication.
   * @param mem The member.
   * @return <code>true</code> if the given member has already voted for the given publication
   *         otherwise <code>false</code>. If the publication is <code>null</code> of the member is
   *         <code>null</code> the method returns <code>false</code>.
   */
  public boolean hasVoted(Publication pub, Member mem) {
    if (mem == null || pub == null) {
      return false;
    }

    return HibernateUtil.queryCount(Vote.class, new String[] { "publicationId", "authorId" }, new String[] {
        pub.getId(), mem.getId() }) > 0;
  }

  /**
   * Count the number of positive and negative votes in the database.
   *
   * @param pub A publication object.
   *
   * @return An int array of length two. [0] contains the number of positive votes, and [1]
   *         the number of negative votes.
   */
  public int[] getVoteCountFromVoteTable(Publication pub) {
    // number of positive votes
    Criterion positiveFilter = Restrictions.gt("rating", 0);
    int positiveVotes = HibernateUtil.queryCount(Vote.class, HibernateUtil.buildAndCriterion(positiveFilter,
        Restrictions.eq("publicationId", pub.getId())));

    // number of negative votes
    Criterion negativeFilter = Restrictions.lt("rating", 0);
    int negativeVotes = HibernateUtil.queryCount(Vote.class, HibernateUtil.buildAndCriterion(negativeFilter,
        Restrictions.eq("publicationId", pub.getId())));
    return new int[] { positiveVotes, negativeVotes };
  }

  /**
   * Return the vote count of a publication
   *
   * @param pub A Publication
   * @return The number of vote
   */
  public int getVoteCount(Publication pub) {
    if (pub == null) {
      return 0;
    }

    if (!pub.isPersisted()) {
      return 0;
    }

    String pubId = pub.getId();
    if (Util.isEmpty(pubId)) {
      return 0;
    }

    // DB publications never use the cache; their own field is authoritative.
    if (pub.isDBData()) {
      return pub.getVoteCount();
    }

    // With the cache disabled, every call runs a count query.
    if (cacheSize <= 0) {
      return getVoteCountFromDatabase(pubId);
    }
    CacheEntry vcTemp = getVoteInfoFromMap(pub);

    // Map miss : update the map with new publications
    if (vcTemp == null) {
      // On a miss the entry is loaded from the database and then read back from the map.
      updateVoteMap(pub.getId());
      vcTemp = getVoteInfoFromMap(pub);
    }
    return Util.toInt(vcTemp.voteCount, 0);
  }

  /**
   * Retrieve Score of a Vote.
   *
   * @param pub the publication
   * @return Return the vote score of a publication
   */
  public int getVoteScore(Publication pub) {
    if (pub == null) {
      return 0;
    }

    if (!pub.isPersisted()) {
      return 0;
    }

    String pubId = pub.getId();
    if (Util.isEmpty(pubId)) {
      return 0;
    }

    if (pub.isDBData()) {
      return pub.getVoteScore();
    }

    int voteScore = 0;

    // With the cache disabled, every call runs a count query and, when there are votes, a sum
    // query.
    if (cacheSize <= 0) {
      return getVoteScoreFromDatabase(pubId);
    }
    CacheEntry vcTemp = getVoteInfoFromMap(pub);

    // Map miss : update the map with new publications
    if (vcTemp == null) {
      updateVoteMap(pub.getId());
      vcTemp = getVoteInfoFromMap(pub);
    }
    voteScore = vcTemp.voteScore;

    return voteScore;
  }

  public int getVoteScoreFromDatabase(String pubId) {
    int voteCount = getVoteCountFromDatabase(pubId);
    // Skipping the sum query when there are no votes keeps the result at 0 rather than depending
    // on an empty aggregate.
    if (voteCount == 0) {
      return 0;
    }

    SimpleExpression ex = Restrictions.eq("publicationId", pubId);
    Criteria criteria = HibernateUtil.getSession().createCriteria(Vote.class);
    criteria.setCacheable(true).add(ex).setProjection(Projections.sum("rating"));

    Publication pub = channel.getPublication(pubId);
    // An unknown publication id yields 0 even when votes exist for it.
    if (pub == null) {
      return 0;
    }

    return Util.toInt(criteria.list(), voteCount);
  }

  /**
   * Has the publication at least a vote
   *
   * @param pub The publication
   * @return <b>true</b> if the publication has at least one vote, <b>false</b> else.
   */
  public boolean hasVote(Publication pub) {
    return getVoteCount(pub) > 0;
  }

  /**
   * Get the Voting result of the publication from the cache
   *
   * @param pub The Publication Object
   * @return A CacheEntry object with the result
   */

  private CacheEntry getVoteInfoFromMap(Publication pub) {
    return voteMapCache.get(pub.getId());
  }

  /**
   * Refreshes the map when the vote count changes
   *
   */
  public void invalidateVoteCountMap(String pubId) {
    if (pubId == null) {
      return;
    }
    Publication pub = channel.getPublication(pubId);

    // Only stored publications are cached. Ids of DB publications or unknown publications leave
    // the map untouched.
    if (pub != null && pub.isStored() && voteMapCache != null) {
      voteMapCache.remove(pubId);
    }
  }

  /**
   * Map the publication vote
   *
   * @param pubId Publication id
   */
  public void updateVoteMap(String pubId) {
    // voteMapCache is null when the cache is disabled, so callers must only reach this with
    // cacheSize > 0.
    if (pubId == null) {
      return;
    }

    int voteCount = getVoteCountFromDatabase(pubId);
    // The score query is skipped when there are no votes.
    int voteScore = voteCount == 0 ? 0 : getVoteScoreFromDatabase(pubId);
    voteMapCache.put(pubId, new CacheEntry(voteCount, voteScore));
  }

  public int getVoteCountFromDatabase(String pubId) {
    SimpleExpression ex = Restrictions.eq("publicationId", pubId);
    return HibernateUtil.queryCount(Vote.class, ex);
  }

  /**
   * Set the pub vote value
   *
   * @param pubId Publication id
   * @param vc the new Vote count, score object
   */
  public void updateVoteMapValue(String pubId, CacheEntry vc) {
    if (pubId == null) {
      return;
    }

    if (cacheSize <= 0) {
      return;
    }

    // A null entry means the values are unknown, so they are reloaded from the database instead.
    if (vc == null) {
      updateVoteMap(pubId);
      return;
    }

    voteMapCache.put(pubId, vc);
  }

  /**
   * Recompute the vote of the pub
   *
   * @param pub Publication
   */
  public void recomputePublicationVote(Publication pub) {
    List voteList = getVoteList(pub);
    if (voteList == null) {
      return;
    }
    int voteCount = voteList.size();
    int voteScore = 0;

    int value = pub.getVoteValue();
    for (Iterator iterator = voteList.iterator(); iterator.hasNext();) {
      Vote vote = (Vote) iterator.next();
      // Only the sign of each vote counts here, scaled by the current vote value. A changed vote
      // value therefore rescales every past vote. Example: 3 positive and 1 negative at value 2
      // give count 4, score 4.
      voteScore = vote.isPositive() ? voteScore + value : voteScore - value;
    }
    // Stored publications go to the cache. DB publications are written back to their row.
    if (pub.isStored()) {
      updateVoteMapValue(pub.getId(), new CacheEntry(voteCount, voteScore));
    } else if (pub.isDBData()) {
      pub.setVoteCount(voteCount);
      pub.setVoteScore(voteScore);
      HibernateUtil.getSession().update(pub);
    }
  }

  public String getDefaultVoteTemplateJsp() {
    return channel.getProperty("vote.template.default", "front/vote/template/doVoteDefaultTemplate.jsp");
  }

  public String getDefaultVoteListTemplateJsp() {
    return channel.getProperty("vote.template.votelist", "front/vote/template/doVoteListDefaultTemplate.jsp");
  }

  /**
   * Send an alert to the author of the publication voted
   *
   * @param vote The vote
   */
  public void notifyAuthor(final Vote vote) {
    // Anonymised votes and disabled notifications send nothing.
    if (isVoteAnonymized() || !isSendVoteNotification()) {
      return;
    }
    // Down-vote anonymisation only suppresses alerts for negative votes.
    if (isDownVoteAnonymized() && !vote.isPositive()) {
      return;
    }

    Publication pub = vote.getPublication();
    if (pub == null) {
      return;
    }
    // No alert is sent while the publication is not in a visible state.
    if (!pub.isInVisibleState()) {
      return;
    }

    Member author = pub.getAuthor();
    Member voter = vote.getAuthor();

    // Create the alert message
    String type = vote.isPositive() ? "new-positive-vote" : "new-negative-vote";

    AlertBuilder builder = new AlertBuilder(Alert.Level.INFO, "publication", type, pub, voter) {
      @Override
      public boolean isRecipient(Member m) {
        if (m == author)
          return false;
        return true;
      }
    };

    builder.sendAlert(Util.getHashSet(new Member[] { author }));
  }

  /**
   * Return the name of the vote icon.<br/>
   *
   * @param type
   *          possible value are <b>0</b>: positive vote, <b>1</b>: positive vote highlight, <b>2</b>:
   *          negative vote, <b>3</b>: negative vote highlight and all others values will return an
   *          empty string.<br/>
   *
   * @return An empty string if the vote value is unrecognized
   */
  public String getVoteIcon(int type) {
    String res;

    switch (type) {
      case 0:
        res = getDefaultPositiveVoteIcon();
        break;
      case 1:
        res = getDefaultPositiveVoteHighlightIcon();
        break;
      case 2:
        res = getDefaultNegativeVoteIcon();
        break;
      case 3:
        res = getDefaultNegativeVoteHighlightIcon();
        break;
      default:
        res = "";
    }

    return res;
  }

  /**
   * The default icon for positive vote.
   *
   * @return The default icon for positive vote.
   */
  public String getDefaultPositiveVoteIcon() {
    return channel.getProperty("vote.default.positive-vote-icon",
        "images/daldator/icons/vote/positive-vote.png");
  }

  /**
   * The default icon for highlighted positive vote.
   *
   * @return The default icon for highlighted positive vote.
   */
  public String getDefaultPositiveVoteHighlightIcon() {
    return channel.getProperty("vote.default.positive-vote_HL-icon",
        "images/daldator/icons/vote/positive-vote-HL.png");
  }

  /**
   * The default icon for negative vote.
   *
   * @return The default icon for negative vote.
   */
  public String getDefaultNegativeVoteIcon() {
    return channel.getProperty("vote.default.negative-vote-icon",
        "images/daldator/icons/vote/negative-vote.png");
  }

  /**
   * The default icon for highlighted negative vote.
   *
   * @return The default icon for highlighted negative vote.
   */
  public String getDefaultNegativeVoteHighlightIcon() {
    return channel.getProperty("vote.default.negative-vote_HL-icon",
        "images/daldator/icons/vote/negative-vote-HL.png");
  }

  /**
   *
   * Associates vote count and vote score to a publication
   *
   */
  public class CacheEntry {
    int voteCount;

    int voteScore;

    public CacheEntry(int voteCount, int voteScore) {
      this.voteCount = voteCount;
      this.voteScore = voteScore;
    }

    public String toString() {
      return voteCount + " votes - " + voteScore + " score";
    }
  }

  public String getJcmsId(String voteKey) {
    if (Util.isEmpty(voteKey)) {
      return null;
    }
    // Returns the text after "LIKE-" up to the first '|'. Example: "LIKE-abc_123|x" gives
    // "abc_123".
    return Util.getMatch("LIKE-([^\\|]+)", voteKey, 1);
  }

  public void updatePubVoteWorkspace(Publication pub) {
    for (Vote vote : getVoteList(pub)) {
      // Only votes whose workspace differs from the publication's are rewritten, so an unchanged
      // workspace costs no update.
      if (!JcmsUtil.isSameId(vote.getWorkspace(), pub.getWorkspace())) {
        vote.setWorkspace(pub.getWorkspace());
        vote.performUpdate(null);
      }
    }
  }

  // **** BEGIN DBListener *****
  @Override
  public void onPostInsert(DBData data, PostInsertEvent _event, boolean fromJSync) {
    performRemoteWrite(data, fromJSync);
  }

  @Override
  public void onPostUpdate(DBData data, PostUpdateEvent _event, boolean fromJSync) {
    performRemoteWrite(data, fromJSync);
  }

  /**
   * The vote entity is gone at this point, so the publication id is read from position 3 of the
   * deleted state. That position must stay the publicationId property in the Vote mapping, or the
   * wrong cache entry is invalidated.
   */
  @Override
  public void onPostDelete(DBData data, PostDeleteEvent _event, boolean fromJSync) {
    // The publication id is read from the deleted state of the vote
    performRemoteWrite(HibernateUtil.getObjectFromEventState(_event.getDeletedState(), String.class,
        3), fromJSync);
  }

  private void performRemoteWrite(DBData _data, boolean _isAsyncActive) {
    // Directly check the type
    if (_data instanceof Vote) {
      performRemoteWrite(((Vote) _data).getPublicationId(), _isAsyncActive);
    }
  }

  private void performRemoteWrite(String _pubId, boolean _isAsyncActive) {
    // When the asynchronous mode is active, the cache entry is not invalidated from this listener.
    if (_isAsyncActive) {
      return;
    }
    VoteManager.getInstance().invalidateVoteCountMap(_pubId);
  }
  // **** END DBListener *****
}
