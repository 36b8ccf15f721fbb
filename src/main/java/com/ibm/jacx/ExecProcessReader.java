/*
 * Drains a child process's standard output on a separate thread into the caller's list, one entry
 * per line, decoded with the given charset; the single-string exec in AbstractCollector joins it
 * with a timeout and rethrows any IOException stored here.
 */
package com.ibm.jacx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

class ExecProcessReader extends Thread {
	
	// Thread attributes
	Process process;
	ArrayList input;
	String enc;
	String line;
	BufferedReader reader;
	IOException ioException;
	
	private final AbstractCollector owner;
	
	ExecProcessReader(final AbstractCollector owner, Process process, ArrayList input, String enc) {
		this.owner = owner;
		line = null;
		reader = null;
		ioException = null;
			
		this.process = process;
		this.input = input;
		this.enc = enc;
	}
	
	IOException getIOException() {
		return ioException;
	}
	
	public void run() {
		try {
			reader = new BufferedReader(new InputStreamReader(process.getInputStream(), enc));
			
			while ((this.line = reader.readLine()) != null)
				input.add(this.line);
		} catch (IOException ioe) {
			// Logs through the collector's shared static logger, then stores the exception so
			// exec() can rethrow it after join.
			if (AbstractCollector.log.isDebugEnabled())
				AbstractCollector.log.debug("run() - Error ocured while executing the command ");
			ioe.printStackTrace();
			this.ioException = ioe;
		}
	}
}
