package com.daldator.jcms.recommendation;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.tracking.ReaderTracker;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.uicomponent.Button;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Manages recommendations: sending, querying, reader tracking and access rights.
 */
public class RecommendationManager implements DBConstants, JPropertiesListener {
	
	public static final String REVISION = "$Revision: 135529 $"; //$NON-NLS-1$

	private final Channel channel = Channel.getChannel();
	
	private static final Logger logger = Logger.getLogger(RecommendationManager.class);
	
	private static final RecommendationManager SINGLETON = new RecommendationManager();

	private static final int DB_SLICE_SIZE = 1000;

	private RecommendationManager() {
		init();
	}

	public static RecommendationManager getInstance() {
		return SINGLETON;
	}

	private void init() {
		initProperties();
		channel.addPropertiesListener(this);
	}

	
	private boolean recommendationEnabled = true;
	private boolean recommendationReaderTrackerAnonymized = true;
	private int maxRecipientReaderTracking = 800;

	@Override
	public void propertiesChange(JProperties jprop) {
		// Re-reads all three settings on every channel property change, so the values follow the
		// live configuration.
		initProperties();
	}

	private void initProperties() {
		recommendationEnabled = channel.getBooleanProperty("recommendation.enabled.boolean", true);
		// These reads override the field initializers, which hold only until the constructor calls
		// init(). The anonymize default here is false, although the field starts at true.
		recommendationReaderTrackerAnonymized = channel.getBooleanProperty("recommendation.readertracker.anonymize.enabled.boolean", false);
		maxRecipientReaderTracking = channel.getIntegerProperty("recommendation.readertracker.max-recipient", 800);
	}
	
