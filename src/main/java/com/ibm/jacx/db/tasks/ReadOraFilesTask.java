package com.ibm.jacx.db.tasks;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;
import com.ibm.jacx.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Finds the Oracle files below the search path directories and adds a row for each line that
 * holds a keyword; a file with no such line gets one row with only its path.<br>
 * Context attributes: "CTXT_ORA_FILE_COLUMN" (the file column), "CTXT_ORA_FILE_PATTERNS"
 * ({prefix, suffix} pairs, null matches anything), "CTXT_ORA_FILE_KEYWORDS" ({keyword, column}
 * pairs) and "CTXT_PARAMS_MAP", whose "CTXT_ORA_SEARCH_PATH_PARAM" entry is a Vector of
 * directories.
 */
public class ReadOraFilesTask implements Task {

	private static final Logger log = Logger.getLogger(ReadOraFilesTask.class);
	private static final String M_PROCESS = "ReadOraFilesTask.process() - ";
	private static final String EMPTY = "";
	private static final String HASH = "#";
	private static final String CTXT_ORA_FILE_COLUMN = "CTXT_ORA_FILE_COLUMN";
	private static final String CTXT_ORA_FILE_PATTERNS = "CTXT_ORA_FILE_PATTERNS";
	private static final String CTXT_ORA_FILE_KEYWORDS = "CTXT_ORA_FILE_KEYWORDS";
	private static final String CTXT_PARAMS_MAP = "CTXT_PARAMS_MAP";
	private static final String CTXT_ORA_SEARCH_PATH_PARAM = "CTXT_ORA_SEARCH_PATH_PARAM";

	private static final ReadOraFilesTask instance = new ReadOraFilesTask();

	private ReadOraFilesTask() {
	}

	public static ReadOraFilesTask getInstance() {
		return instance;
	}

	/**
	 * The first row must be the header naming the file column and every keyword column; a name
	 * missing from it gives index -1 and the row write throws.
	 */
	public void process(Message msg, CollectorContext context) throws IOException {
		String[][] patterns = (String[][]) context.getAttribute(CTXT_ORA_FILE_PATTERNS);
		String[][] keywords = (String[][]) context.getAttribute(CTXT_ORA_FILE_KEYWORDS);
		Vector searchPath = (Vector) ((Map) context.getAttribute(CTXT_PARAMS_MAP)).get(CTXT_ORA_SEARCH_PATH_PARAM);
		List header = Arrays.asList((Object[]) msg.getDataVector().get(0));
		int fileColumn = header.indexOf(context.getAttribute(CTXT_ORA_FILE_COLUMN));

		// a file below two search path directories is reported once
		Set files = new LinkedHashSet();
		for (Iterator it = searchPath.iterator(); it.hasNext(); )
			collect(new File((String) it.next()), patterns, files);
		// a file that already has rows in the message is not read again
		for (int r = 1; r < msg.getDataVector().size(); r++)
			files.remove(((Object[]) msg.getDataVector().get(r))[fileColumn]);

		// Removal compared plain strings, so earlier rows must hold the absolute path form that
		// collect adds.
		for (Iterator it = files.iterator(); it.hasNext(); ) {
			String path = (String) it.next();
			if (log.isDebugEnabled())
				log.debug(M_PROCESS + "reading '" + path + "'");
			boolean found = false;
			// An unreadable file throws IOException out of process; rows of files already read
			// stay in the message.
			BufferedReader br = new BufferedReader(new FileReader(path));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					// Only a '#' in the first column marks a comment.
					if (line.startsWith(HASH))
						continue;
					Object[] row = null;
					for (int k = 0; k < keywords.length; k++) {
						// Substring match. A line with several keywords gives one row with the
						// whole line in each matching column.
						if (line.indexOf(keywords[k][0]) > -1) {
							if (row == null)
								row = newRow(header.size(), fileColumn, path);
							row[header.indexOf(keywords[k][1])] = line;
						}
					}
					if (row != null) {
						msg.getDataVector().add(row);
						found = true;
					}
				}
			} finally {
				br.close();
			}
			if (!found)
				msg.getDataVector().add(newRow(header.size(), fileColumn, path));
		}
	}

	private Object[] newRow(int size, int fileColumn, String path) {
		Object[] row = new Object[size];
		Arrays.fill(row, EMPTY);
		row[fileColumn] = path;
		return row;
	}

	/**
	 * Adds the files below dir that match a pattern, in name order; a missing directory adds
	 * nothing, nor does an entry that is not a file, such as a dangling link.
	 */
	private void collect(File dir, String[][] patterns, Set files) {
		File[] entries = dir.listFiles();
		if (entries == null)
			return;
		// listFiles has no set order; sorting keeps row order the same between runs.
		Arrays.sort(entries);
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].isDirectory()) {
				collect(entries[i], patterns, files);
				continue;
			}
			if (!entries[i].isFile())
				continue;
			String name = entries[i].getName();
			for (int p = 0; p < patterns.length; p++) {
				if ((patterns[p][0] == null || name.startsWith(patterns[p][0]))
						&& (patterns[p][1] == null || name.endsWith(patterns[p][1]))) {
					// Absolute, not canonical: one file reached from two roots is added once, but
					// reached through a link path it counts again.
					files.add(entries[i].getAbsolutePath());
					break;
				}
			}
		}
	}
}
