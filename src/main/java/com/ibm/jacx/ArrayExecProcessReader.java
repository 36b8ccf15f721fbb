/*
 * Reads a child process's standard output on its own thread, decoding it with the given charset
 * and adding each line to a list the caller owns; AbstractCollector's array-form exec starts it,
 * joins with a timeout, then checks getIOException().
 */
package com.ibm.jacx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

class ArrayExecProcessReader extends Thread {
	
	// Thread attributes
	Process process;
	ArrayList input;
	String enc;
	String line;
	BufferedReader reader;
	IOException ioException;
	
	private final AbstractCollector owner;
	
	ArrayExecProcessReader(final AbstractCollector owner, Process proc, ArrayList input, String enc) {
		this.owner		= owner;
		this.line		= null;
		this.reader		= null;
		this.ioException= null;
			
		this.process = proc;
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
			// Kept for the caller, since run() cannot throw a checked exception.
			this.ioException = ioe;
		}
	}
}
