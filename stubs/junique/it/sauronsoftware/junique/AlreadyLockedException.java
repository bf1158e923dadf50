/*
 * Stand-in for the JUnique library, which no registry here serves: only the members that the
 * assistant calls. See JUnique.
 */
package it.sauronsoftware.junique;

public class AlreadyLockedException extends Exception {
	public AlreadyLockedException(String id) {
		super("Already locked: " + id);
	}
}
