/*
 * Tests collector behaviour through OraListenerFilePermsV1. One test checks how internalExecute
 * turns a failing activity into an incident row and then returns only the listener table once
 * parameters are given. Another checks the helpers that parse a release line and map SIDs to
 * global names from tnsnames.ora and listener.ora. The Oratab rule writes /etc/oratab for each
 * test and restores it afterwards.
 */
package com.ibm.jacx.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;
import com.ibm.jacx.Oratab;
import com.ibm.jacx.SequenceCollector;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unix.any.OraListenerFilePermsV1;

public class OracleCollectorTest {

	/**
	 * Writes to /etc/oratab, so these tests need write access to /etc.
	 */
	@Rule
	public Oratab oratab = new Oratab();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String file(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), content.getBytes());
		return f.getPath();
	}

	@Test
	public void testInternalExecuteWithIncidents() throws Exception {
		// Registers SID ORCL with a home at stubs/oracle, resolved against the working directory.
		oratab.write(Oratab.STUB_ENTRY);

		// no params map: the activity fails and becomes an incident
		Message[] out = new OraListenerFilePermsV1().internalExecute();
		// Two rows means the header plus one incident. The source column reads "SID [activity]",
		// and the description holds the exception text, which mentions Map.get.
		assertEquals(2, out[0].getDataVector().size());
		Object[] incident = (Object[]) out[0].getDataVector().get(1);
		assertEquals("ERROR", incident[0]);
		assertEquals("ORCL [ListenerOraFilesV2]", incident[1]);
		assertTrue(String.valueOf(incident[2]).indexOf("Map.get") > -1);

		file("listener.ora", "PASSWORDS_LISTENER = (pw)\n");
		OraListenerFilePermsV1 collector = new OraListenerFilePermsV1();
		HashMap params = new HashMap();
		// The parameter map is keyed "SEARCH_PATH" and holds a Vector of directories. Column 1 of
		// the result is CONTENT, so row 1 carries the keyword line from listener.ora.
		params.put("SEARCH_PATH", new Vector(Arrays.asList(new String[] { tmp.getRoot().getPath() })));
		collector.setAttribute(SequenceCollector.CTXT_PARAMS_MAP, params);
		out = collector.internalExecute();
		// With no failure only the listener table comes back, with no incidents message beside it.
		assertEquals(1, out.length);
		assertEquals("UNX_ORA_LISTENER_V2", out[0].getTable());
		assertEquals("PASSWORDS_LISTENER = (pw)", ((Object[]) out[0].getDataVector().get(1))[1]);
	}

	@Test
	public void testOracleParsingRules() throws Exception {
		oratab.write(Oratab.STUB_ENTRY);
		OraListenerFilePermsV1 collector = new OraListenerFilePermsV1();
		// init() runs with oratab already written, before any parsing helper is called.
		collector.init();

		// The release is the version right after "Release" on the SQL*Plus line, not a later
		// number on that line or the next one; the second list yields an empty string.
		assertEquals("9.2.0.4.0", collector.getOraInstanceRelease(Arrays.asList(new String[] {
				"", "SQL*Plus: Release 9.2.0.4.0 - Production 10.2.0.1.0", "10.2.0.1.0" }).iterator()));
		assertEquals("", collector.getOraInstanceRelease(Arrays.asList(new String[] {
				"Release 9.2.0 - Production", "ORA-12345" }).iterator()));

		String host = InetAddress.getLocalHost().getHostName();
		// Of three entries only ORCL is kept, keyed by SID with its GLOBAL_NAME: ORCL_REMOTE names
		// another host, and OTHER names a SID not in oratab.
		HashMap tns = collector.getTNSGlobalNames(file("tnsnames.ora",
				"ORCL_REMOTE =\n(DESCRIPTION = (ADDRESS = (HOST = remote.invalid)(PORT = 1521))\n(CONNECT_DATA = (SID = ORCL)(GLOBAL_NAME = remote.world)))\n\n"
				+ "ORCL =\n(DESCRIPTION = (ADDRESS = (HOST = " + host + ")(PORT = 1521))\n(CONNECT_DATA = (SID = ORCL)(GLOBAL_NAME = orcl.world)))\n\n"
				+ "OTHER =\n(DESCRIPTION = (ADDRESS = (HOST = " + host + ")(PORT = 1521))\n(CONNECT_DATA = (SID = OTHER)(GLOBAL_NAME = other.world)))\n"));
		assertEquals(1, tns.size());
		assertEquals("orcl.world", tns.get("ORCL"));

		// Maps SID_NAME to GLOBAL_DBNAME; OTHER is left out just as in the tnsnames case.
		HashMap listener = collector.getListenerGlobalNames(file("listener.ora",
				"SID_LIST_LISTENER =\n(SID_LIST =\n(SID_DESC =\n(GLOBAL_DBNAME = orcl.world)\n(SID_NAME = ORCL)\n)\n"
				+ "(SID_DESC =\n(GLOBAL_DBNAME = other.world)\n(SID_NAME = OTHER)\n)\n)\n"));
		assertEquals(1, listener.size());
		assertEquals("orcl.world", listener.get("ORCL"));

		// a SID_DESC without SID_NAME, before another one or last, names no instance
		listener = collector.getListenerGlobalNames(file("listener2.ora",
				"SID_LIST_LISTENER =\n(SID_LIST =\n(SID_DESC =\n(GLOBAL_DBNAME = none.world)\n)\n"
				+ "(SID_DESC =\n(GLOBAL_DBNAME = orcl.world)\n(SID_NAME = ORCL)\n)\n(SID_DESC =\n(PROGRAM = extproc)\n)\n)\n"));
		// One entry shows that none.world, from a SID_DESC without SID_NAME, is not carried over
		// to the SID_NAME of the next SID_DESC.
		assertEquals(1, listener.size());
		assertEquals("orcl.world", listener.get("ORCL"));
	}
}
