package com.ibm.jacx;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.IOException;

/**
 * A unit of work run by a SequenceCollector; init is called once with the shared context before
 * execute.
 */
public interface Activity {

	public CollectorV2.CollectorTable getTable();
	
	public String [] getCommands();
	
	public String [] getCompatibleReleases();
	
	/**  initialize activity
	 * 
	 */
	public void init(CollectorContext context);
	
	/**
	 * execute activity and return a message object with the TableRecords etc.
	 */
	public Message execute(CollectorContext context) throws IOException, CollectorException;
	
	/** Name of message submitted in the context (Map)
	 */
	public static final String CTXT_MESSAGE_DATA = "CTXT_MESSAGE_DATA";
	
	/** context attribute holding the current release number
	 * 
	 */
	public static final String CTXT_CURRENT_RELEASE = "CTXT_CURRENT_RELEASE";
}
