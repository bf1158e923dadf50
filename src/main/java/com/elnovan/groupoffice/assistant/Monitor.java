/*
 * Polls tracked temporary files every four seconds and uploads one that changed since its last
 * upload. Files are keyed by server URI in a concurrent map, so adding a file again replaces its
 * entry. The timer is cancelled while a file is added or uploaded and a fresh one started
 * afterwards. Errors are shown once until an upload succeeds.
 */
package com.elnovan.groupoffice.assistant;

import java.io.File;
import java.net.ConnectException;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Monitor {
	private Timer timer;
	private Map<URI, MonitoredFile> monitoredFiles;
	
	public Monitor() {
		monitoredFiles = new ConcurrentHashMap<>();
		startTimer();
	}

	private synchronized void startTimer() {
		// A file added during an upload has started one already: only the newest timer polls.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				monitorFiles();
			}
		};
		
		// First run after 4000 ms, then every 4000 ms; each new timer restarts this count.
		timer.scheduleAtFixedRate(task, 4000, 4000);
	}
	
	public void pause() {
		timer.cancel();
	}
	
	public MonitoredFile addFile(File file, String serverPath, URI uri) {
		GOA.info("Monitoring: " + serverPath + "Temp file: " + file.getAbsolutePath());		
		GOA.monitor.pause();
		
		MonitoredFile f = new MonitoredFile(file, serverPath, uri);
		// A file opened again stays locked, so that its status window offers Unlock.
		f.locked = hasFile(uri) && monitoredFiles.get(uri).locked;
		monitoredFiles.put(uri, f);
		
		GOA.monitor.startTimer();
		return f;
	}
	
	public void removeFile(URI uri) {
		monitoredFiles.remove(uri);
	}
	
	public boolean hasFile(URI uri) {
		return monitoredFiles.containsKey(uri);
	}
	
	private boolean errorShown = false;
	
	public void monitorFiles() {
		// The dirty file found first in map order is uploaded, which need not be the order files
		// were added.
		Iterator it = monitoredFiles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<URI, MonitoredFile> pair = (Map.Entry<URI, MonitoredFile>) it.next();
			MonitoredFile monFile = pair.getValue();
			if (monFile.isDirty()) {
				// Cancelling here stops further runs during a slow upload; startTimer below
				// resumes polling whether or not the upload failed.
				pause();
				try {
					GOA.apiClient.upload(monFile);
					// Only a successful upload moves the baseline, so a failed file stays dirty
					// and is retried on a later run.
					monFile.markClean();
					
					errorShown=false;
				
				} catch (ConnectException ex) {
					Logger.getLogger(Monitor.class.getName()).log(Level.SEVERE, null, ex);
					if(!errorShown) {
						errorShown = true;
						GOA.error(GOA.lang.getString("errorConnect"));
					}
				}
				catch (Exception ex) {
					Logger.getLogger(Monitor.class.getName()).log(Level.SEVERE, null, ex);
					String msg= ex.getMessage();
					if(msg==null || msg.isEmpty())
						msg=ex.getClass().getName();
					
					if(!errorShown) {
						errorShown = true;
						GOA.error(msg);
					}
				}
				startTimer();

				break; // only one dirty file is uploaded per run
			}
		}
	}

}
