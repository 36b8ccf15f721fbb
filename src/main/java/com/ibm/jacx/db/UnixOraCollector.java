/*
 * Finds the Oracle instances on hosts listed as AIX, SunOS or Linux and runs SQL scripts against
 * them with sqlplus under each instance owner's account. init reads the oratab file and builds one
 * string array per instance. It then fills in each array's binary directory, owner, global name,
 * environment command and release, and stores the arrays in the inherited activeSID table.
 * executeQuery reads those arrays and the sqlExecDir set by init, so init must run first. External
 * commands go through the inherited exec, mostly as sh -c with su - to the owner.
 */
package com.ibm.jacx.db;

import any.common.CollectorException;

import com.ibm.jacx.util.UnixUtility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * The slots of each instance array are: 0 SID, 1 Oracle home, 2 binary directory ending in a
 * separator, 3 owner, 4 global name or null, 5 environment command or empty, 6 release string, 7
 * active process count or null.
 */
public abstract class UnixOraCollector extends OracleCollector {
	/** Logger for this class */
    private static Logger log = Logger.getLogger(UnixOraCollector.class);

	/**
	 * Prefixes that tag each debug message with the method that wrote it.
	 */
	private static final String M_INIT  = "UnixOraCollector.init() - ";
    private static final String M_TRACE_FREE_DISK_SPACE  = "UnixOraCollector.traceFreeDiskSpace() - ";
	private static final String M_IS_ACTIVE_SID = "UnixOraCollector.isActiveSID() - ";
	private static final String M_GET_INSTANCES = "UnixOraCollector.getInstances() - ";
	private static final String M_EXECUTE_QUERY = "UnixOraCollector.executeQuery() - ";

	/**
	 * Prefix of the IOException that init throws for any failure, followed by the cause's message.
	 */
	private static final String MSG_INSTANCE_ACCESS_FAILURE = "Access to Oracle instances failed or returned invalid results: ";
	
	private static final String COMPATIBLE_OS[]  = { "AIX", "SUNOS", "LINUX" };
	
	/**
	 * Read once at class load; only the exact value SunOS selects the /var/opt/oracle oratab in
	 * getInstances.
	 */
	private static final String OS_NAME = System.getProperty("os.name");
	private static final String ETC_ORATAB  = "/etc/oratab";
	private static final String VAR_OPT_ORACLE_ORATAB  = "/var/opt/oracle/oratab";
	private static final String ORA_TNSNAMES = "/network/admin/tnsnames.ora";
	private static final String SUNOS = "SunOS";
	/**
	 * {0} is the SID; the second grep drops the grep process itself, so wc -l leaves one line
	 * holding a count that getActiveProcesses parses.
	 */
	private static final String CMD_ACTIVE_PS = "ps -ef | grep {0} | grep -v grep | wc -l";
	private static final String ORACLE = "oracle";
	private static final String ORACLE_HOME = "/home/oracle";
	private static final String ORA_ENV = "ora_env";
	private static final String SHELL  = "sh";
	private static final String FLAG_C  = "-c";
	private static final String TMP    = "tmp";
	private static final String RW     = "rw";
	private static final String CMD_CHMOD_0644 = "chmod 0644 ";
	private static final String CMD_CHMOD_0755 = "chmod 0755 ";
	/**
	 * SU_1, SU_2 and SU_3 wrap a command as su - owner -c 'command', so it runs in the owner's
	 * login environment.
	 */
	private static final String SU_1   = "su - ";
	private static final String EMPTY  = "";
	private static final String LF     = "\n";
    private static final String DOT    = ".";
	private static final String INVERTED_COMMA = "'";
	private static final String COLON = ":";
	private static final String SEMICOLON = ";";
	private static final String ASTERISK = "*";
    private static final String BLANK = " ";
	private static final String SH_SUFFIX = ".sh";
	private static final String SU_2  = " -c '";
	private static final String SU_3  = "'";
    private static final String R_8_0_4   = "8.0.4"; 
	/**
	 * {0} and {1} are filled from executeQuery's login pair; the script path is appended after the
	 * @.
	 */
	private static final String EXEC_SQL_CMD = "sqlplus \"{0}/{1} as sysdba\" @";
	/**
	 * Used for releases starting with 8.0.4, which start sqlplus without logging in.
	 */
	private static final String EXEC_SQL_NOLOG_CMD = "sqlplus /NOLOG @";
	private static final String EXEC_SQLPLUS_CMD      = "sqlplus ";
	/**
	 * Tried in order by init; the first flag that yields a non-empty release ends the loop.
	 */
	private static final String[] VERSION_FLAGS = new String[] { "-?", "-V"};
	private static final String PATH_USR_SAP = "/usr/sap/";
    /**
     * {0} becomes ORACLE_SID, {1} the Oracle home reused in every path, and {2} the sqlplus
     * command line; MessageFormat fills every occurrence of {1}.
     */
    private static final String EXEC_SQL_SH_SCRIPT = 
"#!/bin/sh" + LF +
"ORACLE_SID={0}; export ORACLE_SID" + LF +
"ORACLE_HOME={1}; export ORACLE_HOME" + LF +
"ORA_NLS={1}/ocommon/nls/admin/data; export ORA_NLS" + LF +
"ORA_NLS32={1}/ocommon/nls/admin/data; export ORA_NLS32" + LF +
"ORA_NLS33={1}/ocommon/nls/admin/data; export ORA_NLS33" + LF +
"PATH={1}/bin:$PATH; export PATH" + LF +
"{2}" + LF +
"exit 0";    

