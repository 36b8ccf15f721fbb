/*
 * Runs Oracle-specific activities once for each active database instance listed in the activeSID
 * table. executeV2 wraps internalExecute. internalExecute calls init to compile the release and
 * whitespace patterns, then groups the registered activities per SID by release prefix. It then
 * runs each SID's activities with that SID's attribute row placed in the shared context. Messages
 * from activities that name a table are gathered per table name, and a failure in one SID becomes
 * an incident instead of ending the run. Helper methods scan command output for a release string
 * and turn blank-line-separated configuration blocks into SID-to-global-name maps, keeping only
 * active SIDs.
 */
package com.ibm.jacx.db;

import any.common.CollectorException;

import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.SequenceCollector;
import com.ibm.jacx.tasks.AddIncidentTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Subclasses must fill activeSID, one row per active instance, before getCompatibleActivites first
 * runs, because that method reads it and caches its result for the life of the object.
 */
public abstract class OracleCollector extends SequenceCollector {

    private static Logger log = Logger.getLogger(OracleCollector.class);

    // debug related
    private static final String M_EXECUTE_V2 = "OracleCollector.executeV2() - ";
    /**
     * Prefixes put at the start of debug lines so each message shows which method wrote it.
     */
    private static final String M_INIT = "OracleCollector.init() - ";
    private static final String M_GET_ORA_INSTANCE_RELEASE = "OracleCollector.getOraInstanceRelease() - ";
    private static final String M_GET_TNS_GNAMES = "OracleCollector.getTNSGlobalNames() - ";
    private static final String M_GET_LISTENER_DBNAME = "OracleCollector.getListenerGlobalNames() - ";
    private static final String M_GET_COMPATIBLE_ACTIVITIES = "OracleCollector.getCompatibleActivities() - ";

    /**
     * Shared text for the error logs of executeV2 and internalExecute; the exception itself is
     * passed to the logger separately.
     */
    private static final String MSG_EXECUTION_ERROR = "Execution of collector instance has failed: ";

    private static final String EMPTY                                         =     "";
    /**
     * Used with lastIndexOf to drop the package from a class name in debug and incident labels.
     */
    private static final String DOT                                           =     ".";
    /**
     * Brackets and BLANK build the incident label in internalExecute: SID ORCL and activity class
     * FooActivity give "ORCL [FooActivity]".
     */
    private static final String B_OPEN                                        =     "[";
    private static final String B_CLOSE                                       =     "]";
    private static final String BLANK                                         =     " ";

    /**
     * Keywords are lowercase because they are searched for in a lowercased copy of each entity, so
     * file text matches in any letter case.
     */
    private static final String TNS_GLOBAL_NAME                               =     "global_name";
    private static final String TNS_SID                                       =     "sid";
    private static final String TNS_HOST                                      =     "host";
    private static final String RIGHT_PARENTHESIS                             =     ")";
    private static final String EQ                                            =     "=";
    private static final String LISTNER_SID_NAME                              =     "sid_name";
    private static final String LISTNER_GLOBAL_DBNAME                         =     "global_dbname";
    private static final String LISTNER_SID_DESC                              =     "sid_desc";

    /**
     * Whitespace runs act as token separators when getOraInstanceRelease steps through a line.
     */
    private static final String REGX_WSPACE                                   =     "\\s+";
    private static final String REGX_VERS                                     =     "\\d+\\x2E\\d+\\x2E\\d+\\x2E\\d+\\x2E\\d+";

    /**
     * Number of attributes held for each active Oracle instance;
     * position 0 is the SID name and position 6 the Oracle release.
     */
    protected static final int SID_ATTS_DIM = 8;

    public static final String       TSCM_ORA_USER                 =     "TSCM_USER";
    public static final String       CTXT_ORA_PASSWORD             =     "ORACLE_PASSWORD";
    public static final String       CTXT_VAULT_PASSWORD           =     "VAULT_PASSWORD";
    /**
     * Context key under which internalExecute places the current SID's attribute row while that
     * SID's activities run; it is removed again after each SID.
     */
    public static final String       CTXT_ORA_SID_ATTS             =     "CTXT_ORA_SID_ATTS";
    public static final String   CTXT_DEFAULT_WORKING_DIR          =     "CTXT_DEFAULT_WORKING_DIR";
    public static final String   CTXT_TEMPORARY_WORKING_DIR        =     "CTXT_TEMPORARY_WORKING_DIR";
    public static final String   CTXT_ORA_VAULT_FILE_MAP           =     "CTXT_ORA_VAULT_FILE_MAP";
    public static final String   CTXT_TNS_GLOBAL_NAME_MAP          =     "CTXT_TNS_GLOBAL_NAME_MAP";

