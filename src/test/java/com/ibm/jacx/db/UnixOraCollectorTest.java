/*
 * Tests how UnixOraCollector.executeQuery launches a query, judged only from its debug log. That
 * log shows the generated shell script, the query's output and the commands run. The test varies
 * the instance array by cloning it. It changes [4], the global name used as ORACLE_SID, and [6],
 * the release, which for 8.0.4 switches to sqlplus /NOLOG. It changes [5], an environment command
 * run first, and [0], the SID that selects the su branch when a matching /usr/sap directory
 * exists.
 */
package com.ibm.jacx.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jacx.Oratab;

import java.io.File;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unix.any.OraListenerFilePermsV1;

public class UnixOraCollectorTest {

	/**
	 * A fixed path under /tmp; the test checks that executeQuery leaves any file there untouched.
	 */
	private static final File OLD_SCRIPT = new File("/tmp/oralistenerfilepermsv1.sh");

	@Rule
	public Oratab oratab = new Oratab();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Path file(Path path, String content) throws Exception {
		Files.createDirectories(path.getParent());
		return Files.write(path, content.getBytes());
	}

	/** runs executeQuery and returns what its debug log shows, the script's output included */
	private String executeQuery(UnixOraCollector collector, String sql, String[] instance) throws Exception {
		// The debug log is the test's only view into the run. It adds a WriterAppender, turns off
		// additivity so lines stay out of parent appenders, and forces DEBUG. The finally block
		// undoes all three so later tests see the logger as before.
		Logger log = Logger.getLogger(UnixOraCollector.class);
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		Level level = log.getLevel();
		log.addAppender(appender);
		log.setAdditivity(false);
		log.setLevel(Level.DEBUG);
		try {
			collector.executeQuery(sql, instance);
		} finally {
			log.removeAppender(appender);
			log.setAdditivity(true);
			log.setLevel(level);
		}
		return out.toString();
	}

	@Test
	public void testExecuteQueryLaunchPaths() throws Exception {
		// an ORACLE_HOME whose tnsnames.ora gives ORCL a global name on this machine
		Path home = tmp.newFolder("home").toPath();
		// Builds a home with bin/oracle, a sqlplus copied from stubs/oracle, and a tnsnames.ora
		// whose host is this machine.
		file(home.resolve("bin/oracle"), "");
		Files.copy(new File("stubs/oracle/bin/sqlplus").toPath(), home.resolve("bin/sqlplus"));
		file(home.resolve("network/admin/tnsnames.ora"), "ORCL.WORLD =\n(DESCRIPTION =\n(ADDRESS = (PROTOCOL = TCP)(HOST = "
				+ InetAddress.getLocalHost().getHostName() + ")(PORT = 1521))\n(CONNECT_DATA =\n(SID = ORCL)\n(GLOBAL_NAME = orcl.world)\n)\n)\n");
		// Oratab points ORCL at this home, which is where getSidAttributes reads its tnsnames.ora.
		oratab.write("ORCL:" + home + ":N\n");
		String sql = file(tmp.getRoot().toPath().resolve("query.sql"), "select 'QUERY_RAN' from dual;\nexit;\n").toString();

		OraListenerFilePermsV1 collector = new OraListenerFilePermsV1();
		collector.init();
		String[] instance = collector.getSidAttributes("ORCL");
		// The global name is found because the tnsnames.ora host matches the local host name.
		assertEquals("orcl.world", instance[4]);

		// generated script, ORACLE_SID the global name; a file at the old fixed script name is
		// neither written nor run
		byte[] saved = OLD_SCRIPT.exists() ? Files.readAllBytes(OLD_SCRIPT.toPath()) : null;
		// Plants "echo OLD" at the fixed path, checks it is unchanged after the run, then restores
		// or deletes whatever was there before.
		Files.write(OLD_SCRIPT.toPath(), "echo OLD\n".getBytes());
		String output;
		try {
			output = executeQuery(collector, sql, instance);
			assertEquals("echo OLD\n", new String(Files.readAllBytes(OLD_SCRIPT.toPath())));
		} finally {
			if (saved == null)
				OLD_SCRIPT.delete();
			else
				Files.write(OLD_SCRIPT.toPath(), saved);
		}
		assertTrue(output.indexOf("select 'QUERY_RAN' from dual;") > -1);
		// The script sets ORACLE_SID to the global name, not the SID, before ORACLE_HOME.
		assertTrue(output.indexOf("\n#!/bin/sh\nORACLE_SID=orcl.world; export ORACLE_SID\nORACLE_HOME=" + home + "; export ORACLE_HOME\n") > -1);
		// Without an 8.0.4 release, sqlplus connects "/ as sysdba" and the script ends with exit
		// 0.
		assertTrue(output.indexOf("\nsqlplus \"/ as sysdba\" @" + sql + "\nexit 0\n") > -1);
		// the script is a new file for the run and is removed after it
		Matcher script = Pattern.compile("chmod 0755 (\\S+)'").matcher(output);
		assertTrue(script.find());
		assertFalse(new File(script.group(1)).exists());

		// 8.0.4 without a global name
		String[] r804 = (String[]) instance.clone();
		r804[4] = null;
		r804[6] = "8.0.4.0.0";
		output = executeQuery(collector, sql, r804);
		assertTrue(output.indexOf("QUERY_RAN") > -1);
		assertTrue(output.indexOf("\n#!/bin/sh\nORACLE_SID=ORCL; export ORACLE_SID\n") > -1);
		assertTrue(output.indexOf("\nsqlplus /NOLOG @" + sql + "\nexit 0\n") > -1);

		// an environment script
		String[] env = (String[]) instance.clone();
		env[5] = ". " + file(tmp.getRoot().toPath().resolve("ora_env"), "echo ENV_LOADED\n") + ";";
		output = executeQuery(collector, sql, env);
		assertTrue(output.indexOf("ENV_LOADED\nselect 'QUERY_RAN' from dual;") > -1);

		// a /usr/sap/<SID> directory: sqlplus as found on the owner's login PATH
		String[] sap = (String[]) instance.clone();
		// Creating /usr/sap/JACXTEST selects the su branch for SID JACXTEST. sqlplus must then be
		// on the owner's login PATH, so a link in /usr/local/bin is added if none exists. Cleanup
		// removes only what this test created.
		sap[0] = "JACXTEST";
		File sapDir = new File("/usr/sap/JACXTEST");
		File sqlplus = new File("/usr/local/bin/sqlplus");
		boolean usrSap = new File("/usr/sap").exists(), linked = !sqlplus.exists();
		sapDir.mkdirs();
		if (linked)
			Files.createSymbolicLink(sqlplus.toPath(), home.resolve("bin/sqlplus"));
		try {
			output = executeQuery(collector, sql, sap);
		} finally {
			sapDir.delete();
			if (!usrSap)
				sapDir.getParentFile().delete();
			if (linked)
				sqlplus.delete();
		}
		// The su form passes sqlplus "/ as sysdba" @sql as a quoted -c command, running as the
		// user in instance[3].
		assertTrue(output.indexOf("execute 'su - " + instance[3] + " -c 'sqlplus \"/ as sysdba\" @" + sql + "''") > -1);
		assertTrue(output.indexOf("QUERY_RAN") > -1);
	}
}
