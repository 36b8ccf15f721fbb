/*
 * Runs the listener file activities once per distinct SID release and merges their results into
 * one message per table. executeV2 calls init, then for each SID from getCompatibleActivites puts
 * its attributes and SEARCH_PATH values into the shared context, skips it if its release was
 * already handled, and runs its activities in list order, each given the message built so far for
 * its table. A failure inside one SID becomes an incident and the loop goes on; any other failure
 * ends the run with one error message.
 */
package unix.any;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Activity;
import com.ibm.jacx.db.UnixOraCollector;
import com.ibm.jacx.tasks.AddIncidentTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import unix.any.oracle.activities.ListenerOraFilesV2;

/**
 * For each compatible Oracle SID, runs the listener file activities and
 * collects their results, one message per activity table.
 * 
 * @jac.collector.description HH: The collector returns checks 'listener.ora' files for valid access right permissions
 */
public class OraListenerFilePermsV1 extends UnixOraCollector {

  private static final int RELEASE = 8;

  /* Logger */
  private static Logger log = Logger
      .getLogger(OraListenerFilePermsV1.class);
  private static final String M_EXECUTE_V2 = "OraListenerFilePermsV1.executeV2() - ";
  private static final String MSG_EXECUTION_ERROR = "Execution of collector instance has failed: ";

  private static final String DESCRIPTION = "HH: The collector returns checks 'listener.ora' files for valid access right permissions";
  
  /* Constants */
  private static final String EMPTY = "";
  private static final String DOT = ".";
  
  /* PARAMETERS, Activities And Tables */

  /**
   * @jac.collector.parameter <em>SEARCH_PATH</em>
   */
  private static final String SEARCH_PATH = "SEARCH_PATH";

  /* Parameters */
  private static final String[] PARAMETERS = { SEARCH_PATH };
  
  /**
   * One shared instance of each activity serves every SID and every call of executeV2.
   */
  private static final Activity[] ACTIVITIES = {new ListenerOraFilesV2()};

  private static final CollectorV2.CollectorTable[] TABLES;
  static {
    // Only activities with a non-null table contribute, so TABLES can be shorter than ACTIVITIES.
    ArrayList list = new ArrayList();
    for (int i = 0; i < ACTIVITIES.length; i++) {
      CollectorV2.CollectorTable table = ACTIVITIES[i].getTable();
      if (table != null) {
        list.add(table);
      }
    }
    TABLES = new CollectorV2.CollectorTable[list.size()];
    for (int i = 0; i < TABLES.length; i++) {
      TABLES[i] = (CollectorV2.CollectorTable) list.get(i);
    }
  }

  public Vector getParameters() {
    Vector params = new Vector();
    params.addAll(Arrays.asList(PARAMETERS));
    return params;
  }

  /**
   * Returns the static array itself, not a copy, so it is shared by every instance.
   */
  public CollectorV2.CollectorTable[] getTables() {
    return TABLES;
  }

  public String getDescription() {
    return DESCRIPTION;
  }