    /**
     * Cache from SID name to an ArrayList of Activity objects, built on the first
     * getCompatibleActivites call; it is private and nothing here clears it, so later changes to
     * activeSID are not picked up.
     */
    private HashMap         compatibleActivities;
    /**
     * getSidAttributes expects every row to be non-null, while isActive skips null rows.
     */
    protected String[][]    activeSID;                                         // List of active Oracle SIDs
    /**
     * Reused for each line in getOraInstanceRelease: setInput resets it, and each successful
     * contains() call moves its current offset past the found whitespace, which is how the matcher
     * walks from token to token.
     */
    private PatternMatcherInput    input    = new PatternMatcherInput(EMPTY);
    private PatternMatcher         matcher  = new Perl5Matcher();
    private PatternCompiler        compiler = new Perl5Compiler();
    /**
     * Compiled by init; getOraInstanceRelease depends on init having run first.
     */
    private Pattern                pattern;
    private Pattern                separator;


    /**
     * Runs the superclass setup first, then compiles the version and separator patterns;
     * internalExecute calls it at the start of every run, so the patterns are rebuilt each time.
     */
    protected void init() throws IOException, CollectorException {

        super.init();

        try {
               pattern  = compiler.compile(REGX_VERS);
               separator= compiler.compile(REGX_WSPACE);
                  }
        catch (MalformedPatternException mpe) {
                if (log.isDebugEnabled()) {
                    log.debug(M_INIT + "MalformedPatternException catched: ", mpe);
                }
            // The pattern error becomes an IOException carrying only its message text; the full
            // exception is visible only in the debug log above.
            throw new IOException(mpe.getMessage());
            }

        if (log.isDebugEnabled()) {
            log.debug(M_INIT + "additional regex helper objects created for verfication of Oracle instance releases");
        }
    }


    /**
     * Builds, per active SID, the list of registered activities whose compatible releases are a
     * prefix of the SID's release at index 6. Being a prefix test, a listed release of "9" accepts
     * any release starting with 9, such as 9.2.0.4.0.
     */
    protected HashMap getCompatibleActivites()  {

        Activity activity;

        /* if we already got results - don't recount just return the value */
        if (compatibleActivities != null) {
                if (log.isDebugEnabled()) {
                        log.debug(M_GET_COMPATIBLE_ACTIVITIES + " returning previously obtained");
                    }
                // The same map instance is returned each time, so internalExecute's later direct
                // use of the field sees exactly these entries.
                return compatibleActivities;
            }
        else
            compatibleActivities = new HashMap();

        /* if not create fresh compatibleActivities HashMap */
        Iterator iterator;
        ArrayList filteredActivities;
        // activeSID must be non-null here; a null table throws NullPointerException, which
        // internalExecute turns into an error message.
        for (int i = 0; i < activeSID.length; i++) {
            // A fresh iterator per SID, because each SID is checked against the full activity
            // list.
            iterator = getActivities().iterator();
            filteredActivities = new ArrayList();
            while (iterator.hasNext()) {
                activity = (Activity) iterator.next();
                // Example: release 9.2.0.4.0 with listed releases {"10", "9.2"}: "10" fails, "9.2"
                // matches and the activity is added; a null release at index 6 adds nothing.
                String[] releases = activity.getCompatibleReleases();
                for (int j = 0; j < releases.length; j++) {
                        // e.g. "9.2" against "9.2.0.4.0"
                        if ((activeSID[i][6] != null) && activeSID[i][6].startsWith(releases[j])) {
                                filteredActivities.add(activity);
                                if (log.isDebugEnabled()) {
                                    log.debug(M_GET_COMPATIBLE_ACTIVITIES +
                                            " added compatible activity '" + activity.getClass().getName() +
                                            "' for '" + activeSID[i][0] + "', release " + activeSID[i][6]);
                                }
                                // Stop at the first matching release so an activity is added at
                                // most once per SID.
                                break;
                            }
                    }
            }
            // SIDs without any compatible activity are left out of the map, so internalExecute
            // never visits them; a later row with the same SID name and a non-empty list replaces
            // the earlier list.
            if (filteredActivities.size() == 0) {
                if (log.isDebugEnabled()) {
                    log.debug(M_GET_COMPATIBLE_ACTIVITIES +
                            "'" + activeSID[i][0] +
                            "' contains no compatible activities to Oracle release '" +
                            activeSID[i][6] + "'");
                }
            }
            else
               compatibleActivities.put(activeSID[i][0], filteredActivities);
        }
        if (log.isDebugEnabled()) {
            log.debug(M_GET_COMPATIBLE_ACTIVITIES + " returning newly obtained");
        }
        return compatibleActivities;

    }


