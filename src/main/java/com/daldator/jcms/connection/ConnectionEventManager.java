/*
 * Buffers member connection events in memory and, on a repeating timer, writes them to the
 * database through Hibernate, then reads them back grouped by member and by day, week or month.
 * track adds an event to a shared collection under a write lock. A timer task takes the same lock,
 * merges the pending events to one per member per day, saves those not already stored and empties
 * the collection only after a successful commit. init builds the collection and reschedules that
 * task, both at construction and on every property change; the timer is cancelled when the channel
 * finalizes.
 */
package com.daldator.jcms.connection;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Singleton de collection pour ConnectionEvent.
 * à l'atteinte d'un temps T d'ajour dans la collection, cette dernière est purgée pour alimenté la base de donnée.
 * ce temps T est : Channel.getChannel().getIntegerProperty("jcms.connection-tracker.stabilization-delay", 5)
 */
public class ConnectionEventManager implements JPropertiesListener {

  /**
   * Logger.
   */
  private static final Logger LOG = Logger.getLogger(ConnectionEventManager.class);

  /**
   * Singleton
   */
  private static final ConnectionEventManager SINGLETON = new ConnectionEventManager();
  
  
  /**
   * Pending events not yet written; replaced in init (keeping its contents) and emptied by the
   * consumer task after each commit, always while holding the write lock.
   */
  private Collection<ConnectionEvent> eventCollection = null;
  
  /**
   * Only the write lock is ever taken, so tracking, re-initialisation and the consumer task run
   * one at a time.
   */
  private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  
  /**
   * A single background thread runs the consumer task; init reschedules on this same timer rather
   * than creating a new one.
   */
  private Timer timer = new Timer("ConnectionTrackerConsumer");
  
  /**
   * Current scheduled consumer, kept so init can cancel it before scheduling its replacement.
   */
  private TimerTask consumerTask = null;
  
	/**
	 * Énumération de granularité pour le regroupement des connections.
	 *
	 */
	public static enum Granularity {
		MONTH, DAY, WEEK;
		