    /**
     * Directory for generated scripts, set by init to separator, tmp, separator (e.g. /tmp/); null
     * until init runs.
     */
    private String sqlExecDir;

    
    /**
     * Logs the output of 'df' for the given directory.
     * @param workingDir
     */
    private void traceFreeDiskSpace(String workingDir) throws IOException {
    	// Runs df on the directory through exec and logs each output line; init calls this only
    	// when debug logging is on.
    	String cmmd = new StringBuffer("df ").append(workingDir).toString();
    	if (log.isDebugEnabled()) 
    	log.debug(M_TRACE_FREE_DISK_SPACE + "execute '" + cmmd + INVERTED_COMMA);
    	Iterator it = exec(cmmd);

  	    while (it.hasNext())
  	    	log.debug(M_TRACE_FREE_DISK_SPACE + it.next());
    }

	/**
	 * @throws IOException if the Oracle instances could not be accessed
	 * @throws CollectorException
	 */
	protected void init() throws IOException, CollectorException {
		// Superclass setup runs first; the script directory is then published as the default
		// working directory attribute.
		super.init();

		if (log.isDebugEnabled()) 
            log.debug(M_INIT + "------ Debug version 2008-05-20 -------");
		if (log.isDebugEnabled()) 
			log.debug(M_INIT + "starting '" + OS_NAME + "' specific initialization ...");

        sqlExecDir =
            new StringBuffer(File.separator).append(TMP).append(File.separator).toString();
        setAttribute(CTXT_DEFAULT_WORKING_DIR, sqlExecDir);
		if (log.isDebugEnabled()) 
            log.debug(M_INIT + "current working directory: " +
            		sqlExecDir);
        
        try { 
        
        	if (log.isDebugEnabled()) 
        		traceFreeDiskSpace(sqlExecDir);
        	
            // extract all information about all available (active or inactive) Oracle instances
            List instances = getInstances(OS_NAME);
            // Thrown inside the try, so it reaches the caller as the same IOException as any other
            // failure.
            if (instances.size() == 0) 
                throw new Exception("oratab file contains no valid entry");

        	// Sized to the entry count and filled in oratab order with the same arrays that the
        	// loop completes, so later writes to an instance also show through activeSID.
        	super.activeSID = new String[instances.size()][];
        	int i = 0;
        	for (Iterator it = instances.iterator(); it.hasNext(); ) {
        		String[] instance = (String[]) it.next();
    			if (log.isDebugEnabled()) 
        			log.debug(M_INIT + "'" + instance[0] + "' home directory: '" + instance[1] + INVERTED_COMMA);
        		// find 'binaries home directory' using home directory
        		List homes = findAll(instance[1], ORACLE, ORACLE);
        		// If findAll returns nothing, slots 2 and 3 stay null. Each hit processed
        		// overwrites both slots; in debug mode the inner while drains the iterator after
        		// the first hit.
        		for (Iterator it1 = homes.iterator(); it1.hasNext(); ) {
        			String binary = ((File)it1.next()).getAbsolutePath();
        			if (log.isDebugEnabled()) 
            			log.debug(M_INIT + "Found main Oracle bin file: '" + binary + INVERTED_COMMA);
        			// found instance of the executable 'oracle'
        			instance[2] = binary.substring(0, binary.length() - ORACLE.length());
        			// found instance owner 
    		        final String TOKEN_PATTERN[] = { "OWNER" };
        			// The first element of the list result for the binary, matched on the OWNER
        			// token, is taken as the instance owner.
        			String[] owner = UnixUtility.getInstance().list(binary, TOKEN_PATTERN, true);
        			instance[3] = owner[0];
        			if (log.isDebugEnabled()) {
            			log.debug(M_INIT + "'" + instance[0] + "' binary home directory: '" + instance[2] + INVERTED_COMMA);
            			log.debug(M_INIT + "'" + instance[0] + "' instance owner : '" + instance[3] + INVERTED_COMMA);

            			// ignore all other binaries
            			while (it1.hasNext())
            				log.debug(M_INIT + "'" + instance[0] + "' ignoring additonal binary home directory: '" + it1.next() + INVERTED_COMMA);
        			}
        		}

        		// stored first, so that getTNSGlobalNames sees this instance as active
        		super.activeSID[i++] = instance;

        		// find global name for this instance
        		File tnsFile = new File(instance[1] + ORA_TNSNAMES);
        		// Without a tnsnames.ora under the home, slot 4 stays null and executeQuery falls
        		// back to the SID.
        		if (tnsFile.exists()) {
					HashMap map = getTNSGlobalNames(tnsFile.getAbsolutePath()); 		
            		String globalName = map.containsKey(instance[0]) ? (String) map.get(instance[0]) : null;
            		instance[4] = globalName;
        			if (log.isDebugEnabled()) 
                    	log.debug(M_INIT + (globalName == null ? "no global name found" : ("global name = '" + globalName + INVERTED_COMMA)) + " in '" + tnsFile.getAbsolutePath() + INVERTED_COMMA);
        		} else {
        			if (log.isDebugEnabled()) 
                    	log.debug(M_INIT + "'" + tnsFile.getAbsolutePath() + "' does not exist");        			
        		}
        		
        		// define script to activate ORACLE environment
        		instance[5] = EMPTY;
        		// Slot 5 defaults to empty, not null. It becomes a source command such as .
        		// /home/oracle/PROD/ora_env; only when the owner is oracle and that file exists,
        		// and it then prefixes the later su commands.
        		if (instance[3] != null && instance[3].equals(ORACLE)) {
        			File f = new File(ORACLE_HOME + File.separator + instance[0] + File.separator + ORA_ENV);
        			if (f.exists()) {
                		instance[5] = new StringBuffer(DOT).append(BLANK).append(f.getAbsolutePath()).append(SEMICOLON).toString();
            			if (log.isDebugEnabled()) 
                    		log.debug(M_INIT + "'" + instance[0] + "' environment script file: '" + f.getAbsolutePath() + INVERTED_COMMA);					
        			}
        		}
        		
        		// found version
            	for (int j = 0; j < VERSION_FLAGS.length; j++) {
                	// Example with owner oracle, home /u01/app, no environment command and binary
                	// directory /u01/app/bin/: the first pass builds su - oracle -c 'export
                	// ORACLE_HOME=/u01/app;/u01/app/bin/sqlplus -?'.
                	String cmmd = new StringBuffer(SU_1).append(instance[3]).append(SU_2).
                	append("export ORACLE_HOME=").append(instance[1]).	append(SEMICOLON).	    		
                	append(instance[5]). // environment
                	append(instance[2]).		    		
                    append(EXEC_SQLPLUS_CMD).append(VERSION_FLAGS[j]).append(SU_3).toString();

                	if (log.isDebugEnabled()) 
                		log.debug(M_INIT + "execute '" + cmmd + INVERTED_COMMA);

                	// getOraInstanceRelease turns the command output into a release string. Empty
                	// means this flag gave nothing, and the next flag is tried; if every flag
                	// fails, slot 6 keeps the last result.
                	instance[6] = getOraInstanceRelease(exec(new String[]{SHELL, FLAG_C, cmmd}));
                	if (!EMPTY.equals(instance[6]))
                		break;
            	}
    			if (log.isDebugEnabled()) 
            		log.debug(M_INIT + "'" + instance[0] + "' is based on Oracle release '" + instance[6] + INVERTED_COMMA);					
        	}        	
        } catch (Throwable t) {
			if (log.isDebugEnabled()) 
				log.debug(M_INIT + MSG_INSTANCE_ACCESS_FAILURE, t);
			// Any Throwable, runtime errors included, is logged with its stack trace only in debug
			// mode. It is rethrown as an IOException that carries just its message, so callers see
			// a single failure type.
			throw new IOException(MSG_INSTANCE_ACCESS_FAILURE + t.getMessage());
        }
	}