    /**
     * Get Oracle instance release information for SQLPlus output
     *
     * @return String matched instance release information
     */
    protected String getOraInstanceRelease(Iterator i)  {


        // Resultset
        String instanceRelease = EMPTY;
        boolean    gotIt       = false;
        StringBuffer dbResults = new StringBuffer();

        // Each element is turned into text with toString, so the iterator may hold any objects,
        // such as command output lines.
        while (i.hasNext() && !gotIt) {
              instanceRelease = i.next().toString();
              // setInput also puts the input's offset back to 0 for the new line.
              input.setInput(instanceRelease);
              // Every inspected line is kept, joined without separators, only for the debug dump
              // when nothing matches.
              dbResults.append(instanceRelease);
                  do {
                       // matchesPrefix only accepts a version starting exactly at the current
                       // offset; if there is none, contains() finds the next whitespace run and
                       // moves the offset past it. For "Release 10.2.0.1.0 - Production",
                       // "Release" fails, the offset moves past the space, and "10.2.0.1.0" is
                       // returned.
                       if (matcher.matchesPrefix(input, pattern)) {
                             MatchResult result = matcher.getMatch();
                             // The returned text is only the matched part, so a token such as
                             // "10.2.0.1.0x" yields "10.2.0.1.0".
                             instanceRelease = result.toString();
                             if (log.isDebugEnabled()) {
                                 log.debug(M_GET_ORA_INSTANCE_RELEASE + "instance release information detected: " + instanceRelease);
                                 }
                             gotIt = true;
                             return instanceRelease;
                         }
                  } while (matcher.contains(input, separator));
             }

         /* in case nothing was matched just return empty instance name */
         if (log.isDebugEnabled()) {
              log.debug(M_GET_ORA_INSTANCE_RELEASE +
                        "Message returned by the sqlplus command: ");
              log.debug(dbResults.toString());
         }
         // An empty iterator or one with no version token also ends here, so callers get the empty
         // string rather than null.
         return EMPTY;
    }


    /**
   	   * This method retrieves a global DB NAME from the tnsnames.ora file.
   	   * @return HashMap
   	   * containing queried SID and its global DB name
   	   * @throws IOException
   	   * if the file cannot be read
   	   */

