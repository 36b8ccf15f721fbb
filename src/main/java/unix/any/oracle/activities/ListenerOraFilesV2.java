/*
 * Collects listener.ora files into the UNX_ORA_LISTENER_V2 table, recording each file's name and
 * content along with Unix permission and ownership columns. execute takes a message already stored
 * in the context, or builds and initializes a new one. It then runs ReadOraFilesTask to fill rows
 * from matching files, followed by UnixFilePermsTask to add permissions for the files named in the
 * FILE column. Each task is configured through context attributes that are set just before its
 * call and removed right after it.
 */
package unix.any.oracle.activities;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.db.tasks.ReadOraFilesTask;
import com.ibm.jacx.tasks.InitMessageTask;
import com.ibm.jacx.tasks.UnixFilePermsTask;

import java.io.IOException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

/**
 * Implementation of UNX_ORA_LISTENER_V2 collection activity (listener.ora files)
 */
public class ListenerOraFilesV2 implements Activity 
{
	/**
	 * Release strings returned unchanged by getCompatibleReleases.
	 */
	private static final String [] COMPATIBLE_RELEASES = new String [] { "8.0.4", "8.1",  "9.2", "10" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final String EMPTY = ""; //$NON-NLS-1$
	private static final String FILE = "FILE"; //$NON-NLS-1$
	private static final String CONTENT = "CONTENT"; //$NON-NLS-1$

	
	/**
	 * Each row pairs a file name pattern with a second value, here null, and reaches
	 * ReadOraFilesTask through CTXT_ORA_FILE_PATTERNS.
	 */
	private static final String[][] SID_FILE_PATTERNS = {
			
			{ "listener.ora", null }, //$NON-NLS-1$			
	};
	

	/**
	 * Upper- and lower-case forms of one keyword, each paired with the CONTENT column name, passed
	 * to ReadOraFilesTask through CTXT_ORA_FILE_KEYWORDS.
	 */
	private static final String[][] KEYWORDS = {
			
		{ "PASSWORDS_", "CONTENT" }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "passwords_", "CONTENT" }, //$NON-NLS-1$ //$NON-NLS-2$
	};

	
	/**
	 * Default directories appended to the SEARCH_PATH list supplied in the parameter map.
	 */
	private static final String [] SEARCH_PATH 	=	new String [] 
	                            	 {				
	                            	 					"/home/oracle", //$NON-NLS-1$
	 													"/oracle", //$NON-NLS-1$
	 													"/applications", //$NON-NLS-1$
	                            	 };
	
	private static final String PARAM = "SEARCH_PATH"; //$NON-NLS-1$