  public int getReleaseNumber() {
    return RELEASE;
  }
  protected List getActivities() {
    return (Arrays.asList(ACTIVITIES));
  }

  
  public Message[] executeV2() {

    debugLogCollectorStarted(log);
    debugLogParameters(log);
    HashMap resMap = new HashMap();
    
    Activity activity = null;
    try {

      // A failure here, or anywhere outside the per-SID try below, is handled by the outer catch.
      init();
      if (log.isDebugEnabled()) {
        log.debug(M_EXECUTE_V2 + "init ended");
      }
      /* Releases already processed */
      HashMap processedReleases = new HashMap();

      // For each SID run its compatible activities
      HashMap orahomes = getCompatibleActivites();

      // Keys are SIDs and values are lists of activities; HashMap order decides which SID of a
      // repeated release gets processed.
      Iterator oit = orahomes.keySet().iterator();

      while (oit.hasNext()) {

        String sid = (String) oit.next();
        Message message = null;
        if (log.isDebugEnabled()) {
          log.debug(M_EXECUTE_V2 + "Oracle SID: " + sid);
        }

        /* Attributes should be first initialized */
        String[] atts = getSidAttributes(sid);
        if (log.isDebugEnabled()) {
          log.debug(M_EXECUTE_V2 + "Attributes got");
        }
        setAttribute(CTXT_ORA_SID_ATTS, atts);

        // Parameter map
        HashMap params = new HashMap();
        String[] paths = getParameterValues(SEARCH_PATH);
        // The same SEARCH_PATH values are re-read and wrapped in a fresh Vector for every SID.
        params.put(SEARCH_PATH, new Vector(Arrays.asList(paths)));

        // Put parameter map to context
        setAttribute(CTXT_PARAMS_MAP, params);

        // index 6 holds the release, index 0 the SID name
        if (processedReleases.containsKey(atts[6])) {
          if (log.isDebugEnabled()) {
            log.debug(M_EXECUTE_V2 + "skipping '" + atts[0] + "'"
                + ", redundant release '" + atts[6] + "'");
          }
          // continue bypasses the finally below, so the attributes and parameter map set above
          // stay in the context until the next SID replaces them.
          continue;
        } else {
          processedReleases.put(atts[6], EMPTY);
        }

        try {
          // For all activities specified for this SID version
          Iterator it = ((ArrayList) orahomes.get(sid)).iterator();
          while (it.hasNext()) {
            activity = (Activity) it.next();
            String atn = activity.getTable().getTableName();
            // Send current built message from previous execution, if it is
            // exists (have a non-trivial table message)
            setAttribute(Activity.CTXT_MESSAGE_DATA, resMap.get(atn));
            // The returned message replaces the table's entry, and since the previous one was
            // passed in through CTXT_MESSAGE_DATA, activities sharing a table extend one message.
            message = activity.execute(this);
            resMap.put(atn, message);
            if (log.isDebugEnabled()) {
              String ps = activity.getClass().getName();
              // Keeps the simple class name: 'unix.any.oracle.activities.ListenerOraFilesV2' gives
              // 'ListenerOraFilesV2'; a name without a dot stays whole, as lastIndexOf returns -1.
              ps = ps.substring(ps.lastIndexOf(DOT) + 1, ps.length());
              log.debug(M_EXECUTE_V2 + ps + " processed [" + sid + "]: "
                  + (message == null ? null : message.getTable()) + " contains "
                  + (message == null ? null : new Integer(message.getDataVector()
                      .size() - 1)) + " records");
            }
          }
        } catch (Throwable t) {
          String ps = activity.getClass().getName();
          ps = ps.substring(ps.lastIndexOf(DOT) + 1, ps.length());
          // With SID DB1 this gives 'DB1 [ListenerOraFilesV2]', the label reported in the
          // incident.
          ps = sid + " [" + ps + "]";
          if (log.isDebugEnabled()) {
            log.debug(M_EXECUTE_V2 + ps + ": " + t.getMessage(), t);
          }
          // reported to the host as an incident
          setAttribute("CTXT_INCIDENT_DETAILS", new String[] { INCIDENT_ERROR, ps, t.getMessage() });
          // The details are set just around this call and removed right after, so they hold only
          // for this incident.
          AddIncidentTask.getInstance().process((Message) getAttribute(CTXT_INCIDENTS_MESSAGE), this);
          removeAttribute("CTXT_INCIDENT_DETAILS");
        } finally {
          // Clears the per-SID context whether the activities succeeded or failed.
          removeAttribute(CTXT_ORA_SID_ATTS);
          removeAttribute(CTXT_PARAMS_MAP);
        }
      }
    } catch (Throwable t) {
      log.error(MSG_EXECUTION_ERROR, t);
      debugLogCollectorFinished(log);
      // Results gathered for earlier SIDs are dropped; the caller gets a single error message.
      return (new Message[] { errorMessage(M_EXECUTE_V2 + t.toString()) });
    }

    Message incidents = (Message) getAttribute(CTXT_INCIDENTS_MESSAGE);
    removeAttribute(CTXT_INCIDENTS_MESSAGE);
    if (incidents != null) {
      // Stored under its own table name; an activity table with the same name would be replaced.
      resMap.put(incidents.getTable(), incidents);
    }
    int ctr = 0;
    // There is one message per distinct table name, the incidents included, in HashMap order.
    Message[] messages = new Message[resMap.keySet().size()];
    Iterator it = resMap.keySet().iterator();
    while (it.hasNext()) {
      messages[ctr++] = (Message) resMap.get(it.next());
    }
    debugLogResults(log, messages);
    debugLogCollectorFinished(log);
    return messages;
  }
}