     protected HashMap getTNSGlobalNames(String tnsFile) throws IOException {

     	   String host = null;
     	   String[] sidAttrs = null;
     	   String tnsLine = EMPTY;
     	   String tnsEntity = EMPTY;
     	   HashMap masterTnsEntity = new HashMap();
           int globalNameIndex = -1;
           int TNStartIndex = -1;
           int TNendIndex   = -1;

           Iterator tnsListing = readFile(tnsFile, true);

                 while (tnsListing.hasNext()) {

                   // The seed is always empty: the inner loop only stops with lines left after
                   // reading a blank line, which leaves tnsLine empty.
                   StringBuffer stagingArea = new StringBuffer(tnsLine);

                     // Collects trimmed lines up to the next blank line and joins them without
                     // spaces, so each blank-line-separated block becomes one entity: "DMS.WORLD="
                     // and "(DESCRIPTION =" give "DMS.WORLD=(DESCRIPTION =". Consecutive blank
                     // lines give empty entities, which the global_name test skips.
                     do {
                       tnsLine = ( (String) tnsListing.next()).trim();
                       stagingArea.append(tnsLine);
                       } while ((tnsLine.length() > 0) && (tnsListing.hasNext()));

                   /** This is, for example what the TNS listing looks like:
                                            DMS.WORLD=
                                          (DESCRIPTION =
                                            (ADDRESS = (PROTOCOL = TCP)(HOST = ...)(PORT = 1521))
                                            (CONNECT_DATA =
                                             (SERVICE_NAME = DMS.WORLD)
                                             (GLOBAL_NAME = DMS.WORLD)
                                             (SID = DMS)
                                            )
                                          )
                                              WMS.WORLD=
                                          (DESCRIPTION=
                                            (ADDRESS=(PROTOCOL=TCP)(HOST=...)(PORT=1521))
                                           (CONNECT_DATA=
                                            (SID=WMS)
                                            (GLOBAL_NAME=WMS.WORLD)
                                            (server=dedicated)
                                            )
                                          ) **/
                    tnsEntity = stagingArea.toString();
                    if (log.isDebugEnabled()) {
                            log.debug(M_GET_TNS_GNAMES +
                                      "current logical TNS entity extracted: " + tnsEntity);
                    }
                    // Only entities that contain global_name in any letter case are parsed; its
                    // position is kept to cut the value later.
                    if ((globalNameIndex = tnsEntity.toLowerCase().indexOf(TNS_GLOBAL_NAME)) > -1) {
                        if (log.isDebugEnabled()) {
                    	        log.debug(M_GET_TNS_GNAMES +
                    	                  "TNS attribute 'GLOBAL_NAME'" + " current TNS entity at index = '" + globalNameIndex + "'");
                    	     }
                        // The SID value starts after the first '=' following the first "sid"; in
                        // the DMS block that is "(SID = DMS)", giving "DMS" once the text up to
                        // the next ')' is trimmed.
                        TNStartIndex = tnsEntity.toLowerCase().indexOf(EQ, tnsEntity.toLowerCase().indexOf(TNS_SID)) + EQ.length();
                        // A sum equal to EQ.length() means indexOf returned -1, meaning no '=' was
                        // found, and the entity is skipped.
                        if (TNStartIndex == (-1 + EQ.length())) {
                    	        if (log.isDebugEnabled()) {
                    	                log.debug(M_GET_TNS_GNAMES +
                    	                          "TNS attribute '(SID = ...)'" + " is missing in current TNS entity.");
                    	            }
                    	        continue;
                    	    }
                       // If no ')' follows, indexOf gives -1 and substring throws
                       // StringIndexOutOfBoundsException, which this method does not catch.
                       TNendIndex = tnsEntity.indexOf(RIGHT_PARENTHESIS, TNStartIndex);
                       sidAttrs = new String[] { tnsEntity.substring(TNStartIndex, TNendIndex).trim() } ;
                       if (log.isDebugEnabled()) {
                    	        log.debug(M_GET_TNS_GNAMES +
                    	                  "current TNS entry has" + " TNS attribute '(SID = " + sidAttrs[0] + ")'");
                    	     }
                       // isActive compares ignoring case, so "dms" in the file still matches an
                       // active SID "DMS".
                       if (isActive(sidAttrs[0])) {
                           // The HOST value is cut the same way as SID: from the first "=" after
                           // the first "host", up to the next ")". An entity without "host" is
                           // skipped.
                           TNStartIndex = tnsEntity.toLowerCase().indexOf(TNS_HOST);
                           if (TNStartIndex == -1) {
                               if (log.isDebugEnabled()) {
                                       log.debug(M_GET_TNS_GNAMES +
                                                 "TNS attribute '(HOST = ...)'" + " is missing in current TNS entity.");
                                    }
                               continue;
                            }
                           TNStartIndex = tnsEntity.toLowerCase().indexOf(EQ, TNStartIndex) + EQ.length();
                           TNendIndex = tnsEntity.indexOf(RIGHT_PARENTHESIS, TNStartIndex);
                           host = tnsEntity.substring(TNStartIndex, TNendIndex).trim();
                           if (log.isDebugEnabled()) {
                               log.debug(M_GET_TNS_GNAMES +
                                         "current TNS entry has" + " TNS attribute '(HOST = " + host + ")'");
                            }
                           String resolvedAddr = null;
                           String localHostAddr = null;
                           try {
                                    resolvedAddr = InetAddress.getByName(host).getHostAddress();
                                    localHostAddr = InetAddress.getLocalHost().getHostAddress();
                               }
                           catch (UnknownHostException uhe) {
                                    if (log.isDebugEnabled()) {
                                        log.debug(M_GET_TNS_GNAMES + "UnknownHostException catched: ", uhe);
                                    }
                                    // continue skips this entity, but the finally block below
                                    // still logs first, with null for any address not resolved.
                                    continue;
                               }
                           finally {
                                    if (log.isDebugEnabled()) {
                                            log.debug(M_GET_TNS_GNAMES + "resolving '" + host + "' to IP[" + resolvedAddr + "]; localhost[" + localHostAddr + "]");
                                        }
                              }
                           // Only entities whose HOST resolves to the local machine's address are
                           // kept.
                           if ((localHostAddr != null) && localHostAddr.equals(resolvedAddr)) {
                                   // The global name is cut from the first '=' after the
                                   // global_name keyword to the next ')', so "(GLOBAL_NAME =
                                   // DMS.WORLD)" gives "DMS.WORLD"; offsets found in the
                                   // lowercased text are applied to the original, so the value
                                   // keeps its case.
                                   TNStartIndex = tnsEntity.indexOf(EQ, globalNameIndex) + EQ.length();
                                   TNendIndex = tnsEntity.indexOf(RIGHT_PARENTHESIS, TNStartIndex);
                                   String globalDbName = tnsEntity.substring(TNStartIndex, TNendIndex).trim();
                                   // Keyed by the SID text as written in the file; a later entity
                                   // with the same SID overwrites the earlier name.
                                   masterTnsEntity.put(sidAttrs[0], globalDbName);
                                   if (log.isDebugEnabled()) {
                                        log.debug(M_GET_TNS_GNAMES + "TNS attribute '(GLOBAL_NAME = " + globalDbName + ")' successfully extracted)");
                                      }
                                }
                       } else {
                    	        if (log.isDebugEnabled()) {
                    	                log.debug(M_GET_TNS_GNAMES + "'" + sidAttrs[0] + "' is not active Oracle instance.");
                    	            }
                    	    }
                    }
                 }

     	   // Empty when no entity passes every check.
     	   return masterTnsEntity;
     }


