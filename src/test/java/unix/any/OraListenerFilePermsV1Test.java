/*
 * Tests OraListenerFilePermsV1 through executeV2, its collector description, and its error
 * results. Listener files under SEARCH_PATH must come back as rows holding the keyword content,
 * the three permission triplets and the owner and group names. The metadata test checks the table
 * shape, parameters, release number, OS list and resource bundle text. The error test checks that
 * a missing oratab, or one with no valid entry, yields a single error row naming the cause.
 */
package unix.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jacx.Oratab;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OraListenerFilePermsV1Test {

	@Rule
	public Oratab oratab = new Oratab();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * setPosixFilePermissions is not affected by the umask, so the expected modes are exact.
	 */
	private Path listenerOra(String dir, String content, String perms) throws Exception {
		Path p = tmp.newFolder(dir).toPath().resolve("listener.ora");
		Files.write(p, content.getBytes());
		Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(perms));
		return p;
	}

	/**
	 * Builds the expected row in header order: FILE, CONTENT, an empty COMMENT, three permission
	 * triplets, then owner and group. The names are read from the file system because they depend
	 * on the user running the test.
	 */
	private Object[] row(Path p, String content, String owner, String group, String other) throws Exception {
		PosixFileAttributes a = Files.readAttributes(p, PosixFileAttributes.class);
		return new Object[] { p.toString(), content, "", owner, group, other, a.owner().getName(), a.group().getName() };
	}

	@Test
	public void testExecuteV2ReportsListenerFiles() throws Exception {
		oratab.write(Oratab.STUB_ENTRY);
		// For a, only the PASSWORDS_LISTENER line reaches CONTENT; the "#" line and the LISTENER
		// line give no row. b has no such line, so its single row has empty content.
		Path a = listenerOra("a", "LISTENER = (x)\n# PASSWORDS_OLD = (old)\nPASSWORDS_LISTENER = (pw)\n", "rw-r--r--");
		Path b = listenerOra("b", "LISTENER = (x)\n", "rw-r-----");
		OraListenerFilePermsV1 collector = new OraListenerFilePermsV1();
		collector.addParameterValue("SEARCH_PATH", tmp.getRoot().getAbsolutePath());

		Message[] result = collector.executeV2();

		assertEquals(1, result.length);
		assertEquals("UNX_ORA_LISTENER_V2", result[0].getTable());
		Vector rows = result[0].getDataVector();
		// Three rows: the header, then one row for a and one for b, in that order.
		assertEquals(3, rows.size());
		assertArrayEquals(new Object[] { "FILE", "CONTENT", "COMMENT", "MOD_OWNER", "MOD_GROUP", "MOD_OTHER", "OWNER", "GROUP" },
				(Object[]) rows.get(0));
		assertArrayEquals(row(a, "PASSWORDS_LISTENER = (pw)", "rw-", "r--", "r--"), (Object[]) rows.get(1));
		assertArrayEquals(row(b, "", "rw-", "r--", "---"), (Object[]) rows.get(2));
	}

	@Test
	public void testDescriptionToHost() {
		OraListenerFilePermsV1 collector = new OraListenerFilePermsV1();
		// Metadata: one table of 8 columns, the single parameter SEARCH_PATH, release 8, and the
		// three OS names in order.
		CollectorV2.CollectorTable[] tables = collector.getTables();
		assertEquals(1, tables.length);
		assertEquals("UNX_ORA_LISTENER_V2", tables[0].getTableName());
		assertEquals(8, tables[0].getColumns().length);
		assertEquals(Arrays.asList(new String[] { "SEARCH_PATH" }), collector.getParameters());
		assertTrue(collector.getDescription().indexOf("'listener.ora'") > -1);
		assertEquals(8, collector.getReleaseNumber());
		assertArrayEquals(new String[] { "AIX", "SUNOS", "LINUX" }, collector.getCompatibleOS());
		ResourceBundle bundle = ResourceBundle.getBundle(OraListenerFilePermsV1Messages.CLASS_NAME);
		assertTrue(bundle.getString(OraListenerFilePermsV1Messages.description).indexOf("Oracle Listener file permissions") > -1);
	}

	/**
	 * An error result is one message holding a header and a single row whose first column is the
	 * text.
	 */
	private String errorText(Message[] result) {
		assertEquals(1, result.length);
		assertEquals(2, result[0].getDataVector().size());
		return (String) ((Object[]) result[0].getDataVector().get(1))[0];
	}

	@Test
	public void testErrorMessageNamesTheCause() throws Exception {
		// With oratab removed, the error quotes its path; an oratab with only the "*" line gives
		// the "no valid entry" text.
		oratab.write(null);
		assertTrue(errorText(new OraListenerFilePermsV1().executeV2()).indexOf("'/etc/oratab'") > -1);

		oratab.write("*:/nowhere:N\n");
		assertTrue(errorText(new OraListenerFilePermsV1().executeV2()).indexOf("oratab file contains no valid entry") > -1);
	}
}
