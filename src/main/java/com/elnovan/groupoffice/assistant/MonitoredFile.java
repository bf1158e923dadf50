package com.elnovan.groupoffice.assistant;

import java.io.File;
import java.net.URI;

public class MonitoredFile {
	
	/**
	 * Marking clean at creation treats the file's current timestamp as already matching the
	 * server.
	 */
	public MonitoredFile(File file, String serverPath, URI uri) {
		this.file = file;
		this.serverPath = serverPath;
		this.uri = uri;
		markClean();
	}
	
	public String serverPath;
	public Long lastModifiedOnServer;
	public File file;
	public URI uri;
	
	/**
	 * Whether this user holds the lock on the server; set from the lock and unlock answers.
	 */
	public boolean locked = false;
	
	private boolean opened = false;
	
	/**
	 * Dirty only when the local timestamp is strictly newer than the last synced one.
	 */
	public boolean isDirty() {
		return file.lastModified() > lastModifiedOnServer;
	}
	
	public void markClean() {
		lastModifiedOnServer = file.lastModified();
	}
}
