package com.ibm.jacx;

import com.ibm.jac.Message;

import java.io.IOException;

/**
 * A processing step that acts on a Message and exchanges command data through the context
 * attributes below.
 */
public interface Task{

	/** processes the message within the given collector context
	 * 
	 */
	void process(Message msg, CollectorContext context)throws IOException;

	// -----------------------------------------------------------------------------
	/** context attribute holding the command
	 * 
	 */
	public static final String CTXT_CMD = "CTXT_CMD";

	/** context attribute holding the response of a finished command
	 * 
	 */
	public static final String CTXT_CMD_RESPONSE = "CTXT_CMD_RESPONSE";
	
	/** context attribute holding the chars which mark the end of a command's output
	 * 
	 */
	public static final String CTXT_CMD_FINAL_CHARS = "CTXT_CMD_FINAL_CHARS";

}
