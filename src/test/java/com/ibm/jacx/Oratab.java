package com.ibm.jacx;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/**
 * Test rule: lets a test write /etc/oratab and puts back what was there afterwards.
 */
public class Oratab extends ExternalResource {

	/**
	 * The real file is written, so tests using this rule need write access to /etc.
	 */
	private static final File ORATAB = new File("/etc/oratab");

	/** oratab line of SID ORCL on the stubs/oracle stand-in */
	public static final String STUB_ENTRY = "ORCL:" + new File("stubs/oracle").getAbsolutePath() + ":N\n";

	private byte[] saved;

	protected void before() throws IOException {
		saved = ORATAB.exists() ? Files.readAllBytes(ORATAB.toPath()) : null;
	}

	protected void after() {
		try {
			if (saved == null)
				Files.deleteIfExists(ORATAB.toPath());
			else
				Files.write(ORATAB.toPath(), saved);
		} catch (IOException e) {
			// after() declares no checked exception, so a failed restore is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** writes content as /etc/oratab; null removes it */
	public void write(String content) throws IOException {
		if (content == null)
			Files.deleteIfExists(ORATAB.toPath());
		else
			Files.write(ORATAB.toPath(), content.getBytes());
	}
}
