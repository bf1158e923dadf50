/*
 * Stand-in for the JUnique library, which no registry here serves: only the members that the
 * assistant calls. See JUnique.
 */
package it.sauronsoftware.junique;

public interface MessageHandler {
	/**
	 * Called in the process that holds the lock, for each message that another process sends;
	 * the answer goes back to the sender.
	 */
	String handle(String message);
}
