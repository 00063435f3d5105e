package com.daldator.jcms.fileprocessor.processingmanagement;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.fileprocessor.FileActionComponent;
import com.daldator.jcms.fileprocessor.FileProcessorDBListenerStoreListener;
import com.daldator.jcms.fileprocessor.FileProcessorReplicaMessageManager;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.jcms.fileprocessor.repository.RepositoryManager;
import com.daldator.jcms.replicamessage.ReplicaMessageManager;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Class managing repositories defined within JCMS Properties.
 *
 */
public class FileProcessorManager extends ChannelListener implements JPropertiesListener {

	public static final String REVISION = "$Revision: 135658 $";
	
	private static final Logger logger = Logger.getLogger(FileProcessorManager.class);
	
	/** the channel */
	private static final Channel channel = Channel.getChannel();
	
	/* properties */
	private static boolean isEnabled = true;
	
	/* Singleton */
	private static FileProcessorManager instance = new FileProcessorManager();
	
	/** Static synchronized  getInstance.
	 *
	 * @return the instance
	 */
	public synchronized static FileProcessorManager getInstance() {
		return instance;
	}
	
	/** Instantiates a new file processor manager.*/
	private FileProcessorManager() {
	}
	
	/**
	 * Registers the current instance as a channel listener and as a
	 * properties listener.
	 */
	public void init() {
		logger.info("Initialize FileProcessor");
		
		// We register to the channel as a ChannelListener
		Channel.getChannel().addChannelListener(this);
		// As a properties listener, this object rebuilds every repository on any property edit,
		// not only on fileprocessor keys.
		Channel.getChannel().addPropertiesListener(this);
	}
	
	@Override
	public void propertiesChange(JProperties oldProperties) {
		logger.info("Initialize FileProcessor repositories (JCMS properties were modified)");
		
		// Repositories are reinitialized on every properties modification
		initializeRepositoryFromProperties();
		
	}

	
	@Override
	public void initAfterStoreLoad() throws Exception {
		logger.trace("initAfterStoreLoad");
		
		logger.info("Start FileProcessor processing thread");
		// Started before listeners and repositories are set up, so a consumer of the queue exists
		// by the time they can add data.
		getInstance().startProcessingThread();
		
		logger.trace("register FileProcessorDBListenerStoreListener");
		FileProcessorDBListenerStoreListener fileProcessorDBListenerStoreListener = new FileProcessorDBListenerStoreListener();
		// The same listener object receives DB events for DBFileDocument and store events for
		// FileDocument.
		channel.addDBListener(fileProcessorDBListenerStoreListener, DBFileDocument.class);
		channel.addStoreListener(fileProcessorDBListenerStoreListener, FileDocument.class, true);
		
		logger.trace("register FileProcessor ReplicaMessageListener");
		FileProcessorReplicaMessageManager fileProcessorReplicaMessageManager = new FileProcessorReplicaMessageManager();
		ReplicaMessageManager.getInstance().addListener(fileProcessorReplicaMessageManager);
		
		// complete configuration initialization based on JCMS Property file.
		logger.info("Initialize FileProcessor repositories (JCMS startup)");
		initializeRepositoryFromProperties();
	}
	
	@Override
	public void handleFinalize()  {
		logger.trace("handleFinalize");
		
		RepositoryManager  repositoryManager = RepositoryManager.getInstance();

		// Stop and remove all repositories
		Set<Repository> repositories = new HashSet<Repository>();
		if (Util.notEmpty(repositoryManager.getRepositories())) {
			repositories.addAll(repositoryManager.getRepositories());
			for (Repository repository : repositories) {
				repositoryManager.stopRepository(repository.getId());
				repositoryManager.removeRepository(repository.getId());
			}
		}
		
		// The thread is stopped only after all repositories are stopped. It stays null if
		// initAfterStoreLoad never ran.
		if (processingThread != null) {
			logger.info("Stop FileProcessor processing thread");
			processingThread.stopProcessing();
		}
			
	}
	
	
	/**
	 * Check if the FileProcessor is enabled based on property.
	 *
	 * @return true, if is enabled
	 */
	public static boolean isEnabled() {
		return isEnabled;
	}
	
		
	/**
	 * Initialize Repository configuration based on JCMS Properties file.
	 */
	private static void initializeRepositoryFromProperties() {
		
		// read JCMS properties to check if the FileProcessor is enabled
		isEnabled = Channel.getChannel().getBooleanProperty("fileprocessor.enabled", true);
		
		RepositoryManager repositoryManager = RepositoryManager.getInstance();
		// Existing repositories are always torn down first, even when disabled, so switching the
		// property off stops the running ones.
		if (Util.notEmpty(repositoryManager.getRepositories())) {
			// Here we need to stop and delete all potential existing Repository
			logger.info("Stopping existing repositories...");
			for (Repository repository : repositoryManager.getRepositories()) {
				String repositoryId = repository.getId();
				logger.info("[" + repositoryId + "] Stopping repository...");
				repositoryManager.stopRepository(repositoryId);
				repositoryManager.removeRepository(repositoryId);
			}			
			if(isEnabled) {
				logger.info("Starting new repositories...");
			}
		}
		
		if (!isEnabled) {
			logger.info("FileProcessor is disabled, repositories will not be started.");
			return;
		}
		
		// Get Repository from JCMS properties and initialize them
		
		for (Map.Entry<String, JProperties> entryProperties : ((Map<String, JProperties>) (Map) Channel.getChannel().getSubProperties("fileprocessor.repository.")).entrySet()) {
			String repositoryId = entryProperties.getKey();
			JProperties inputRepositoryProperties = entryProperties.getValue();
			logger.info("[" + repositoryId + "] Initializing repository...");
			Repository newRepository = new Repository(repositoryId, inputRepositoryProperties);

			// new Repository is started only if it was accepted by the RepositoryManager
			if (repositoryManager.addRepository(newRepository) ){
				logger.debug("[" + repositoryId + "] Repository has valid configuration and has been added to RepositoryManager.");
				repositoryManager.launchRepository(repositoryId);
				logger.info("[" + repositoryId + "] Repository successfully initialized and started.");
			} else {
				// Repository has invalid configuration and was not added to RepositoryManager
				logger.warn("[" + repositoryId + "] Repository has invalid configuration and was not added to RepositoryManager :"+newRepository.toStringConfiguration());
			}
		} // end of loop
	}
	
