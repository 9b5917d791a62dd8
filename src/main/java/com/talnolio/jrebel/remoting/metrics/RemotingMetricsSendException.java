/*
 * Wraps an exception from sending metrics; toString renders the wrapped cause's whole stack trace
 * rather than a one-line summary.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RemotingMetricsSendException extends Exception {

	private static final long serialVersionUID = 400326306261068745L;

	public RemotingMetricsSendException(Exception e) {
		super(e);
	}
	
	@Override
	public String toString() {
		Throwable cause = getCause();
		// A null cause arises only when the constructor was given null.
		if (cause != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			cause.printStackTrace(pw);
			pw.flush();
			pw.close();
			return sw.toString();
		} else {
			return super.toString();
		}
	}
}