		/**
		 * Retourne la granularité en fonction de la chaine de caractère en entrée.
		 * @param tokenValue string
		 * @return une granularité.
		 */
		public static Granularity get(String tokenValue) {
			// A null token gives MONTH, but an unrecognised token such as "year" is logged and
			// gives DAY.
			if (tokenValue == null) {
				return MONTH;
			}
			String token = tokenValue.trim();
			if ("month".equalsIgnoreCase(token)) {
				return MONTH;
			} else if ("week".equalsIgnoreCase(token)) {
				return WEEK;
			} else if ("day".equalsIgnoreCase(token)) {
				return DAY;
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Cannot compute granularity from '%s', fallback to day value", tokenValue));
				}
				return DAY;
			}
		}
	}
	
  /**
   * Constructeur privé. 
   */
  private ConnectionEventManager() {
    
  	// Runs before the listener is registered, so the consumer task is already scheduled when
  	// construction ends.
  	init();
  	
  	Channel.getChannel().addChannelListener(new ChannelListener() {
			@Override
			public void handleFinalize() {
				LOG.info("Stop ConnectionTrackerConsumer");
				timer.cancel();
			}
		});
    
  }

  /**
   * Récupère l'instance de ConnectionEventManager.
   * @return instance unique de ConnectionEventManager.
   */
  public static ConnectionEventManager getInstance() {
    return SINGLETON;
  }

  /**
   * Ajoute une connexion <code>member</code> dans la collection.
   * @param member
   */
  public static void track(Member member) {
    getInstance().internal_track(member);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void propertiesChange(JProperties jprops) {
    // Re-reads the delay property and reschedules the consumer; pending events survive because
    // init copies them into the new collection.
    init();
  }
  
  /**
   * Récupère la liste des evenements de connexion depuis la base de donnée.
   * La liste est trié par Member#id puis par date (Date de connexion) 
   * Le regroupement des connexion se fait par jour, semaine ou mois.
   * 
   * @param instantDebut instant de début (inclus).
   * @param instantFin   instant de fin   (inclus).
   * @param granularity granularité de regroupement des connections.
   * 
   * @return liste des événements de connexion.
   */
  public Set<ConnectionEvent> getConnectionEvent(Instant instantDebut, Instant instantFin, Granularity granularity) {
  	
  	// Sanity check.
  	{
  		if (instantDebut == null) throw new IllegalArgumentException("startInstant must not a null parameter");
  		if (instantFin == null)   throw new IllegalArgumentException("endInstant must not a null parameter");
  		if (granularity == null)  throw new IllegalArgumentException("granularity must not a null parameter");
  	}
  	

		// Week numbering follows the channel locale, so the first day of the week and week 1
		// depend on it.
		final WeekFields weekFields = Granularity.WEEK.equals(granularity) ? WeekFields.of(Channel.getChannel().getLocale()) : null;
		// For weeks the week-based year is compared, so a late-December day counted in week 1
		// groups with the following year's week 1 rather than with its calendar year.
		final TemporalField yearField = weekFields != null ? weekFields.weekBasedYear() : ChronoField.YEAR;
		Comparator<ConnectionEvent> comparator = new Comparator<ConnectionEvent>() {
  		@Override
			public int compare(ConnectionEvent p, ConnectionEvent q) {
				if (p == null) {
					return q == null ? 0 : +1;
				} else if (q == null) {
					return -1;
				} else {
					if (p.getMbrId() == null) {
						return q.getMbrId() == null ? 0 : +1;
					} else if (q.getMbrId() == null) {
						return -1;
					} else {
						int memberComparison = p.getMbrId().compareTo(q.getMbrId());
						if (memberComparison != 0) {
							return memberComparison;
						}
						if (p.getDate() == null) {
							return q.getDate() == null ? 0 : + 1;
						} else if (q.getDate() == null) {
							return -1;
						}
						LocalDate pLocalDate = p.getLocalDate();
						LocalDate qLocalDate = q.getLocalDate();
						
						// Year is compared before the period, so for MONTH two events of the same
						// member in the same month of different years stay separate.
						int yearDifference = pLocalDate.get(yearField) - qLocalDate.get(yearField);
						if (yearDifference != 0) {
							return yearDifference;
						}
						
						if (Granularity.MONTH.equals(granularity)) {
							int monthDifference = pLocalDate.getMonth().getValue() - qLocalDate.getMonth().getValue();
							if (monthDifference != 0) {
								return monthDifference;
							}
						} else if (Granularity.WEEK.equals(granularity)) {
							TemporalField weekOfWeekBasedYear = weekFields.weekOfWeekBasedYear();
							int weekDifference = pLocalDate.get(weekOfWeekBasedYear) - qLocalDate.get(weekOfWeekBasedYear);
							if (weekDifference != 0) {
								return weekDifference;
							}
						} else if (Granularity.DAY.equals(granularity)) {
							int dayOfYearDifference = pLocalDate.getDayOfYear() - qLocalDate.getDayOfYear();
							if (dayOfYearDifference != 0) {
								return dayOfYearDifference;
							}
						}
					}
				}
				// Equal member and same period returns 0, so the TreeSet keeps only one of them:
				// with MONTH, a member's events on the 3rd and the 20th of one month become a
				// single entry.
				return 0;
			}
		};
  	// The set both sorts by member then period and collapses each member's events within one
  	// period to a single element.
  	Set<ConnectionEvent> connectionEventSet = new TreeSet<>(comparator);
  	
    try {
      Criteria crit = HibernateUtil.createCriteria(ConnectionEvent.class);
      // Both bounds are whole periods, so the first and last periods are complete. The end bound
      // is excluded, so an event stamped exactly at the closing midnight is not read.
      crit.add(Restrictions.ge("date", getStartDateForQuery(instantDebut, granularity)));
      // Example for MONTH: any instant in a 29-day February gives a start of day 1 of February and
      // an end of day 1 of March.
      crit.add(Restrictions.lt("date", getEndDateForQuery(instantFin, granularity)));
      
      List<ConnectionEvent> eventList = crit.list();
      if (Util.notEmpty(eventList)) {
      	connectionEventSet.addAll(eventList);
      }
    } catch (Exception e) {
      // On any failure the set is returned empty rather than the error being passed to the caller.
      LOG.warn("Cannot get connection event from database", e);
    }
    
    return connectionEventSet;
  }
  
  /**
   * Date pour la composition de la requete d'extraction de connexion en base de donnée en fonction de <code>granularity</code>.
   *  
   * @param instant instant demandé.
   * @param granularity granularité de regroupement des connections.
   * 
   * @return date de début de la période contenant <code>instant</code>.
   */
  private Date getStartDateForQuery(Instant instant, Granularity granularity) {
  	ZonedDateTime zdtForQuery = getStartZdtForQuery(instant, granularity);
  	return Date.from(zdtForQuery.toInstant());
  }
  
  private ZonedDateTime getStartZdtForQuery(Instant instant, Granularity granularity) {
  	// Midnight in the channel time zone, so period bounds follow local days, not UTC days.
  	ZonedDateTime zdt = instant.atZone(Channel.getChannel().getZoneId()).truncatedTo(ChronoUnit.DAYS);
  	if (Granularity.MONTH.equals(granularity)) {
  		zdt = zdt.withDayOfMonth(1);
  	} else if (Granularity.WEEK.equals(granularity)) {
  		// Moves back to the locale's first day of the week, or stays if the day already is that
  		// day.
  		zdt = zdt.with(TemporalAdjusters.previousOrSame(WeekFields.of(Channel.getChannel().getLocale()).getFirstDayOfWeek()));
  	} else if (Granularity.DAY.equals(granularity)) {
  		// NOP
  	}
  	return zdt;
  }
  private Date getEndDateForQuery(Instant instant, Granularity granularity) {
  	ZonedDateTime zdtForQuery = getStartZdtForQuery(instant, granularity);
  	if (Granularity.MONTH.equals(granularity)) {
  		// Adding the month's length in days from day 1 lands on day 1 of the next month; the start
  		// is already day 1 here.
  		int lengthOfMonth = zdtForQuery.toLocalDate().lengthOfMonth();
			zdtForQuery = zdtForQuery.plus(lengthOfMonth, ChronoUnit.DAYS);
  	} else if (Granularity.WEEK.equals(granularity)) {
  		zdtForQuery = zdtForQuery.plusWeeks(1);
  	} else if (Granularity.DAY.equals(granularity)) {
  		zdtForQuery = zdtForQuery.plus(1, ChronoUnit.DAYS);
  	}
  	return Date.from(zdtForQuery.toInstant());
  }
  
  /**
   * Initialisation.
   */
  private void init() {
  	
  	try {
  		// The lock is taken inside the try, so the finally would also run if lock() itself threw.
  		readWriteLock.writeLock().lock();
  		Collection<ConnectionEvent> oldEventCollection = eventCollection;
  		eventCollection = Collections.synchronizedCollection(new HashSet<ConnectionEvent>());
  		if (Util.notEmpty(oldEventCollection)) {
  			// On the first call the old collection is null and nothing is copied.
  			eventCollection.addAll(oldEventCollection);
  		}
  	} finally {
  		readWriteLock.writeLock().unlock();
  	}
  	
    int delayProps = Channel.getChannel().getIntegerProperty("jcms.connection-tracker.stabilization-delay", 5);
  	// The property is in seconds; 5 becomes a period of 5000 ms.
  	long delay = delayProps * 1000l;
  	
  	if (consumerTask != null) {
  		consumerTask.cancel();
  	}
  	// Drops cancelled tasks from the timer queue so repeated reconfigurations do not accumulate
  	// them.
  	timer.purge();
  	consumerTask = new EventConsumerTask();
  	// Initial delay 0: the first consumer run starts at once, then repeats every delay
  	// milliseconds.
  	timer.schedule(consumerTask, 0, delay);
  }
  
  /**
   * Orders by member then local calendar day; used by the consumer to merge a member's events on
   * the same day, whatever their time, into one.
   */
  private Comparator<ConnectionEvent> buildComparator() {
  	return new Comparator<ConnectionEvent>() {
  		@Override
			public int compare(ConnectionEvent p, ConnectionEvent q) {
				if (p == null) {
					return q == null ? 0 : +1;
				} else if (q == null) {
					return -1;
				} else {
					if (p.getMbrId() == null) {
						return q.getMbrId() == null ? 0 : +1;
					} else if (q.getMbrId() == null) {
						return -1;
					} else {
						int memberComparison = p.getMbrId().compareTo(q.getMbrId());
						if (memberComparison != 0) {
							return memberComparison;
						}
						if (p.getDate() == null) {
							return q.getDate() == null ? 0 : + 1;
						} else if (q.getDate() == null) {
							return -1;
						}
						LocalDateTime pZdt = p.getLocalDate().atStartOfDay();
						LocalDateTime qZdt = q.getLocalDate().atStartOfDay();
						int daysDifference = pZdt.compareTo(qZdt);
						if (daysDifference != 0) {
							return daysDifference;
						}
					}
				}
				return 0;
			}
		};
  }


	private void internal_track(Member member) {
		// A null member is ignored, so no event is created.
		if (member == null) {
			return;
		}

		ConnectionEvent ce = new ConnectionEvent(member);
		try {
			readWriteLock.writeLock().lock();
			// Waits while the consumer task holds the write lock during a database write.
			eventCollection.add(ce);
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}
	
	private class EventConsumerTask extends TimerTask {		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			try {
				// The lock stays held for the whole database write so no event is added or removed
				// while the batch is being stored and cleared.
				readWriteLock.writeLock().lock();
				if (Util.notEmpty(eventCollection)) {
					Comparator<ConnectionEvent> elementComparator = buildComparator();
					// Keeps one event per member per day; whichever of them is added first is the
					// one written.
					Set<ConnectionEvent> elementSet = new TreeSet<>(elementComparator);
					elementSet.addAll(eventCollection);
					
					int indexOutputer = 0;
					Session session = HibernateUtil.getSession();
					try {
						HibernateUtil.beginTransaction();
						String[] filterNames = new String[] {"mbrId", "date"};
						for (ConnectionEvent ce : elementSet) {
							Object[] filterValues = new Object[] {ce.getMbrId(), ce.getDate()};
							// Looks for an existing row with the same member id and exact date;
							// only when none exists is the event saved.
							ConnectionEvent found = HibernateUtil.queryUnique(ConnectionEvent.class, filterNames, filterValues);
							if (found == null) {
								HibernateUtil.save(ce);
							}
							
							// flush/clear de la session tous les 100 enregistrements
							if (indexOutputer % 100 == 0) {
								// The check runs before the index is incremented, so the session
								// is flushed and cleared at the first event and after every
								// further 100 (indexes 0, 100, 200).
								session.flush();
								session.clear();
							}
							indexOutputer++;
						}
						HibernateUtil.commitTransaction();
						// Cleared only after commit; on an exception the events stay in memory and
						// are retried on the next run.
						eventCollection.clear();
					} catch (Exception e) {
						LOG.warn("Cannot insert connection tracking event in base", e);
						// The error is logged and swallowed so the timer keeps running; an
						// uncaught exception would stop the timer thread.
						HibernateUtil.rollbackTransaction();
					}
				}
			} finally {
				readWriteLock.writeLock().unlock();
			}
		}
	}
}