    /**
   	   * This method retrieves a global DB NAME from the listener.ora file.
   	   * @return HashMap
   	   * containing queried SID and its global DB name
   	   * @throws IOException
   	   * if the file cannot be read
   	   */

     protected HashMap getListenerGlobalNames(String listnerFile) throws IOException {

     	   String instanceName  = null;
     	   String tnsLine = EMPTY;
     	   HashMap masterTnsEntity = new HashMap();
           int TNStartIndex = -1;

           Iterator tnsListing = readFile(listnerFile, true);

                 while (tnsListing.hasNext()) {

                   // Blocks are gathered exactly as in getTNSGlobalNames.
                   StringBuffer stagingArea = new StringBuffer(tnsLine);

                     do {
                       tnsLine = ( (String) tnsListing.next()).trim();
                       stagingArea.append(tnsLine);
                       } while ((tnsLine.length() > 0) && (tnsListing.hasNext()));


                   String tnsEntityUnfiltered = stagingArea.toString();
                   if (log.isDebugEnabled()) {
                           log.debug(M_GET_LISTENER_DBNAME + "current logical TNS entity extracted: " + tnsEntityUnfiltered);
                   }
                   // The lowercased copy is searched and the original copy is cut at the same
                   // offsets, so values keep their case; both copies are always shortened together
                   // to stay aligned.
                   String tnsEntityFiltered = tnsEntityUnfiltered.toLowerCase();

                   // Each pass handles one sid_desc occurrence within the block.
                   while ((TNStartIndex = tnsEntityFiltered.indexOf(LISTNER_SID_DESC)) > -1) {

                       if (log.isDebugEnabled()) {
                               log.debug(M_GET_LISTENER_DBNAME + "LISTENER attribute 'SID_DESC'" +
                                         " at index = '" + TNStartIndex + "'");
                    	     }

                       // Reset so a value from the previous SID_DESC is never reused.
                       instanceName = null;

                       // skip past the start of the current SID_DESC so the next one is found in the following pass
                       tnsEntityFiltered   = tnsEntityFiltered.substring(TNStartIndex + 1);
                       // Cut by the same amount as the lowercased copy.
                       tnsEntityUnfiltered = tnsEntityUnfiltered.substring(TNStartIndex + 1);

                       /* Retrieve global db_name */
                       String globalDbName = null;
                       int globalDbNameIndex = tnsEntityFiltered.indexOf(LISTNER_GLOBAL_DBNAME);
                       // The keyword counts only if it comes before the next sid_desc, or no
                       // further sid_desc follows, so it belongs to the current description.
                       if (globalDbNameIndex != -1 &&
                           ((globalDbNameIndex <= tnsEntityFiltered.indexOf(LISTNER_SID_DESC)) ||
                            tnsEntityFiltered.indexOf(LISTNER_SID_DESC) == -1 )) {
                            // Moves the index to the '=' after the keyword; the value runs from
                            // there to the next ')'. For
                            // "(sid_desc=(global_dbname=Prod.World)(sid_name=PROD))" this gives
                            // "Prod.World", and the sid_name step below gives "PROD".
                            globalDbNameIndex +=  tnsEntityFiltered.substring(globalDbNameIndex).indexOf(EQ);
                                globalDbName = tnsEntityUnfiltered.substring(globalDbNameIndex + EQ.length(),
                                                globalDbNameIndex + tnsEntityFiltered.substring(globalDbNameIndex).indexOf(RIGHT_PARENTHESIS)).trim();
                           }


                     /* Retrieve Oracle instance name */
                       int instanceNameIndex = tnsEntityFiltered.indexOf(LISTNER_SID_NAME);
                       if (instanceNameIndex != -1 &&
                           ((instanceNameIndex <= tnsEntityFiltered.indexOf(LISTNER_SID_DESC)) ||
                           tnsEntityFiltered.indexOf(LISTNER_SID_DESC) == -1 )) {
                            instanceNameIndex += tnsEntityFiltered.substring(instanceNameIndex).indexOf(EQ);
                               instanceName = tnsEntityUnfiltered.substring(instanceNameIndex + EQ.length(),
                                               instanceNameIndex + tnsEntityFiltered.substring(instanceNameIndex).indexOf(RIGHT_PARENTHESIS)).trim();
                           }


                       // only if active Oracle instance; a SID_DESC without its own SID_NAME names none
                       if (instanceName != null && isActive(instanceName))
                          masterTnsEntity.put(instanceName, globalDbName);
                   }
                }

     	   // A SID whose description has no global_dbname is still stored, with a null value.
     	   return masterTnsEntity;
     }


