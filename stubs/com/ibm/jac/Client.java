/*
 * Stand-in for the compliance client (the host), which can't be had here: it loads a collector,
 * hands it parameters, calls executeV2() and prints the messages.
 */
package com.ibm.jac;

import java.util.Vector;

/**
 * Usage: Client COLLECTOR_CLASS [NAME=value ...]
 */
public class Client {

	private static final String EQ = "=";
	private static final String SEPARATOR = " | ";

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: Client COLLECTOR_CLASS [NAME=value ...]");
			System.exit(2);
		}
		CollectorV2 collector = (CollectorV2) Class.forName(args[0]).newInstance();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf(EQ);
			collector.addParameterValue(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Message[] messages = collector.executeV2();
		for (int i = 0; i < messages.length; i++) {
			if (messages[i] == null)
				continue;
			System.out.println(messages[i].getTable());
			Vector rows = messages[i].getDataVector();
			for (int r = 0; r < rows.size(); r++) {
				Object[] row = (Object[]) rows.get(r);
				StringBuffer line = new StringBuffer();
				for (int c = 0; c < row.length; c++)
					line.append(c == 0 ? "" : SEPARATOR).append(row[c]);
				System.out.println(line);
			}
		}
	}
}
