/*
 * Feeds a password to a child process and collects its output on a separate thread. run() writes
 * the password and a line break to standard input, then adds each standard-output line to the
 * caller's list. secureExec in AbstractCollector joins it with a timeout and rethrows any
 * IOException stored here.
 */
package com.ibm.jacx;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

class SecureExecProcessReader extends Thread {
	
	// Thread attributes
	Process process;
	String password;
	ArrayList input;
	String enc;
	String line;
	BufferedReader reader;
	IOException ioException;
	
	private final AbstractCollector owner;
	
	SecureExecProcessReader(final AbstractCollector owner, Process proc, ArrayList input, String enc, String newPassword) {
		this.owner		= owner;
		this.line		= null;
		this.reader		= null;
		this.ioException= null;
			
		this.password	= newPassword;
		this.process	= proc;
		this.input		= input;
		this.enc		= enc;
	}
	
	IOException getIOException() {
		return ioException;
	}
	
	public void run() {
		
		try {
			reader = new BufferedReader(new InputStreamReader(process.getInputStream(), enc));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), enc));
			
			writer.write(password);
			writer.newLine();
			writer.flush();
			// Closing standard input marks its end, so a command that reads until end of stream
			// stops waiting and goes on to write its output.
			writer.close();
			
			while ((this.line = reader.readLine()) != null)
				input.add(this.line);
		} catch (IOException ioe) {
			if (AbstractCollector.log.isDebugEnabled())
				AbstractCollector.log.debug("run() - Error ocured while executing the command ");
			ioe.printStackTrace();
			this.ioException = ioe;
		}
	}
}
