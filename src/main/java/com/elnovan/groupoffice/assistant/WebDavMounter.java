package com.elnovan.groupoffice.assistant;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mounts a site's WebDAV folder as a drive by handing its address to the system: the file
 * manager through xdg-open on Linux, net use on Windows, mount volume on macOS.
 */
public class WebDavMounter {
	
	/**
	 * The address is the site's host, port and path plus "webdav/", e.g.
	 * davs://admin@server.example/webdav/ for https://server.example/ and user admin.
	 */
	public void mount(URI site, String username) {
		// With no username, the address has no user part at all.
		String user = username == null ? "" : username + "@";
		// getPort gives -1 when the URI names no port, and the scheme's default is then left
		// implied.
		String port = site.getPort() == -1 ? "" : ":" + site.getPort();
		String location = site.getHost() + port + site.getPath() + "webdav/";
		
		ProcessBuilder builder;
		if (GOA.isWindows()) {
			builder = new ProcessBuilder("net", "use", "*", site.getScheme() + "://" + location, "/user:" + username);
		} else if (GOA.isMac()) {
			builder = new ProcessBuilder("osascript", "-e", "mount volume \"" + site.getScheme() + "://" + user + location + "\"");
		} else {
			// Only https becomes davs; every other scheme, http included, becomes dav.
			builder = new ProcessBuilder("xdg-open", ("https".equals(site.getScheme()) ? "davs://" : "dav://") + user + location);
		}
		GOA.info("Mounting: " + String.join(" ", builder.command()));
		
		try {
			int exit = builder.inheritIO().start().waitFor();
			if (exit != 0) {
				// A nonzero exit is reported like a failure to start the command.
				throw new IOException(String.join(" ", builder.command()) + ": exit code " + exit);
			}
		} catch (IOException | InterruptedException ex) {
			Logger.getLogger(WebDavMounter.class.getName()).log(Level.SEVERE, null, ex);
			GOA.error(ex.getMessage());
		}
	}
}
