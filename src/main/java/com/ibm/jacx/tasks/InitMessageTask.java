/*
 * Turns a table definition into the header row that other tasks search with indexOf to find their
 * column positions, so it must run while the message is still empty.
 */
package com.ibm.jacx.tasks;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.Task;

import org.apache.log4j.Logger;

/**
 * Adds the column names of the table in context attribute "CTXT_COLLECTOR_TABLE" as the
 * message's first row.
 */
public class InitMessageTask implements Task {

	private static final Logger log = Logger.getLogger(InitMessageTask.class);
	private static final String M_PROCESS = "InitMessageTask.process() - ";
	private static final String CTXT_COLLECTOR_TABLE = "CTXT_COLLECTOR_TABLE";

	private static final InitMessageTask instance = new InitMessageTask();

	private InitMessageTask() {
	}

	public static InitMessageTask getInstance() {
		return instance;
	}

	public void process(Message msg, CollectorContext context) {
		// The table must already be in the context; a missing attribute gives null here and a
		// NullPointerException on the next line.
		CollectorV2.CollectorTable table = (CollectorV2.CollectorTable) context.getAttribute(CTXT_COLLECTOR_TABLE);
		CollectorV2.CollectorTable.Column[] columns = table.getColumns();
		Object[] header = new Object[columns.length];
		for (int i = 0; i < columns.length; i++)
			header[i] = columns[i].getName();
		// The header is appended, not inserted, so it becomes row 0 only if the message had no
		// rows before.
		msg.getDataVector().add(header);
		if (log.isDebugEnabled())
			log.debug(M_PROCESS + table.getTableName() + ": " + header.length + " columns");
	}
}
