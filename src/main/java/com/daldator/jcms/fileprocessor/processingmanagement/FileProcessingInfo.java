/*
 * Holds one database record that summarises how a single file was handled: its urid, repository,
 * update date, duration, file name, derived extension, the components involved, and separate
 * processing and indexing statuses. The Fields constants name the stored columns, and each
 * persisted property has a matching getter and setter. The two statuses are kept as
 * ProcessingStatus enums. Their plain getters and setters convert to and from int codes for
 * storage, and the Enum-suffixed getters return the enum itself. Components are held as a list in
 * memory and turned into a single comma-delimited string for storage.
 */
package com.daldator.jcms.fileprocessor.processingmanagement;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class FileProcessingInfo extends Data implements DBData {
	
	private static final Logger logger = Logger.getLogger(FileProcessingInfo.class);
	
	public FileProcessingInfo() {
		super();
	}



	/**
	 * Column-name strings for the stored record. Each one mirrors a bean property, for example
	 * COMPONENTS_COLUMN pairs with getComponents/setComponents and FILEEXTENSION_COLUMN with
	 * getFileExtension.
	 */
	public static final class Fields {
		public static final String ROWID_COLUMN         = "rowId";
		public static final String CDATE_COLUMN         = "cdate";
		public static final String AUTHORID_COLUMN      = "authorId";
		public static final String URID_COLUMN          = "urid";
		public static final String REPOSITORY_COLUMN    = "repository";
		public static final String UDATE_COLUMN         = "udate";
		public static final String DURATION_COLUMN      = "duration";
		public static final String FILENAME_COLUMN      = "filename";
		public static final String FILEEXTENSION_COLUMN = "fileExtension";
		public static final String COMPONENTS_COLUMN    = "components";
		public static final String PROCESSING_STATUS_COLUMN = "processingStatus";
		public static final String INDEXING_STATUS_COLUMN   = "indexingStatus";
	}

	String        urid;
	String        repository;
	Date          udate;
	long          duration;
	String        filename;
	String        extension;
	/**
	 * Starts as an empty list so getComponents has something to join before any setter runs.
	 */
	List<String>  componentList = new LinkedList<String>();
	/**
	 * Both statuses default to SUCCESSFUL until a setter or a stored int code replaces them.
	 */
	ProcessingStatus  processingStatus = ProcessingStatus.SUCCESSFUL;
	ProcessingStatus  indexingStatus   = ProcessingStatus.SUCCESSFUL;
	
	public String getUrid() {
		return this.urid;
	}
	
	/**
	 * The parameter is named config but is stored as the urid.
	 */
	public void setUrid(String config) {
		this.urid = config;
	}
	
	public String getRepository() {
		return this.repository;
	}
	
	public void setRepository(String repository) {
		this.repository = repository;
	}
	
	public long getDuration() {
		return this.duration;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public String getFilename() {
		return this.filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
		// The extension is recomputed on every filename change, for example "report.pdf" gives
		// "pdf" and a name with no dot gives "". A setFileExtension call made earlier is therefore
		// overwritten, while one made afterwards wins.
		this.setFileExtension(FilenameUtils.getExtension(filename));
	}
	
	public String getFileExtension() {
		return this.extension;
	}
	
	public void setFileExtension(String extension) {
		this.extension = extension;
	}
	
	// components is stored as ,component1,component2,component3,
	public String getComponents() {
		// Joins the list and, when the result is not empty, wraps it in commas so every name has a
		// delimiter on both sides, for example ["ocr","thumb"] gives "ocr,thumb" and then
		// ",ocr,thumb,". An empty join result is returned without the wrapping.
		String components = Util.join(this.componentList, ",");
		if(Util.notEmpty(components)){
			components = ","+components+",";
		}
		return components;
	}
	
	public void setComponents(String components) {
		ArrayList<String> list = Util.splitToList(components, ",");
		// If splitting yields null, an empty list is used instead so the field stays non-null.
		this.componentList = list != null ? list : new LinkedList<String>();
	}
	
	public List<String> getComponentList(){
		return componentList;
	}
	
	public void setComponentList(List<String> componentList) {
		// Stores the caller's list reference as given, so later changes to that list show up here.
		this.componentList = componentList;
	}
	
	public ProcessingStatus getProcessingStatusEnum() {
		return this.processingStatus;
	}
	
	public void setProcessingStatus(ProcessingStatus processingStatus) {
		this.processingStatus = processingStatus;
	}
	
	/**
	 * Integer form used for storage. It dereferences the enum, so the status must be non-null.
	 */
	public int getProcessingStatus() {
		return this.processingStatus.getCode();
	}
	
	public void setProcessingStatus(int processingStatus) {
		// Maps a stored code back to the enum through ProcessingStatus.get.
		this.processingStatus = ProcessingStatus.get(processingStatus);
	}
	
	
	public ProcessingStatus getIndexingStatusEnum()  {
		return this.indexingStatus;
	}
	
	public void setIndexingStatus(ProcessingStatus indexingStatus)  {
		this.indexingStatus = indexingStatus;
	}
	
	public int getIndexingStatus()  {
		// Same int conversion as getProcessingStatus, here for the indexing status. It relies on
		// the indexing status being non-null.
		return this.indexingStatus.getCode();
	}
	
	public void setIndexingStatus(int indexingStatus)  {
		this.indexingStatus = ProcessingStatus.get(indexingStatus);
	}

	
	public void setUdate(Date udate) {
		this.udate = udate;
	}
	
	public Date getUdate() {
		return this.udate;
	}
	
	public void logTrace() {
		// The guard skips building the multi-line string entirely unless trace logging is on.
		if (logger.isTraceEnabled()) {
			logger.trace(
				"FileProcessingInfo : \n" +
				" id / rowId = " + getId()+ " / " + getRowId() + "\n" +
				" urid       = " + getUrid() + "\n" +
				" repository = " + getRepository() + "\n" +
				" cdate      = " + getCdate() + "\n" +
				" udate      = " + getUdate() + "\n" +
				" duration   = " + getDuration() + "\n" +
				" filename   = " + getFilename() + "\n" +
				" extension  = " + getFileExtension() + "\n" +
				" components = " + getComponents() + "\n" +
				" procs status = "+getProcessingStatusEnum() +"\n" +
				" index status = "+getIndexingStatusEnum() 
			);

		}

	}

}
