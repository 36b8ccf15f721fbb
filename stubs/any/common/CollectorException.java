/*
 * Stand-in for the compliance client's (host's) CollectorException, which can't be had here.
 * Only the members that the collector code calls.
 */
package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

/**
 * A collection failure, returned to the host as error messages.
 */
public class CollectorException extends Exception {

	public CollectorException(String message) {
		super(message);
	}

	public Message[] getErrorMessages(CollectorV2 collector) {
		return new Message[] { collector.errorMessage(getMessage()) };
	}

	public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e) {
		return new Message[] { collector.errorMessage(e.toString()) };
	}
}