	// -------------------------------------
	//  PROCESSING THREAD MANAGEMENT
	// -------------------------------------
	
	private ProcessingThread  processingThread = null;
	
	/**
	 * Synchronized so concurrent callers cannot create two threads. The same thread object is
	 * reused and restarted on later calls.
	 */
	synchronized void startProcessingThread() {
		if(processingThread == null ) {
			processingThread = ProcessingThread.getNewInstance();
		}
		processingThread.startProcessing();
	}
	
	
	public boolean isProcessingThreadRunning() {
		return processingThread != null ? processingThread.isProcessingRunning() : false;
	}
	
	public boolean isProcessingThreadAlive() {
		 return processingThread != null ? processingThread.isProcessingAlive() : false;
	}

	// Ids of the repositories involved in a scan that has not been finished yet.
	private Set<String> repositorysIdScannedDataPendingSet = new TreeSet<String>();
	
	public boolean  isRunnningDataFromScan(String idRepository) {
		if(idRepository == null) {
			return false;
		}
		synchronized(repositorysIdScannedDataPendingSet) {
			return repositorysIdScannedDataPendingSet.contains(idRepository);
		} 
	}
	
	public void addRunningDataFromScan(String idRepository) {
		synchronized(repositorysIdScannedDataPendingSet) {
			repositorysIdScannedDataPendingSet.add(idRepository);
		} 
	}
	
	public void removeRunningFromScan(String idRepository) {
		synchronized(repositorysIdScannedDataPendingSet) {
			repositorysIdScannedDataPendingSet.remove(idRepository);
		}  
	}
	
	
	public ProcessingData getLastFinishedProcessingData() {
		// Returns null when the processing thread was never started.
		return processingThread != null ? processingThread.getLastProcessingData() : null;		
	}
	
	public ProcessingData getLastAddedProcessingData() {
		List<ProcessingData> listCopy = getProcessingDataQueueCopy();
		return Util.getLast(listCopy);
	}
	
	/**
	 * queue holds the work still to hand out. queueCopy is the view used for monitoring and
	 * lookups, and it also keeps the item most recently taken.
	 */
	private List<ProcessingData> queue     = new LinkedList<ProcessingData>();
	private List<ProcessingData> queueCopy = new LinkedList<ProcessingData>();
	private Object queueLock = new Object();
	
	public void add(ProcessingData monitor) {
		synchronized(queueLock) {
			queue.add(monitor);
			queueCopy.add(monitor);
			// Wakes consumers blocked in getProcessingData().
			queueLock.notifyAll();
		}
	}
		
	public ProcessingData getProcessingData() throws InterruptedException {
		ProcessingData monitor;
		synchronized(queueLock) {
			// wait in a loop until some data is available
			while(queue.isEmpty()) {
				queueLock.wait();
			}
			// refresh Copy before removing the next data to Process
			queueCopy = new LinkedList<ProcessingData>(queue);
			// remove the next data to process from the Queue
			monitor =  queue.remove(0);			
		}
		return monitor;
	}
	
	/**
	 * Get a copy of the ProcessingData waiting queue
	 *  
	 * @return the a copy of a ProcessingData List
	 **/
	public List<ProcessingData> getProcessingDataQueueCopy() {
		List<ProcessingData> copy = null;
		synchronized(queueLock) {
			// Callers get their own list and can iterate it without the lock. The ProcessingData
			// elements themselves are shared.
			copy = new LinkedList<ProcessingData>(queueCopy);
		}
		return copy;		
	}
	
	/**
	 * The queue contains a ProcessingData for the given Repository and/or Operation and/or File
	 * (a null value ignores the corresponding criteria)
	 * 
	 * @param repository : Repository or null to ignore the criteria
	 * @param operation : Operation or null to ignore the criteria
	 * @param file : File or null to ignore the criteria
	 * @return true if queue contains a processing with theses criteria
	 */
	public boolean queueContains(Repository repository, FileActionComponent.Operation operation, File file) {
		// With all three criteria null, any unfinished entry would match, so that case is refused.
		if (repository == null && operation == null && file == null) {
			throw new IllegalArgumentException("At least one criteria must be specified");
		}
		
		synchronized(queueLock) {
			for (ProcessingData pd : queueCopy) {
				// Finished entries never match. queueCopy can still hold the item being processed
				// after it completes.
				if (pd == null || pd.isFinished()) {
					continue;
				}
				if (repository != null && !repository.getId().equals(pd.getRepository().getId())) {
					continue;
				}
				if (operation != null && !pd.getOperation().equals(operation)) {
					continue;
				}
				// An entry whose file set is null matches any file.
				Collection<?> fileSet = pd.getFileSet();
				if (file != null && fileSet != null && !fileSet.contains(file)) {
					continue;
				}
				return true;
			}
		}
		return false;
	}
	
}