	/**
	 * Common method to send a recommendation. Notif could be sent to
	 * recipients, to groups or both (if not empty).
	 */
	public void sendRecommendation(Recommendation reco, boolean authorRecipient) {
		if (!isRecommendationEnabled()) {
			return;
		}

		if (reco == null) {
			return;
		}
		ControllerStatus cStatus = reco.checkIntegrity();
		if (cStatus.hasFailed()) {
			logger.warn(MessageFormat.format("Cannot process recommendation {0} recommendation since there is an integrity issue:{1}", //$NON-NLS-1$
							JcmsUtil.dataToString(reco), cStatus.getMessage("en"))); //$NON-NLS-1$
			return;
		}

		Member sender = reco.getAuthor();
		// Runs after the integrity check and before the alert is built. A recommendation that
		// fails creation is never sent.
		if (!reco.isPersisted()) {
			cStatus = reco.checkAndPerformCreate(sender);
			if (cStatus.hasFailed()) {
				if (logger.isDebugEnabled()) {
					logger.debug(MessageFormat.format("Current member {0} cannot create Recommendation: {1}: {2}", //$NON-NLS-1$
									JcmsUtil.dataToString(sender), JcmsUtil.dataToString(reco), cStatus.getMessage("en"))); //$NON-NLS-1$
				}
				return;
			}
		}
		Data recoData = reco.getData();

		Set<Member> recipientSet = reco.getRecipientSet();
		if (authorRecipient && sender != null) {
			// The sender is added to the same recipientSet the builder below captures. When
			// authorRecipient is true, the notification text therefore names the sender among the
			// recipients.
			recipientSet.add(sender);
		}
		Set<Group> recipientGroupSet = reco.getGroupSet();

		AlertBuilder builder = new AlertBuilder(reco.getLevel(), "recommendation", getAlertName(recoData), recoData, sender, authorRecipient) {
			@Override
			protected void addParams(Member m, Map<String, String> params, String markup) {
				String lang = m.getLanguage();
				boolean useRecipientSet = Util.notEmpty(recipientSet);
				int nbGroups = Util.getSize(recipientGroupSet);
				boolean useRecipientGroupSet = Util.notEmpty(recipientGroupSet);
				String recoContent;
				// Four cases: no recipients gives an empty text, and direct-only or group-only
				// each use their own key. When both are present, the group text is appended after
				// the recipient text.
				if (!useRecipientSet && !useRecipientGroupSet) {
					recoContent = "";
				} else if (useRecipientSet && useRecipientGroupSet) {
					recoContent = JcmsUtil.glp(lang, "alert.msg.recommendation.notification.reco-recipient", JcmsUtil.join(recipientSet, ", ", lang)) //$NON-NLS-1$ //$NON-NLS-2$
							+ JcmsUtil.glp(lang, "alert.msg.recommendation.notification.reco-and-group", //$NON-NLS-1$
									JcmsUtil.join(recipientGroupSet, ", ", lang), //$NON-NLS-1$
									nbGroups);
				} else if (useRecipientGroupSet) {
					recoContent = JcmsUtil.glp(lang, "alert.msg.recommendation.notification.reco-group", //$NON-NLS-1$
							JcmsUtil.join(recipientGroupSet, ", ", lang), //$NON-NLS-1$
							Util.getSize(recipientGroupSet));
				} else {
					recoContent = JcmsUtil.glp(lang, "alert.msg.recommendation.notification.reco-recipient", JcmsUtil.join(recipientSet, ", ", lang)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Publication
				if (data instanceof Publication) {
					// Only Publications supply an abstract parameter; other data leave it unset.
					params.put("abstract", ((Publication)data).getAbstract());
				}
				params.put("recoContent", recoContent);
			}
			
			@Override
			public boolean isRecipient(Member member) {
				// Recipient must be able to read the publication
				if (recoData instanceof Publication && !((Publication)recoData).canBeReadBy(member)) {
					return false;
				}				
				// The author is dropped unless isAuthorRecipient is set; authorRecipient is passed
				// as the builder's last constructor argument.
				if (!isAuthorRecipient && JcmsUtil.isSameId(member, reco.getAuthor())) {
					return false;
				}
				return super.isRecipient(member);
			}
			
			@Override
			public String getMessageMarkup() {
				// The recommendation message is rendered as wiki markup.
				return "wiki";
			}
			
			@Override
			public String getMessage(Member m) {
				return reco.getMessage();
			}
		};
		// Alert targets come from the recommendation's recipient and group member set, and
		// isRecipient then filters them one by one.
		Set<Member> recipientAndGroupMemberSet = reco.getRecipientAndGroupMemberSet();
		if (logger.isTraceEnabled()) {
			logger.trace(MessageFormat.format("sendRecommendation: {0} members to alert (recipientSet: {1}, recipientGroupSet: {2})", //$NON-NLS-1$
							Util.getSize(recipientAndGroupMemberSet), Util.getSize(recipientSet), Util.getSize(recipientGroupSet)));
		}
		builder.sendAlert(recipientAndGroupMemberSet);
	}
	
	/**
	 * Type of alert that should be sent
	 */
	public String getAlertName(Data data) {
		// The key uses the simple class name, so data of a class named Article reads
		// recommendation.alert-name.Article. Unset keys fall back to "notification".
		String prop = "recommendation.alert-name." + data.getClass().getSimpleName();
		return channel.getProperty(prop, "notification");
	}
	
	public String getModalText(Data data, String lang) {
		if (data == null) {
			return null;
		}
		String prop = "recommendation.modal-text." + data.getClass().getSimpleName();
		// The property value is itself a message key, formatted with the data name. Without it,
		// ui.recommendation.modal.info is used.
		return Util.notEmpty(channel.getProperty(prop, "")) ? JcmsUtil.glp(lang, channel.getProperty(prop), data.getDataName(lang)) : JcmsUtil.glp(lang, "ui.recommendation.modal.info", data.getDataName(lang));
	}
	
	/**
	 * Count how many times a {@link Data} has been recommended
	 */
	public int getRecommendationCount(Data data) {
		if (data == null) {
			return 0;
		}
		return HibernateUtil.queryCount(Recommendation.class, "dataId", data.getId());
	}

	/**
	 * List the recommendations of a {@link Data}, ordered by creation date
	 */
	public List<Recommendation> getRecommendationList(Data data) {
		if (data == null) {
			return Collections.emptyList();
		}
		return HibernateUtil.query(Recommendation.class, "dataId", data.getId(), "cdate desc");
	}

	public int getSentRecommendationCount(Member sender) {
		if (sender == null) {
			return 0;
		}
		return HibernateUtil.queryCount(Recommendation.class, "authorId", sender.getId());
	}
	
	public int getSentRecommendationCount(Data data, Member sender) {
		if (data == null || sender == null) {
			return 0;
		}
		return HibernateUtil.queryCount(Recommendation.class, new String[] {"dataId", "authorId"}, new String[] {data.getId(), sender.getId()});
	}
	
	/**
	 * List recommendations made by a member, ordered by creation date
	 */
	public List<Recommendation> getSentRecommendationList(Member sender) {
		if (sender == null) {
			return Collections.emptyList();
		}
		return HibernateUtil.query(Recommendation.class, "authorId", sender.getId(), "cdate desc");
	}
	
	/**
	 * List the recommendations of a {@link Data} made by a member
	 */
	public List<Recommendation> getSentRecommendationList(Data data, Member author) {
		if (data == null || author == null) {
			return Collections.emptyList();
		}
		return HibernateUtil.query(Recommendation.class, new String[] {"dataId", "authorId"}, new String[] {data.getId(), author.getId()}, "cdate desc");
	}
	
	/**
	 * Count how many times a member has received a Recommendation about a Data
	 */
	public int getReceivedRecommendationCount(Data data, Member recipient) {
		if (data == null || recipient == null) {
			return 0;
		}
		return countReceived(data, recipient);
	}

	/**
	 * Count how many recommendations a member has received
	 */
	public int getReceivedRecommendationCount(Member recipient) {
		if (recipient == null) {
			return 0;
		}
		return countReceived(null, recipient);
	}

	/**
	 * Counts the recommendations sent directly (by member id) plus those sent by group, about the
	 * given data or, when data is null, about any data. The group query runs only when the member
	 * has groups, since without them it would match every recommendation. A recommendation that
	 * reaches the member both directly and through a group adds to both terms.
	 */
	private int countReceived(Data data, Member recipient) {
		return HibernateUtil.queryCount(getReceivedRecommendationCriteria(data, recipient, false))
				+ (Util.notEmpty(recipient.getGroups()) ? HibernateUtil.queryCount(getReceivedRecommendationCriteria(data, recipient, true)) : 0);
	}

	/**
	 * Adds to recoSet the recommendations sent directly, then (only when the member has groups)
	 * those sent by group, about the given data or, when data is null, about any data.
	 */
	private void addReceived(Set<Recommendation> recoSet, Data data, Member recipient) {
		// Recommendation sent directly
		recoSet.addAll(getReceivedRecommendationCriteria(data, recipient, false).addOrder(Order.desc("cdate")).list());
		// Group recommendation
		if (Util.notEmpty(recipient.getGroups())) {
			recoSet.addAll(getReceivedRecommendationCriteria(data, recipient, true).addOrder(Order.desc("cdate")).list());
		}
	}

	/**
	 * List recommendations received by a member, ordered by creation date
	 */
	public Set<Recommendation> getReceivedRecommendationSet(Member recipient) {
		if (recipient == null) {
			return Collections.emptySet();
		}
		Set<Recommendation> recoSet = new HashSet<Recommendation>();
		addReceived(recoSet, null, recipient);

		if (Util.isEmpty(recoSet)) {
			return Collections.emptySet();
		}
		// The query order is discarded: the TreeSet re-sorts with the cdate comparator. Only
		// recommendations the member can read are kept.
		Set<Recommendation> toRet = new TreeSet<Recommendation>(Data.getCdateComparator());
		for (Recommendation reco : recoSet) {
			if (canBeReadBy(reco, recipient)) {
				toRet.add(reco);
			}
		}
		return toRet;
	}

	/**
	 * List recommendations about a Data received by a member, ordered by
	 * creation date
	 */
	public Set<Recommendation> getReceivedRecommendationSet(Data data, Member recipient) {
		if (data == null || recipient == null) {
			return Collections.emptySet();
		}
		Set<Recommendation> toRet = new TreeSet<Recommendation>(Data.getCdateComparator());
		addReceived(toRet, data, recipient);
		return toRet;
	}

	/**
	 * List all recommendation about the data given as parameter set, ordered by
	 * creation date
	 */
	public Set<Recommendation> getReceivedRecommendationSet(Data data, Set<Member> members) {
		if (data == null || Util.isEmpty(members)) {
			return Collections.emptySet();
		}
		Set<Recommendation> toRet = new TreeSet<Recommendation>(Data.getCdateComparator());

		Criteria recommendCriteria = HibernateUtil.getSession().createCriteria(Recommendation.class);
		recommendCriteria.setCacheable(true);
		recommendCriteria.add(Restrictions.eq("dataId", data.getId()));
		recommendCriteria.add(HibernateUtil.buildCollectionCriterion("recipientIdSet", JcmsUtil.dataCollectionToIdSet(members)));
		toRet.addAll(recommendCriteria.list());

		// Groups of all members are pooled into one IN query. That query is skipped when none of
		// the members belongs to a group.
		Set<Group> groupOfMembers = new HashSet<Group>();
		for (Member member : members) {
			groupOfMembers.addAll(Util.getHashSet(member.getGroups()));
		}
		if (Util.notEmpty(groupOfMembers)) {
			Criteria recommendCriteria2 = HibernateUtil.getSession().createCriteria(Recommendation.class);
			recommendCriteria2.setCacheable(true);
			recommendCriteria2.add(Restrictions.eq("dataId", data.getId()));
			recommendCriteria2.add(HibernateUtil.buildCollectionCriterion("groupIdSet", JcmsUtil.dataCollectionToIdSet(groupOfMembers)));
			toRet.addAll(recommendCriteria2.list());
		}

		return toRet;
	}
	
	/**
	 * Retrieve {@link Member} list contained in {@link Group}
	 */
	public Set<Member> getGroupMemberSet(Group group) {
		Set<Member> toRet = new HashSet<Member>();
		toRet.addAll(group.getMemberSet());
		// When the group holds no DB members, the in-memory member set is returned as is and the
		// query is skipped.
		if (group.getDBMemberCount() < 1) {
			return toRet;
		}
		DBMemberQueryHandler handler = new DBMemberQueryHandler();
		handler.setGid(group.getId());
		List<String> memberIds = handler.getIdResultList();
		if (Util.notEmpty(memberIds)) {
			toRet.addAll(JcmsUtil.idCollectionToDataHashSet(memberIds, Member.class));
		}
		return toRet;
	}

	/**
	 * Returns null only when both data and recipient are null. A null recipient with a data
	 * filters on the data alone.
	 */
	private Criteria getReceivedRecommendationCriteria(Data data, Member recipient, boolean inGroup) {
		if (recipient == null && data == null) {
			return null;
		}

		Criteria recipientCrit = HibernateUtil.getSession().createCriteria(Recommendation.class);
		recipientCrit.setCacheable(true);

		// Check if in group OR in recipients
		if (recipient != null && !inGroup) {
			// Check if recommendation has been directly sent to the
			// member
			recipientCrit.add(HibernateUtil.buildCollectionCriterion("recipientIdSet", Collections.singleton(recipient.getId())));
		} else if (recipient != null && Util.notEmpty(recipient.getGroups())) {
			recipientCrit.add(HibernateUtil.buildCollectionCriterion("groupIdSet", JcmsUtil.dataArrayToIdSet(recipient.getGroups())));
		}
		// A data has been recommended to someone
		if (data != null) {
			recipientCrit.add(Restrictions.eq("dataId", data.getId()));
		}
		return recipientCrit;
	}
	
	/**
	 * Get total number of recipients for a recommendation.
	 */
	public int getTotalRecipientCount(Recommendation reco) {
		if (reco == null) {
			return 0;
		}
		// Only Publication recommendations have a count, so a recommendation about a Member yields
		// 0. Recipients who cannot read the publication are left out.
		if (!(reco.getData() instanceof Publication)) {
			return 0;
		}
		Publication pub = (Publication)reco.getData();
		Set<Member> recipientAndGroupMemberSet = reco.getRecipientAndGroupMemberSet();
		int nb = 0;
		if (Util.isEmpty(recipientAndGroupMemberSet)) {
			return nb;
		}
		for (Member member : recipientAndGroupMemberSet) {
			if (pub.canBeReadBy(member)) {
				nb++;
			}
		}
		return nb;
	}
	
	/**
	 * Count how many distinct members visited Publication recommended
	 */
	public int getRecommendationReaderTrackingMemberCount(Recommendation reco) {
		if (reco == null) {
			return 0;
		}
		if (reco.getData() == null) {
			return 0;
		}
		if (!(reco.getData() instanceof Publication)) {
			return 0;
		}
		if (!((Publication)reco.getData()).isTracked()) {
			return 0;
		}
		// Recipient
		Set<String> recipientIdSet = new HashSet<>(JcmsUtil.dataCollectionToIdSet(reco.getRecipientSet()));
		// Group Members
		for (Group g : reco.getGroupSet()) {
			recipientIdSet.addAll(JcmsUtil.dataCollectionToIdSet(g.getMemberSet()));
		}
		// Ids are collected in a set, so a member reached both directly and through a group counts
		// once.
		int size = Util.getSize(recipientIdSet);
		if (size <= 0) {
			return 0;
		}
		// OracleDB limitation:
		// ORA-01795: maximum number of expressions in a list is 1000
		if (size > DB_SLICE_SIZE*2) {
			int sum = 0;
			for (Set<String> slice : split(recipientIdSet, DB_SLICE_SIZE)) {
				sum += getRecipientIdSetReaderTrackingCount(slice, reco);
			}
			return sum;
		} else {
			return getRecipientIdSetReaderTrackingCount(recipientIdSet, reco);
		}
	}
	
	/*
	 * Splits the set into the given number of slices of nearly equal size.
	 */
	private static <T> List<Set<T>> split(Set<T> recipientIdSet, int numberNode) {
		// Estimated ArrayList size
		List<Set<T>> slices = new ArrayList<Set<T>>(numberNode);

		// Split set into slices
		Iterator<T> setIterator = recipientIdSet.iterator();
		// Divides the set into numberNode slices, not into slices of numberNode elements, so the
		// result always holds exactly numberNode sets. For 2500 ids and 1000 slices, sizePerNode
		// is 2 and remainder is 500: the first 500 slices take 3 ids and the other 500 take 2
		// (1500 + 1000 = 2500).
		int sizePerNode = recipientIdSet.size() / numberNode;
		int remainder = recipientIdSet.size() % numberNode;
		for (int n = 0; n < numberNode; n++) {
			// Size + 1 for the slices that take one of the remaining elements
			Set<T> slice = new HashSet<T>(recipientIdSet.size() / numberNode + 1);
			slices.add(slice);
			int sliceSize = sizePerNode + (n < remainder ? 1 : 0);
			for (int i = 0; i < sliceSize; i++) {
				// The slice sizes add up to the set size, so the iterator runs out exactly at the
				// last slice.
				if (setIterator.hasNext()) {
					slice.add(setIterator.next());
				}
			}
		}
		return slices;
	}
	
	private int getRecipientIdSetReaderTrackingCount(Set<String> recipientIdSet, Recommendation reco) {
		Criteria readerTrackingCrit = HibernateUtil.getSession().createCriteria(ReaderTracker.class);
		// Only visits recorded after the recommendation was created count as reads.
		readerTrackingCrit.add(Restrictions.gt("mdate", reco.getCdate()));
		readerTrackingCrit.add(HibernateUtil.buildInCriterion("authorId", recipientIdSet));
		readerTrackingCrit.add(Restrictions.eq("publicationId", reco.getDataId()));
		readerTrackingCrit.setCacheable(true);
		int size =  HibernateUtil.queryCount(readerTrackingCrit);
		// Never report more readers than recipients
		return size > Util.getSize(recipientIdSet) ? Util.getSize(recipientIdSet) : size;
	}

	private List<ReaderTracker> getRecipientIdSetReaderTrackingList(Set<String> readerTrackerIdSet, Recommendation reco) {
		Criteria readerTrackingCrit = HibernateUtil.getSession().createCriteria(ReaderTracker.class);
		readerTrackingCrit.add(Restrictions.gt("mdate", reco.getCdate()));
		readerTrackingCrit.add(HibernateUtil.buildInCriterion("authorId", readerTrackerIdSet));
		readerTrackingCrit.add(Restrictions.eq("publicationId", reco.getDataId()));
		readerTrackingCrit.setCacheable(true);
		List<ReaderTracker> toRet = (List<ReaderTracker>) readerTrackingCrit.list();
		if (logger.isTraceEnabled()) {
			logger.trace(MessageFormat.format("crit: {0}: {1} results", readerTrackingCrit.toString(), Util.getSize(toRet)));
		}
		return toRet;
	}

	/**
	 * Get reader trackings of the recipients who visited a Publication recommended (tracked) in a Recommendation
	 */
	public List<ReaderTracker> getRecommendationReaderTrackingMemberSet(Recommendation reco) {
		if (reco == null) {
			return Collections.emptyList();
		}
		if (reco.getData() == null) {
			return Collections.emptyList();
		}
		if (!(reco.getData() instanceof Publication)) {
			return Collections.emptyList();
		}
		if (!((Publication)reco.getData()).isTracked()) {
			return Collections.emptyList();
		}
		
		// Recipient
		Set<String> recipientIdSet = new HashSet<>(JcmsUtil.dataCollectionToIdSet(reco.getRecipientSet()));
		// Group Members
		for (Group g : reco.getGroupSet()) {
			recipientIdSet.addAll(JcmsUtil.dataCollectionToIdSet(g.getMemberSet()));
		}
		int size = Util.getSize(recipientIdSet);
		if (size <= 0) {
			return Collections.emptyList();
		}
		List<ReaderTracker> readerTrackingList = new ArrayList<>();
		// OracleDB limitation:
		// ORA-01795: maximum number of expressions in a list is 1000
		if (size > DB_SLICE_SIZE*2) {
			for (Set<String> slice : split(recipientIdSet, DB_SLICE_SIZE)) {
				readerTrackingList.addAll(getRecipientIdSetReaderTrackingList(slice, reco));
			}
		} else {
			readerTrackingList =  getRecipientIdSetReaderTrackingList(recipientIdSet, reco);
		}
		return readerTrackingList;
	}
	
	/**
	 * Get reader trackings of the {@link Group} members who visited a Publication recommended (tracked)
	 * in a Recommendation
	 */
	public List<ReaderTracker> getRecommendationGroupReaderTrackingMemberSet(Recommendation reco, Group group) {
		if (group == null) {
			return Collections.emptyList();
		}
		if (Util.isEmpty(group.getMemberSet())) {
			return Collections.emptyList();
		}
        if (reco == null) {
            return Collections.emptyList();
        }
		if (reco.getData() == null) {
            return Collections.emptyList();
        }
        if (!(reco.getData() instanceof Publication)) {
            return Collections.emptyList();
        }
		if (!((Publication) reco.getData()).isTracked()) {
			return Collections.emptyList();
		}
		
		Set<String> groupMemberIdSet = new HashSet<String>();
		groupMemberIdSet.addAll(JcmsUtil.dataCollectionToIdSet(group.getMemberSet()));
		if (Util.isEmpty(groupMemberIdSet)) {
			return Collections.emptyList();
		}
		
		Criteria readerTrackingCrit = HibernateUtil.getSession().createCriteria(ReaderTracker.class);
		readerTrackingCrit.add(Restrictions.gt("mdate", reco.getCdate()));
		readerTrackingCrit.add(HibernateUtil.buildInCriterion("authorId", groupMemberIdSet));
		readerTrackingCrit.add(Restrictions.eq("publicationId", reco.getDataId()));
		readerTrackingCrit.setCacheable(true);
		
		return readerTrackingCrit.list();
	}

	public boolean isGroupContainsMember(Set<Group> groupSet) {
		if (Util.isEmpty(groupSet)) {
			return false;
		}
		// Stops at the first group that has a member. Each group may cost one DB query through
		// getGroupMemberSet.
		for (Group group : groupSet) {
			Set<Member> memberSet = getGroupMemberSet(group);
			if (Util.notEmpty(memberSet)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean canBeRecommended(Data data) {
		if (data == null) {
			return false;
		}
		if (!recommendationEnabled) {
			return false;
		}
		// Only persisted data
		if (!data.isPersisted()) {
			return false;
		}
		// Only Publication and Member are handled
		if (!(data instanceof Publication) && !(data instanceof Member)) {
			return false;
		}
		return true;
	}

	public boolean canBeRecommendedBy(Data data, Member sender) {
        // Checked first: with data writes disabled, no recommendation can be created.
        if (!channel.isDataWriteEnabled()) {
            return false;
        }
        if (!canBeRecommended(data)) {
            return false;
        }
   		// Anonymous disabled
        if (sender == null) {
        	return false;
        }
        // Contact disabled
        if (sender.isContact()) {
        	return false;
        }
        // Contacts and anonymous senders are refused. Otherwise the sender must be able to read
        // what they recommend.
        return data.canBeReadBy(sender);
	}
	
	public boolean canAccessRecommendationReaderTracker(Recommendation reco, Member member) {
		if (member == null || reco == null) {
			return false;
		}
        // Property is activated
        ReaderTrackerManager readerTrackerManager = ReaderTrackerManager.getInstance();
        if (!readerTrackerManager.isReaderTrackerEnabled()) {
        	return false;
        }
        // Check if member can access reader tracking
        if (!readerTrackerManager.canAccessReaderTracking(member)) {
        	return false;
        }
        // Data must exist
		if (reco.getData() == null) {
            return false;
        }
		// Only Publication are tracked
		if (!(reco.getData() instanceof Publication)) {
            return false;
        }
        // Check if data is tracked
        if (reco.getData() instanceof Publication && !((Publication)reco.getData()).isTracked()) {
        	return false;
        }
        // Anonymous disabled
        if (member.isGuest()) {
        	return false;
        }
        // Must be author to see
        if (!JcmsUtil.isSameId(reco.getAuthor(), member)) {
        	return false;
        }
        // Limit
        if (Util.getSize(reco.getRecipientAndGroupMemberSet()) > getMaxRecipientReaderTracking()) {
        	return false;
        }

        return true;
		
	}
	
	/**
	 * User can access Publication that is pointed by recommendation and is allowed to see recommendation
	 */
	public boolean canBeReadBy(Recommendation reco, Member member) {		
		if (reco == null || member == null) {
			return false;
		}
		// Contact disabled
        if (member.isContact()) {
        	return false;
        }
		if (reco.getData() == null) {
            return false;
        }
		// Members can always see recommendation about them
		if (reco.getData() instanceof Member) {
			return true;
		}
		// Check Data (e.g. Publication)
		if (!(reco.getData() instanceof Publication)) {
            return false;
        }
        // Check Publication and deny if is not allowed
        return ((Publication)(reco.getData())).canBeReadBy(member);
	}
	
	public boolean isRecommendationEnabled() {
		return recommendationEnabled;
	}
	
	public boolean isRecommendationReaderTrackerAnonymized() {
		return recommendationReaderTrackerAnonymized;
	}
	
	public int getMaxRecipientReaderTracking() {
		return maxRecipientReaderTracking;
	}
	
	/*
	 * Tells whether the recommended data is a tracked Publication.
	 */
	public boolean isDataTracked(Recommendation reco) {
		if (reco == null) {
			return false;
		}
		if (reco.getData() == null) {
			return false;
		}
		// Only Publication are handled
		if (!(reco.getData() instanceof Publication)) {
			return false;
		}
		// Publication must be tracked
		if (!((Publication)reco.getData()).isTracked()) {
			return false;
		}
		return true;
	}
	
	/*
	 * Deletes all recommendations about the given data.
	 */
	public void deleteAllRecommendation(Data data) {
		if (data == null || data.getId() == null) {
			return;
		}
		// All recommendations of the data are loaded first, then deleted one by one. Null entries
		// are skipped.
		List<Recommendation> recoList = getRecommendationList(data);
		if (Util.notEmpty(recoList)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Delete Recommendations for " + JcmsUtil.dataToString(data));
			}
			for (Recommendation reco : recoList) {
				if (reco == null) continue;
				reco.performDelete(null);
			}
		}
	}
	
	/**
	 * Print recommendation link start
	 * @param title link title
	 */
	public void printRecommendationLinkStart(StringBuilder buffer, Data recommendedData, String classes, String lang, String title) {
		String recoLinkTitle = Util.notEmpty(title) ? title :  JcmsUtil.glp(lang,"ui.recommendation.icon.title");
		if (recommendedData instanceof Publication) {
			Publication pub = (Publication)recommendedData;
			// A non-empty title wins over both defaults and is used as given. Only the generated
			// Publication title is encoded for an HTML attribute.
			recoLinkTitle = Util.notEmpty(title) ? title :  HttpUtil.encodeForHTMLAttribute(JcmsUtil.glp(lang, "ui.recommendation.icon.data.title", pub.getTitle(lang)),true);
		}
		// recommendedData must not be null, because its id goes into the modal URL.
		Button btn = new Button(new Button.ButtonBuilder()
				.buttonType(Button.ButtonType.A)
				.css(classes)
				.dataAttribute(new DataAttribute().addData("daldator-action", "modal").addData("daldator-modal-url", "front/recommendation/recommendationModal.jsp?recommendedDataId="+recommendedData.getId()))
				.title(recoLinkTitle));
		// Only the opening tag is written; close it with printAddRecommendationLinkEnd.
		buffer.append(btn.getStartHtml());
	}
	
	public String getAddRecommendationLink(Data recommendedData, String classes, String content, String lang, String linkTitle) {
		StringBuilder buffer = new StringBuilder();
		printRecommendationLinkStart(buffer, recommendedData, classes, lang, linkTitle);
		// content is placed between the tags as given, so it may carry markup.
		buffer.append(content);
		printAddRecommendationLinkEnd(buffer);
		return buffer.toString();
	}

	public void printAddRecommendationLinkEnd(StringBuilder buffer) {
		buffer.append("</a>");
	}
	
}
