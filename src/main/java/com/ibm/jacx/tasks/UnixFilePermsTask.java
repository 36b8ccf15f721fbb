/*
 * Fills per-file attribute columns of rows that are already in the message, calling
 * UnixUtility.list on each row's file. Row 0 is the header, and every column position comes from a
 * header name. Results are cached by path, so a file named on several rows is listed only once.
 */
package com.ibm.jacx.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.Task;
import com.ibm.jacx.util.UnixUtility;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * For every data row, lists the file named in the column given by "CTXT_COLUMN_FILE_NAMES" and
 * writes each attribute from "CTXT_LIST_ATTRIBUTES" into the column of the same name.
 */
public class UnixFilePermsTask implements Task {

	private static final Logger log = Logger.getLogger(UnixFilePermsTask.class);
	private static final String M_PROCESS = "UnixFilePermsTask.process() - ";
	private static final String CTXT_COLUMN_FILE_NAMES = "CTXT_COLUMN_FILE_NAMES";
	private static final String CTXT_LIST_ATTRIBUTES = "CTXT_LIST_ATTRIBUTES";

	private static final UnixFilePermsTask instance = new UnixFilePermsTask();

	private UnixFilePermsTask() {
	}

	public static UnixFilePermsTask getInstance() {
		return instance;
	}

	public void process(Message msg, CollectorContext context) throws IOException {
		String[] attributes = (String[]) context.getAttribute(CTXT_LIST_ATTRIBUTES);
		Vector rows = msg.getDataVector();
		List header = Arrays.asList((Object[]) rows.get(0));
		// If the named column is not in the header, indexOf gives -1 and the first data row fails
		// on row[-1].
		int fileColumn = header.indexOf(context.getAttribute(CTXT_COLUMN_FILE_NAMES));
		// a file with several rows is listed once
		HashMap listed = new HashMap();

		// Starts at 1 to skip the header; a message with only a header is left unchanged.
		for (int r = 1; r < rows.size(); r++) {
			Object[] row = (Object[]) rows.get(r);
			String path = (String) row[fileColumn];
			String[] values = (String[]) listed.get(path);
			if (values == null) {
				// The result is read by position, with values[i] taken for attributes[i].
				values = UnixUtility.getInstance().list(path, attributes, true);
				listed.put(path, values);
			}
			for (int i = 0; i < attributes.length; i++)
				row[header.indexOf(attributes[i])] = values[i];
			if (log.isDebugEnabled())
				log.debug(M_PROCESS + path + ": " + Arrays.asList(values));
		}
	}
}