    /**
     * Check if SID is active
     *
     * @return boolean                 <code>true</code> if active
     */
    private boolean isActive(String sid) {

    	boolean ret = false;
    	// Read into a local so the null check and the loop see the same table.
    	String[][] sidAtts = activeSID;
    	if (sidAtts == null)
    	    return ret;

    	for (int i = 0; i < sidAtts.length; i++ ) {
    	    // Null rows are skipped and names compare ignoring case; sid itself must be non-null.
    	    if (sidAtts[i] != null && sid.equalsIgnoreCase(sidAtts[i][0])) {
    			ret = true;
    			break;
    		}
    	}
    	return ret;
        }


    /**
     * Get the attributes of an active SID, or <code>null</code> if the SID
     * is not active.
     *
     * @param sid                      Oracle SID
     */
    protected String[] getSidAttributes(String sid) {
        String[][] sidAtts = activeSID;
        for (int i = 0; i < sidAtts.length; i++) {
            // Unlike isActive, this matches case-sensitively and needs activeSID and every row
            // checked to be non-null; internalExecute passes keys taken from activeSID[i][0], so
            // they match exactly. The row array itself is returned, the first one when names
            // repeat.
            if (sidAtts[i][0].equals(sid))
                return sidAtts[i];
            }
        return null;
    }


    /**
     * Entry method for the collector to be executed. It is calling the
     * method <code>internalExecute()</code>.
     *
     * @return     Message[] with results in <code>Message[]</code>
     * @see        com.ibm.jac.Collector
     */
    public Message[] executeV2() {

        Message[] result;
        debugLogCollectorStarted(log);
        debugLogParameters(log);
        result = null;

        // internalExecute turns most failures into messages itself; these clauses handle anything
        // that still escapes, so executeV2 returns messages instead of throwing.
        try {
               result = internalExecute();
           } catch ( CollectorException ce ) {
               log.error( MSG_EXECUTION_ERROR, ce );
               return ce.getErrorMessages( this );
           } catch ( Exception exc ) {
               log.error( MSG_EXECUTION_ERROR, exc );
               return CollectorException.createErrorMessagesFromException( this, exc );
            }
        // debugLogResults has no debug check of its own, so it walks every row even when debug
        // output is off.
        debugLogResults(log, result);
        debugLogCollectorFinished(log);
        return result;
    }