	/**
	 * @param scriptFileName
	 * @param instance
	 * @throws IOException
	 */
	protected void executeQuery(String scriptFileName, String[] instance) throws IOException {
		final String[] login = {EMPTY, EMPTY};
    	
    	// The global name if tnsnames.ora had one, else the SID; used only as ORACLE_SID in the
    	// generated script.
    	final String identifier = instance[4] == null ? instance[0] : instance[4];
    	// the generated shell script, if one is written
    	File sh = null;
    	
    	// chmod initialization script to 644
    	String cmmd = new StringBuffer(CMD_CHMOD_0644).append(scriptFileName).toString();
    	if (log.isDebugEnabled()) 
    		log.debug(M_EXECUTE_QUERY + "execute '" + cmmd + INVERTED_COMMA);
    	// Makes the SQL script readable by the instance owner, who runs sqlplus under su.
    	exec(new String[]{SHELL, FLAG_C, cmmd});

        // Branches are checked in order: a /usr/sap directory named after the SID, then an
        // environment command, then a generated shell script. Only the last branch writes a file,
        // so only it leaves sh non-null.
        if (new File(PATH_USR_SAP + instance[0]).exists()) {
            cmmd = new StringBuffer(SU_1).append(instance[3]).append(SU_2).
            append("sqlplus \"/ as sysdba\" @").
            append(scriptFileName).append(SU_3).toString();            
        } else if (!EMPTY.equals(instance[5]) && instance[5] != null){
        	// setup ORACLE environment
        	cmmd = MessageFormat.format(EXEC_SQL_CMD, login);

            // Sources the environment, then runs sqlplus from the binary directory, e.g. su -
            // oracle -c '. /home/oracle/PROD/ora_env;/u01/app/bin/sqlplus ... @script'.
            cmmd = new StringBuffer(SU_1).append(instance[3]).append(SU_2).
            append(instance[5]).append(instance[2]).
            append(cmmd).append(scriptFileName).append(SU_3).toString();            
        } else {
        	String loginCmmd = instance[6].startsWith(R_8_0_4) ? 
        			EXEC_SQL_NOLOG_CMD : 
        			MessageFormat.format(EXEC_SQL_CMD, login);        

        	// create shell-script from EXEC_SQL_SH_SCRIPT template
        	cmmd = new StringBuffer(loginCmmd).append(scriptFileName).toString();
	    	if (log.isDebugEnabled()) 
	    		log.debug(M_EXECUTE_QUERY + "checkpoint");
			// Second formatting pass: the finished sqlplus line is passed as argument {2}, so its
			// own characters are not parsed as a pattern.
			cmmd = MessageFormat.format(EXEC_SQL_SH_SCRIPT, new String[]{identifier, instance[1], cmmd});
	    	if (log.isDebugEnabled()) 
		    	log.debug(M_EXECUTE_QUERY + "\n\n" + cmmd + LF);
	        // The script is named after the runtime subclass, e.g. "com.x.FooCollector" gives
	        // "foocollector<random digits>.sh" in sqlExecDir, a new file for each run.
	        String who = this.getClass().getName().toLowerCase();        	
		    String shName = who.substring(who.lastIndexOf(DOT) + 1, who.length());

	    	
			// save script in temporary directory, in a file that did not exist before, so that no
			// other user can have placed or linked it there
	        sh = File.createTempFile(shName, SH_SUFFIX, new File(sqlExecDir));
			RandomAccessFile raf = new RandomAccessFile(sh, RW);
			try {
				raf.writeBytes(cmmd);
			} finally {
				raf.close();
			}

	    	// chmod shell-script to 755
	        cmmd = new StringBuffer(CMD_CHMOD_0755).append(sh.getAbsolutePath()).toString();
	    	if (log.isDebugEnabled()) 
	    		log.debug(M_EXECUTE_QUERY + "execute '" + cmmd + INVERTED_COMMA);
	    	// The executable bit is needed because the su command runs the script path directly.
	    	exec(new String[]{SHELL, FLAG_C, cmmd});
              
	        // define command to execute SQL-script 
            cmmd = new StringBuffer(SU_1).append(instance[3]).append(SU_2).
            append(sh.getAbsolutePath()).append(SU_3).toString();
		}


		if (log.isDebugEnabled()) 
        	log.debug(M_EXECUTE_QUERY + "execute '" + cmmd + INVERTED_COMMA);

        // Runs the chosen command; the generated script is deleted as soon as exec returns, and
        // the output is read only when debug logging is on.
        Iterator it = exec(new String[]{SHELL, FLAG_C, cmmd});
        // the generated script is removed once it has run
        if (sh != null)
        	sh.delete();

		if (log.isDebugEnabled()) {
	 		StringBuffer line = new StringBuffer();
			String s = EMPTY;
			
	        while (it.hasNext()) {
	        	s = (String)it.next();
	        	line.append(s).append(LF);
	        	
	        	// receive reception time for last record
	        	if (s.indexOf(": 00:00:0") > -1) {
	        		// Lines are grouped into blocks, each ending at a line containing ": 00:00:0";
	        		// each block is checked when it closes, then the buffer is cleared.
	        		cmmd = line.toString();
	        		line.setLength(0);
	        		// a block holding "ERROR" or "ORA-" anywhere is logged
	        		if (cmmd.indexOf("ERROR")  > -1 || cmmd.indexOf("ORA-")  > -1 )
	        	    	log.debug(M_EXECUTE_QUERY + "\n\n'" + cmmd + INVERTED_COMMA + LF);
	        	}
	        }
	        // Lines after the last block marker are logged whatever they hold; cmmd is reused here
	        // only as a scratch string.
	        if ((cmmd = line.toString()).length() > 0)
  	    		log.debug(M_EXECUTE_QUERY + "last message received:\n\n'" + cmmd + INVERTED_COMMA + LF);
	    	log.debug(M_EXECUTE_QUERY + "execute terminated");
		}
	}

