/*
 * Checks that UnixUtility.list on a symbolic link with a relative target reports the target's
 * permission triplets and byte size, not the link's own.
 */
package com.ibm.jacx.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnixUtilityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testListFollowsParentDirectoryLink() throws Exception {
		Path target = tmp.newFolder("c").toPath().resolve("listener.ora");
		Files.write(target, "LISTENER = (x)\n".getBytes());
		Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rw-r-----"));
		Path link = tmp.newFolder("a").toPath().resolve("listener.ora");
		// "../c/listener.ora" resolves from directory a. The expected size 15 is the length of
		// "LISTENER = (x)\n", and the modes follow rw-r-----.
		Files.createSymbolicLink(link, Paths.get("../c/listener.ora"));

		String[] attrs = { UnixUtility.MOD_OWNER, UnixUtility.MOD_GROUP, UnixUtility.MOD_OTHER, UnixUtility.BYTES };
		assertArrayEquals(new String[] { "rw-", "r--", "---", "15" },
				UnixUtility.getInstance().list(link.toString(), attrs, true));
	}
}
