/*
 * Stand-in for the compliance client's (host's) Message class, which can't be had here.
 * Only the members that the collector code calls.
 */
package com.ibm.jac;

import java.util.Vector;

/**
 * A result table: its name and its rows. The first row holds the column names.
 */
public class Message {

	private String table;
	private Vector dataVector = new Vector();

	public Message(String table) {
		this.table = table;
	}

	public String getTable() {
		return table;
	}

	/** Rows as Object[]; the first row holds the column names */
	public Vector getDataVector() {
		return dataVector;
	}
}