    /**
     * @param SID
     * @return the number of active processes matching the SID, or null if there are none
     */
    private String getActiveProcesses(String SID) throws IOException {
    	// For SID PROD this runs ps -ef | grep PROD | grep -v grep | wc -l. Output 3 returns "3",
    	// while output 0 or no output returns null. A non-numeric line makes parseInt throw, which
    	// init turns into its IOException.
    	String cmds[] = 
    		{SHELL,   // parameter of exec(String ...)
    		 FLAG_C,  // parameter of exec(String ...)
			(MessageFormat.format(CMD_ACTIVE_PS, SID))}; 
 		
    	if (log.isDebugEnabled()) 
        	log.debug(M_IS_ACTIVE_SID + "execute '" + cmds[2] + INVERTED_COMMA);
    	
    	Iterator it = exec(cmds);
    	if (!it.hasNext())
        		return null;
    	
        String s = ((String)it.next()).trim();		            
    	if (log.isDebugEnabled()) 
    		log.debug(M_IS_ACTIVE_SID + "number of active '" + SID + "' processes: " + s);

    	if (Integer.parseInt(s) > 0)
    		return s;
    	
    	return null;
    }

	/**
	 * Returns one array of SID_ATTS_DIM slots per entry, in file order. PROD:/u01/app/oracle:Y
	 * gives slot 0 PROD and slot 1 /u01/app/oracle; the third field is never read.
	 */
	private List getInstances(String os) throws IOException {		
		String configFile = os.equals(SUNOS) ? VAR_OPT_ORACLE_ORATAB : ETC_ORATAB; 
		if (log.isDebugEnabled()) 
 	       	log.debug(M_GET_INSTANCES + "reading configuration file '" + configFile + INVERTED_COMMA);

 		ArrayList instances = new ArrayList(); 
 	    StringTokenizer st;
		Iterator i = readFile(configFile, true);
 	    
		// oratab-entries format: SID : HOME_DIR : AUTOSTART_FLAG
 		while (i.hasNext()) {
 			String entry  = (String) i.next();
 			// Blank lines are skipped before tokenizing, so nextToken always has at least one
 			// character to return.
 			if (entry.trim().length() == 0)
 				continue;
 			
 			if (log.isDebugEnabled()) 
 	 	       	log.debug(M_GET_INSTANCES + "oratab entry: " + entry);
 			
 			String[] instance  = new String[SID_ATTS_DIM];			

 		    st = new StringTokenizer(entry, COLON);
 		    
 		    instance[0] = st.nextToken();
 		    // ignore all 'non-SID' entries 
 		    if (instance[0].startsWith(ASTERISK))
 		    	continue;
 		    // An entry with no second field keeps slot 1 null.
 		    if (st.hasMoreTokens())
 	 		    	instance[1] = st.nextToken();
 		    // instance[2] = binaries directory (will be filled later)
 		    // instance[3] = instance owner (will be filled later)
 		    // instance[4] = global name (will be filled later)
 		    // instance[5] = environment script file (will be filled later)
 		    // instance[6] = version (will be filled later)
 	 		instance[7] = getActiveProcesses(instance[0]);

			instances.add(instance); 			
 		}

 		return instances;
	}
	
	/**
	 * Upper-case names of the systems this collector supports.
	 */
	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}
}
