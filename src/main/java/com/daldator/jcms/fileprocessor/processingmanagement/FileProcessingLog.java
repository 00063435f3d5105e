/*
 * Holds one database record per processing step on a file: the urid, repository, file name, the
 * component that acted, a processing type, a message, a result status, a duration and an attempt
 * counter. The Fields constants name the stored columns. The processing type and status are kept
 * as enums and are also exposed as int codes for storage, with Enum-suffixed getters returning the
 * enums themselves. The attempt counter can be loaded from a nullable value and bumped with
 * incrementAttempt.
 */
package com.daldator.jcms.fileprocessor.processingmanagement;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

import java.util.Date;

import org.apache.log4j.Logger;

public class FileProcessingLog extends Data implements DBData {
	
	private static final Logger logger = Logger.getLogger(FileProcessingLog.class);
	
	
	public static final class Fields {
		public static final String ROWID_COLUMN           = "rowId";
		public static final String CDATE_COLUMN           = "cdate";
		public static final String AUTHORID_COLUMN        = "authorId";
		public static final String URID_COLUMN            = "urid";
		public static final String REPOSITORY_COLUMN      = "repository";
		public static final String UDATE_COLUMN           = "udate";
		public static final String DURATION_COLUMN        = "duration";
		public static final String FILENAME_COLUMN        = "filename";
		public static final String COMPONENT_COLUMN       = "component";
		public static final String PROCESSINGTYPE_COLUMN  = "processingType";
		public static final String MESSAGE_COLUMN         = "message";
		public static final String STATUS_COLUMN          = "status";
		public static final String ATTEMPT_COLUMN         = "attempt";	
	 
	}

	String          urid;
	String          repository;
	Date            udate;
	long            duration;
	String          filename;
	String          component;
	/**
	 * Defaults to UNKNOWN, and the status defaults to SUCCESSFUL, until set.
	 */
	ProcessingType  processingType = ProcessingType.UNKNOWN;
	String          message;
	ProcessingStatus status = ProcessingStatus.SUCCESSFUL;
	int             attempt;
	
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
	}
	
	public String getComponent() {
		return this.component;
	}
	
	public void setComponent(String component) {
		this.component = component;
	}
	
	
	/**
	 * @return processing type as ProcessingType Enum
	 */
	public ProcessingType getProcessingTypeEnum() {
		return this.processingType;
	}
	
	public void setProcessingType(ProcessingType processingType) {
		this.processingType = processingType;
	}
	
	/**
	 * @return processing type as integer. To be used as DBData
	 */
	public int getProcessingType() {
		// A null type is reported as UNKNOWN's code rather than failing. getStatus has no such
		// guard and needs a non-null status.
		return this.processingType != null ? this.processingType.getCode() : ProcessingType.UNKNOWN.getCode();
	}
	
	public void setProcessingType(int processingType) {
		  // Converts a stored code back to the enum through ProcessingType.get.
		  this.processingType = ProcessingType.get(processingType);
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	
	/**
	 * @return operation result as ProcessingStatus Enum
	 */
	public ProcessingStatus getStatusEnum() {
		return this.status;
	}
	
	public void setStatus(ProcessingStatus status) {
		this.status = status;
	}
	
	/**
	 * @return operation result as integer. To be used as DBData
	 */
	public int getStatus() {
		return this.status.getCode();
	}
	
	public void setStatus(int status) {
		// Converts a stored code back to the enum through ProcessingStatus.get.
		this.status =	ProcessingStatus.get(status);
	}
	
	public void setUdate(Date udate) {
		this.udate = udate;
	}
	
	public Date getUdate() {
		return this.udate;
	}
	
	public void setAttempt(Integer attempt) {
		// Accepts a boxed value so a null read from storage becomes 0 attempts.
		this.attempt = attempt == null ? 0 : attempt;
	}
	
	public int getAttempt() {
		return this.attempt;
	}
	
	public void incrementAttempt() {
		// Adds one to the current count, for example after setAttempt(2) this makes it 3.
		this.attempt++;
	}
	
	public void logTrace() {
		// The trace output covers identity, dates, file, component, type and attempt, but not the
		// message or status.
		if (logger.isTraceEnabled()) {
			logger.trace(
				"FileProcessingLog : \n" +
				" id / rowId = " + getId()+ " / " + getRowId() + "\n" +
				" urid       = " + getUrid() + "\n" +
				" repository = " + getRepository() + "\n" +
				" cdate      = " + getCdate() + "\n" +
				" udate      = " + getUdate() + "\n" +
				" duration   = " + getDuration() + "\n" +
				" filename   = " + getFilename() + "\n" +
				" component  = " + getComponent() + "\n" +
				" proc type  = " + getProcessingTypeEnum() + "\n" +
				" attempt    = " + getAttempt() 
			);

		}

	}

}