	private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("UNX_ORA_LISTENER_V2"); //$NON-NLS-1$
	static
	{
		// FILE and CONTENT are also passed by name to the tasks, so renaming these constants
		// changes which columns the tasks fill.
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(FILE,      Types.VARCHAR, 512, EMPTY));		
		TABLE.addColumn(new CollectorV2.CollectorTable.Column(CONTENT,   Types.VARCHAR, 512, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("COMMENT",    Types.VARCHAR, 5, EMPTY)); //$NON-NLS-1$
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("MOD_OWNER",  	 Types.VARCHAR,  4, EMPTY)); //$NON-NLS-1$
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("MOD_GROUP",  	 Types.VARCHAR,  4, EMPTY)); //$NON-NLS-1$
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("MOD_OTHER",  	 Types.VARCHAR,  4, EMPTY)); //$NON-NLS-1$
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("OWNER", 		  Types.VARCHAR, 64, EMPTY)); //$NON-NLS-1$
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("GROUP", 		  Types.VARCHAR, 64, EMPTY)); //$NON-NLS-1$
	}

	/**
	 * Returns an array of strings with releases which are compatible with related activities.
	 */
	public String[] getCompatibleReleases()
	{
		return COMPATIBLE_RELEASES;
	}


	/**
	 * Returns collector table
	 */
	public CollectorV2.CollectorTable getTable()
	{
		return TABLE;
	}
	
	/**
	 * Returns collection activity commands; this activity has none
	 */	
	public String [] getCommands()
	{	    
		return null;
	}

	/**
	 * Initialization method
	 */	
	public void init(CollectorContext ctxt)
	{
	}

	/**
	 * Collector method
	 */
	public Message execute(CollectorContext ctxt) throws IOException
	{        
    	// A message left in the context is reused, so the new rows are added to it rather than to
    	// a fresh message.
    	Message msg = (Message)ctxt.getAttribute("CTXT_MESSAGE_DATA"); //$NON-NLS-1$
    	if (msg == null)
    	{
            msg = new Message(TABLE.getTableName());
            // The table is exposed only for the duration of InitMessageTask, which needs it to set
            // up the message.
            ctxt.setAttribute("CTXT_COLLECTOR_TABLE", TABLE); //$NON-NLS-1$
    		InitMessageTask.getInstance().process(msg, ctxt);
    		ctxt.removeAttribute("CTXT_COLLECTOR_TABLE"); //$NON-NLS-1$
    	}
    	
		Map dataMap = (Map)ctxt.getAttribute("CTXT_PARAMS_MAP"); //$NON-NLS-1$
		// The parameter map and its SEARCH_PATH vector must both be present, or a
		// NullPointerException follows. The vector is changed in place, so each call appends the
		// three defaults again.
		Vector init_search_path = (Vector) dataMap.get(PARAM);
		init_search_path.addAll(Arrays.asList(SEARCH_PATH));
		dataMap.put("CTXT_ORA_SEARCH_PATH_PARAM", init_search_path); //$NON-NLS-1$
		
		ctxt.setAttribute("CTXT_ORA_FILE_COLUMN", FILE); //$NON-NLS-1$
		ctxt.setAttribute("CTXT_ORA_FILE_PATTERNS", SID_FILE_PATTERNS); //$NON-NLS-1$
		ctxt.setAttribute("CTXT_PARAMS_MAP", dataMap); //$NON-NLS-1$
		ctxt.setAttribute("CTXT_ORA_FILE_KEYWORDS", KEYWORDS); //$NON-NLS-1$
		// Must run before UnixFilePermsTask, which reads the file names this task writes into the
		// FILE column.
		ReadOraFilesTask.getInstance().process(msg, ctxt);
		
		ctxt.removeAttribute("CTXT_ORA_FILE_COLUMN"); //$NON-NLS-1$
		ctxt.removeAttribute("CTXT_ORA_FILE_PATTERNS"); //$NON-NLS-1$
		// This removes the caller's parameter map from the context as well, not only the entries
		// this method added.
		ctxt.removeAttribute("CTXT_PARAMS_MAP"); //$NON-NLS-1$
		ctxt.removeAttribute("CTXT_ORA_FILE_KEYWORDS"); //$NON-NLS-1$
				
		ctxt.setAttribute("CTXT_COLUMN_FILE_NAMES", FILE); //$NON-NLS-1$
		// These names match the permission and owner columns declared in TABLE, which
		// UnixFilePermsTask fills for each file.
		ctxt.setAttribute("CTXT_LIST_ATTRIBUTES", new String [] {"MOD_OWNER", //$NON-NLS-1$ //$NON-NLS-2$
																				"MOD_GROUP", //$NON-NLS-1$
																				"MOD_OTHER", //$NON-NLS-1$
																				"OWNER", //$NON-NLS-1$
																				"GROUP" }); //$NON-NLS-1$
		UnixFilePermsTask.getInstance().process(msg, ctxt);
		ctxt.removeAttribute("CTXT_COLUMN_FILE_NAMES"); //$NON-NLS-1$
		ctxt.removeAttribute("CTXT_LIST_ATTRIBUTES"); //$NON-NLS-1$
		
		return msg;
	}


}
