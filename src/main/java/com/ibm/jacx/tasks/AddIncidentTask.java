/*
 * Records one incident row, creating the incidents message on first use. When handed null, it
 * builds a message named after the INCIDENTS table and puts that table under CTXT_COLLECTOR_TABLE
 * only while InitMessageTask writes the header row. It then removes the attribute and keeps the
 * new message in the context under SequenceCollector.CTXT_INCIDENTS_MESSAGE.
 */
package com.ibm.jacx.tasks;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.SequenceCollector;
import com.ibm.jacx.Task;

import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Adds the String[] in context attribute "CTXT_INCIDENT_DETAILS" (type, source, description) as a
 * row of the incidents message. Handed null, it first creates that message and stores it in the
 * context under SequenceCollector.CTXT_INCIDENTS_MESSAGE.
 */
public class AddIncidentTask implements Task {

	private static final Logger log = Logger.getLogger(AddIncidentTask.class);
	private static final String M_PROCESS = "AddIncidentTask.process() - ";
	private static final String EMPTY = "";
	private static final String CTXT_INCIDENT_DETAILS = "CTXT_INCIDENT_DETAILS";
	private static final String CTXT_COLLECTOR_TABLE = "CTXT_COLLECTOR_TABLE";

	/**
	 * Column order TYPE, SOURCE, DESCRIPTION has to match details[0], details[1] and details[2],
	 * because the details array is added as the row unchanged.
	 */
	private static final CollectorV2.CollectorTable TABLE = new CollectorV2.CollectorTable("INCIDENTS");
	static {
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("TYPE", Types.VARCHAR, 16, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("SOURCE", Types.VARCHAR, 256, EMPTY));
		TABLE.addColumn(new CollectorV2.CollectorTable.Column("DESCRIPTION", Types.VARCHAR, 1024, EMPTY));
	}

	private static final AddIncidentTask instance = new AddIncidentTask();

	private AddIncidentTask() {
	}

	public static AddIncidentTask getInstance() {
		return instance;
	}

	public void process(Message msg, CollectorContext context) {
		if (msg == null) {
			msg = new Message(TABLE.getTableName());
			// InitMessageTask reads its table from this attribute, so it must be set before the
			// call; removing it afterwards stops a later task that reads CTXT_COLLECTOR_TABLE from
			// picking up INCIDENTS.
			context.setAttribute(CTXT_COLLECTOR_TABLE, TABLE);
			InitMessageTask.getInstance().process(msg, context);
			context.removeAttribute(CTXT_COLLECTOR_TABLE);
			context.setAttribute(SequenceCollector.CTXT_INCIDENTS_MESSAGE, msg);
		}
		// The array itself becomes the row. The debug line reads three elements, so a shorter
		// array fails only when debug logging is on.
		String[] details = (String[]) context.getAttribute(CTXT_INCIDENT_DETAILS);
		msg.getDataVector().add(details);
		if (log.isDebugEnabled())
			log.debug(M_PROCESS + details[0] + " " + details[1] + ": " + details[2]);
	}
}