    /**
     * Runs init, then each SID's compatible activities in HashMap order, and returns one message
     * per table name, preceded by the incidents message when one exists.
     */
    public Message[] internalExecute() throws CollectorException  {

        Message[] out;
        Message msg = null;
        // Maps a table name to the latest message returned for it; it collects across all SIDs,
        // not per SID.
        HashMap result = new HashMap(); //messages returned by activities

        Activity activity = null;
        Set activeSids;
        ArrayList collectedActivities;

        try {
                /* init collection */
                init();
                if (log.isDebugEnabled()) {
                        log.debug(M_EXECUTE_V2  + "init ended");
                    }

                /* get list of DBs for which collection is possible activities */
                activeSids = getCompatibleActivites().keySet();

                String sid = null;
                Iterator activityIterator = null;
                // Keys are exactly the SIDs with at least one compatible activity.
                Iterator sidIterator = activeSids.iterator();
                while (sidIterator.hasNext()) {
                        sid = (String) sidIterator.next();
                        if (log.isDebugEnabled()) {
                                    log.debug(M_EXECUTE_V2 + "Oracle SID: " + sid);
                            }

                    /* place attributes for current SID into context */
                    setAttribute(CTXT_ORA_SID_ATTS, getSidAttributes(sid));
                    try {
                            // Reads the cache field directly; it is the same map
                            // getCompatibleActivites returned.
                            collectedActivities = (ArrayList) compatibleActivities.get(sid);
                            activityIterator = collectedActivities.iterator();
                            while (activityIterator.hasNext()) {
                                    activity = (Activity) activityIterator.next();
                                    // Null entries in an activity list are skipped.
                                    if (activity == null)
                                        continue;
                                    String table = null;
                                    /* check if current activity has registered a table - if not it do it own execution in execute method */
                                    if (activity.getTable() != null) {
                                            // Activities with a table are keyed by its name in the
                                            // result map.
                                            table = activity.getTable().getTableName();
                                            if (log.isDebugEnabled()) {
                                                       log.debug(M_EXECUTE_V2 + "Activity: " + table);
                                                 }
                                            // Hands over the message already stored for this table
                                            // (null on its first use) through the context; the
                                            // returned message then replaces it under the same
                                            // key, so one message per table name survives across
                                            // all SIDs.
                                            setAttribute(Activity.CTXT_MESSAGE_DATA, result.get(table));
                                            if (log.isDebugEnabled()) {
                                                    log.debug(M_EXECUTE_V2 + "...:::" + Activity.CTXT_MESSAGE_DATA + "::: " + getAttribute(Activity.CTXT_MESSAGE_DATA));
                                                    log.debug(M_EXECUTE_V2 + "...:::" + "CTXT_FILE_NAME" + "::: " + getAttribute("CTXT_FILE_NAME"));
                                                    log.debug(M_EXECUTE_V2 + "...:::" + CTXT_DEFAULT_WORKING_DIR + "::: " + getAttribute(CTXT_DEFAULT_WORKING_DIR));
                                                    log.debug(M_EXECUTE_V2 + "...:::" + CTXT_TEMPORARY_WORKING_DIR + "::: " + getAttribute(CTXT_TEMPORARY_WORKING_DIR));
                                                    log.debug(M_EXECUTE_V2 + "...:::" + CTXT_ORA_SID_ATTS + "::: " + ((String[]) getAttribute(CTXT_ORA_SID_ATTS))[0]);
                                                 }
                                         } else {
                                            // Activities without a table run only for their side
                                            // effects; their return value is dropped and nothing
                                            // is added to the result.
                                            activity.execute(this);
                                            continue;
                                         }
                                    if (log.isDebugEnabled()) {
                                            log.debug(M_EXECUTE_V2 + "About to run execute method of the " + table);
                                      }
                                    msg = activity.execute(this);
                                    if (log.isDebugEnabled()) {
                                             log.debug(M_EXECUTE_V2 + "Output of the execute method\n" + msg);
                                       }
                                    result.put(table, msg);

                                    if (log.isDebugEnabled()) {
                                            String name = activity.getClass().getName();
                                            // Strips the package, so "a.b.FooActivity" becomes
                                            // "FooActivity".
                                            String label = name.substring(name.lastIndexOf(DOT) + 1, name.length());
                                            // The record count logged is the data vector size
                                            // minus one.
                                            log.debug(M_EXECUTE_V2 + label +
                                                      " processed [" + sid + "]: " + (msg == null ? null : msg.getTable()) +
                                                      " contains " + (msg == null ? null : (new Integer(msg.getDataVector().size() - 1))) + " records");
                                    }
                             }
                        } catch (Throwable t) {
                                // A failure stops the rest of this SID's activities only; it is
                                // recorded as an incident and the loop moves on to the next SID.
                                String name = activity.getClass().getName();
                                // Label such as "ORCL [FooActivity]": SID, a blank, then the
                                // simple class name in brackets.
                                String label = sid + BLANK + B_OPEN +
                                               name.substring(name.lastIndexOf(DOT) + 1, name.length()) + B_CLOSE;
                                String[] incData =
                                   new String[] {INCIDENT_ERROR, label, t.getMessage() };
                                if (log.isDebugEnabled()) {
                                     log.debug(M_EXECUTE_V2 + label + ": " + t.getMessage(), t);
                               }
                                // The details stay in the context only for AddIncidentTask, which
                                // receives the incidents message held under
                                // CTXT_INCIDENTS_MESSAGE, and are removed right after.
                                setAttribute("CTXT_INCIDENT_DETAILS", incData);
                                AddIncidentTask.getInstance().process((Message) getAttribute(
                                   CTXT_INCIDENTS_MESSAGE), this);
                                removeAttribute("CTXT_INCIDENT_DETAILS");
                }
                        finally {
                                // Runs whether or not an activity failed, so the next SID never
                                // sees this SID's attributes.
                                removeAttribute(CTXT_ORA_SID_ATTS);
                            }
                    }
            } catch (Throwable t) {
                // Failures outside the per-SID handling, such as in init, getCompatibleActivites
                // or incident handling, end the run: a CollectorException yields its own messages,
                // anything else a single error message.
                log.error(MSG_EXECUTION_ERROR, t);
                if (t instanceof CollectorException)
                   return ( (CollectorException) t).getErrorMessages(this);
                else
                    return new Message[] {
                       errorMessage(M_EXECUTE_V2 + t.toString())};
                }
        int i = 0;
        // The incident message, when present, takes an extra slot and is placed first.
        Message m = (Message) getAttribute(CTXT_INCIDENTS_MESSAGE);
        out = new Message[result.keySet().size() + (m == null ? 0 : 1)];
        if (m != null)
            out[i++] = m;
        // Removed from the context so a later run on this collector starts without it.
        removeAttribute(CTXT_INCIDENTS_MESSAGE);

        // Table messages follow HashMap key order, not execution order.
        Iterator resultIterator = result.keySet().iterator();
        while (resultIterator.hasNext()) {
                out[i++] = (Message) result.get(resultIterator.next());
            }
        return out;
    }

