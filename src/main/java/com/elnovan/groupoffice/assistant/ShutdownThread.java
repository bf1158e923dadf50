/*
 * Shutdown hook that logs out all sessions through the shared API client with logoutAll(true),
 * logging URI, I/O or interruption failures instead of letting them propagate.
 */
package com.elnovan.groupoffice.assistant;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShutdownThread extends Thread {
	
	public ShutdownThread() {
		super();
	}

	@Override
	public void run() {
		super.run();
		try {
			GOA.apiClient.logoutAll(true);
		} catch (URISyntaxException ex) {
			Logger.getLogger(ShutdownThread.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(ShutdownThread.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InterruptedException ex) {
			Logger.getLogger(ShutdownThread.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
