/*
 * Stand-in for the compliance client's (host's) collector base class, which can't be had here.
 * Only the members that the collector code and the stand-in Client call.
 */
package com.ibm.jac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of every collector: the host hands it parameter values and calls executeV2().
 */
public abstract class CollectorV2 {

	private static final String ERROR_TABLE = "ERROR";
	private static final String ERROR_COLUMN = "MESSAGE";

	private HashMap parameterValues = new HashMap();

	/** Runs the collection; called by the host */
	public abstract Message[] executeV2();

	/** Adds one value handed in by the host for the named parameter */
	public void addParameterValue(String name, String value) {
		List values = (List) parameterValues.get(name);
		if (values == null) {
			values = new ArrayList();
			parameterValues.put(name, values);
		}
		values.add(value);
	}

	/** @return the values the host handed in, an empty array when none */
	public String[] getParameterValues(String name) {
		List values = (List) parameterValues.get(name);
		return values == null ? new String[0] : (String[]) values.toArray(new String[values.size()]);
	}

	/** @return a message that carries the error text */
	public Message errorMessage(String text) {
		Message msg = new Message(ERROR_TABLE);
		msg.getDataVector().add(new Object[] { ERROR_COLUMN });
		msg.getDataVector().add(new Object[] { text });
		return msg;
	}

	/**
	 * Description of a table that a collector returns.
	 */
	public static class CollectorTable {

		private String name;
		private List columns = new ArrayList();

		public CollectorTable(String name) {
			this.name = name;
		}

		public String getTableName() {
			return name;
		}

		public void addColumn(Column column) {
			columns.add(column);
		}

		/** @return the columns, in the order they were added */
		public Column[] getColumns() {
			return (Column[]) columns.toArray(new Column[columns.size()]);
		}

		/**
		 * A column of a collector table.
		 */
		public static class Column {

			private String name;

			/** Type, length and default value are the host's concern and not kept here */
			public Column(String name, int sqlType, int length, Object defaultValue) {
				this.name = name;
			}

			public String getName() {
				return name;
			}
		}
	}
}