    /**
     * Logs each parameter name followed by all of its values, only when debug is enabled.
     */
    protected void debugLogParameters ( Logger log ) {

        if( log.isDebugEnabled() ) {
            log.debug( "=========================================" );
            log.debug( "== Collector parameters =================" );
            log.debug( "=========================================" );
            Iterator keys = this.getParameters().iterator();
            while( keys.hasNext() ) {
                String key = ( String ) keys.next();
                log.debug( "Parameter: '" + key + "'" );
                log.debug( "-----------------------------------------" );
                Object[] parameterValues = this.getParameterValues( key );
                for( int i=0; i < parameterValues.length; i++ ) {
                    log.debug( "   '" + parameterValues[i] + "'" );
                }
                log.debug( "=========================================" );
            }
            log.debug( "=========================================" );
        }

    }

    /**
     * Prints each message's table name and rows; each row must be an Object[] whose values are
     * joined with ", ", so {"a", 1} prints as "   a, 1".
     */
    protected void debugLogResults ( Logger log, Message[] result ) {

        log.debug( "=========================================" );
        log.debug( "== Collector results ====================" );
        log.debug( "=========================================" );
        for( int i=0; i < result.length; i++ ) {
            Message msg = result[i];
            String table = msg.getTable();
            AbstractList rows = msg.getDataVector();
            log.debug( "Table: '" + table + "'" );
            log.debug( "-----------------------------------------" );
            Iterator iRows = rows.iterator();
            while( iRows.hasNext() ) {
                Object[] row = (Object[]) iRows.next();
                StringBuffer sb = new StringBuffer( "   " );
                for( int j=0; j < row.length; j++ ) {
                    sb.append( row[j] );
                    if( j < row.length - 1 ) {
                        sb.append( ", " );
                    }
                }
                log.debug( sb.toString() );
            }
            log.debug( "=========================================" );
        }
        log.debug( "=========================================" );
    }

    /**
     * Marks the start of a run with the concrete subclass name, only at debug level.
     */
    protected void debugLogCollectorStarted ( Logger log ) {
        if( log.isDebugEnabled() ) {
            log.debug( "---=== Collector " + this.getClass().getName() + " has started ===---" );
        }
    }

    /**
     * Marks the end of a successful run; the error paths in executeV2 return before reaching it.
     */
    protected void debugLogCollectorFinished ( Logger log ) {
        if( log.isDebugEnabled() ) {
            log.debug( "---=== Collector " + this.getClass().getName() + " has finished ===---" );
        }
    }
}
