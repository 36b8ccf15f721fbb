/*
 * Reads a process's standard output on its own thread into the caller's list, one entry per line;
 * a read failure is kept for getIOException, to be checked after join.
 */
package com.ibm.jacx.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Auxiliary Thread class for Unix utility.
 * 
 */
class ProcessReader extends Thread {

	Process shell = null;
	ArrayList results = null;
	
	String line = null;	
	BufferedReader reader = null;
  IOException ioException = null;
	private final UnixUtility owner;

	ProcessReader(UnixUtility owner, Process shell, ArrayList results) {
		this.owner = owner;
		this.shell = shell;
		this.results = results;
	}
  IOException getIOException() {
  	return ioException;
  }
	public void run() {

		try {
			reader = new BufferedReader(new InputStreamReader(shell.getInputStream()));
			while ((line = reader.readLine()) != null) {
				results.add(line);
			}

		} catch (IOException e) {
			// run cannot throw checked exceptions, so the failure is stored instead.
			this.ioException = e;  
		}
	}
}
