/*
 * Tests the helper methods an OraListenerFilePermsV1 inherits as an AbstractCollector: the exec
 * forms and secureExec, find and findAll over files built in a JUnit TemporaryFolder, and readFile
 * with and without comment skipping.
 */
package com.ibm.jacx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unix.any.OraListenerFilePermsV1;

public class AbstractCollectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only reached through its AbstractCollector type, so these tests exercise the inherited
	 * helpers.
	 */
	private final AbstractCollector collector = new OraListenerFilePermsV1();

	/**
	 * Drains a result iterator into a list so the output lines can be compared with assertEquals.
	 */
	private static List lines(Iterator it) {
		List list = new ArrayList();
		while (it.hasNext())
			list.add(it.next());
		return list;
	}

	/**
	 * Creates parent directories first so nested paths such as "sub/tmp3.tmp" can be written
	 * directly.
	 */
	private File file(String path, String content) throws IOException {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	@Test
	public void testExecForms() throws Exception {
		// The first echo prints an empty line unless GREETING is set. The expected results assume
		// it is absent from the inherited environment, and the environment-array form sets it to
		// hello.
		String[] sh = { "sh", "-c", "echo \"$GREETING\"; echo two" };
		assertEquals(Arrays.asList(new String[] { "one two" }), lines(collector.exec("echo one two")));
		assertEquals(Arrays.asList(new String[] { "", "two" }), lines(collector.exec(sh)));
		assertEquals(Arrays.asList(new String[] { "", "two" }), lines(collector.exec(sh, "UTF-8")));
		assertEquals(Arrays.asList(new String[] { "hello", "two" }),
				lines(collector.exec(sh, new String[] { "GREETING=hello" }, null)));
		// the password reaches the child's standard input
		assertEquals(Arrays.asList(new String[] { "secret" }), lines(collector.secureExec("cat", "secret")));
	}

	@Test
	public void testFindAndFindAll() throws Exception {
		// Only tmp1.tmp matches: tmp2.txt fails the ".tmp" suffix, x.tmp fails the "tmp" prefix,
		// and find does not return sub/tmp3.tmp from below the directory.
		File match = file("tmp1.tmp", "");
		file("tmp2.txt", "");
		file("x.tmp", "");
		file("sub/tmp3.tmp", "");
		assertEquals(Arrays.asList(new File[] { match }), collector.find(tmp.getRoot().getPath(), "tmp", ".tmp"));
		// a missing directory holds no files
		assertEquals(0, collector.find(new File(tmp.getRoot(), "missing").getPath(), "tmp", ".tmp").size());

		// through find: below the directory, prefix and suffix both apply
		File deep = file("sub/deeper/listener.ora", "");
		file("sub/listener.bak", "");
		assertEquals(Arrays.asList(new File[] { deep }), collector.findAll(tmp.getRoot().getPath(), "listener", ".ora"));

		// find does not follow a linked directory; the fallback walk does
		File home = tmp.newFolder("home");
		// home/bin is a link to sub/deeper. The expected path runs through the link, not the
		// target.
		Files.createSymbolicLink(new File(home, "bin").toPath(), new File(tmp.getRoot(), "sub/deeper").toPath());
		assertEquals(Arrays.asList(new File[] { new File(home, "bin/listener.ora") }),
				collector.findAll(home.getPath(), "listener", ".ora"));
	}

	@Test
	public void testReadFile() throws Exception {
		// With true, the two lines starting with "#" are dropped and two of the four lines remain;
		// with false, all four come back.
		String path = file("oratab", "# comment\nORCL:/u01:N\n#*:/x:N\nDEV:/u02:Y\n").getPath();
		assertEquals(Arrays.asList(new String[] { "ORCL:/u01:N", "DEV:/u02:Y" }), lines(collector.readFile(path, true)));
		assertEquals(4, lines(collector.readFile(path, false)).size());
		try {
			collector.readFile(path + ".missing", true);
			fail("no IOException");
		} catch (IOException e) {
			// The IOException message has to name the missing path.
			assertTrue(e.getMessage().indexOf(path + ".missing") > -1);
		}
	}
}
