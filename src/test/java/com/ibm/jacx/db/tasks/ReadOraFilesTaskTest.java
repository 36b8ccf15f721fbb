/*
 * Tests ReadOraFilesTask.process on a temporary tree against a message that already holds a header
 * and one earlier row. The tree covers pattern matching with null parts, comment-line skipping,
 * and one row per keyword line with several keywords sharing a row. It also covers a search path
 * that reaches the same files twice and includes a missing directory, a dangling link and a file
 * that already has rows.
 */
package com.ibm.jacx.db.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.jac.Message;
import com.ibm.jacx.CollectorContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadOraFilesTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A minimal CollectorContext backed by a HashMap, covering only the three attribute calls.
	 */
	private static class Context extends HashMap implements CollectorContext {
		public Object getAttribute(String key) { return get(key); }
		public void removeAttribute(String key) { remove(key); }
		public void setAttribute(String key, Object value) { put(key, value); }
	}

	private String file(String path, String content) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes());
		// Returns the absolute path because the task stores absolute paths and rows are compared
		// by string.
		return f.getAbsolutePath();
	}

	@Test
	public void testRowsPerKeywordLineAndFile() throws Exception {
		String sqlnet = file("a/sqlnet.ora", "A_KEY = 1\n# B_KEY = 2\nnothing\nA_KEY = 3 B_KEY = 4\n");
		// listener.ora matches both patterns but gets no new row, since the message already has a
		// row for it.
		String listener = file("a/b/listener.ora", "nothing\n");
		// other.txt fails both patterns, and tnsnames.ora.bak ends in ".bak", not ".ora".
		file("a/b/other.txt", "A_KEY = 5\n");
		file("a/b/tnsnames.ora.bak", "A_KEY = 6\n");
		// a dangling link that matches a pattern
		Files.createSymbolicLink(new File(tmp.getRoot(), "a/b/z.ora").toPath(), new File("/nowhere/z.ora").toPath());

		Message msg = new Message("T");
		msg.getDataVector().add(new Object[] { "PATH", "A", "B" });
		// a file that has rows from an earlier run is not read again
		msg.getDataVector().add(new Object[] { listener, "earlier", "" });
		Context ctxt = new Context();
		ctxt.setAttribute("CTXT_ORA_FILE_COLUMN", "PATH");
		// A null prefix or suffix matches any name.
		ctxt.setAttribute("CTXT_ORA_FILE_PATTERNS", new String[][] { { null, ".ora" }, { "listener", null } });
		ctxt.setAttribute("CTXT_ORA_FILE_KEYWORDS", new String[][] { { "A_KEY", "A" }, { "B_KEY", "B" } });
		HashMap params = new HashMap();
		// the same files reached twice, and a directory that does not exist
		params.put("CTXT_ORA_SEARCH_PATH_PARAM", new Vector(Arrays.asList(new String[] {
				tmp.getRoot().getAbsolutePath(), new File(tmp.getRoot(), "a/b").getAbsolutePath(), "/nonexistent/dir" })));
		ctxt.setAttribute("CTXT_PARAMS_MAP", params);

		ReadOraFilesTask.getInstance().process(msg, ctxt);

		Vector rows = msg.getDataVector();
		// Four rows: the header, the earlier row and two rows for sqlnet.ora. Reaching a/b twice
		// adds nothing, and the dangling z.ora adds no row.
		assertEquals(4, rows.size());
		assertArrayEquals(new Object[] { listener, "earlier", "" }, (Object[]) rows.get(1));
		assertArrayEquals(new Object[] { sqlnet, "A_KEY = 1", "" }, (Object[]) rows.get(2));
		assertArrayEquals(new Object[] { sqlnet, "A_KEY = 3 B_KEY = 4", "A_KEY = 3 B_KEY = 4" }, (Object[]) rows.get(3));
	}
}
