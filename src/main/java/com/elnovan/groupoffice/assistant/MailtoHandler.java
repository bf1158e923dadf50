/*
 * Forwards a mailto URI to the first known site in the default browser by appending a mailto route
 * and the URL-encoded URI to that site's address; with no known sites it shows an error instead.
 */
package com.elnovan.groupoffice.assistant;

import com.elnovan.groupoffice.assistant.sites.Site;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class MailtoHandler {
	
	private final URI uri;
	
	public MailtoHandler(URI uri) throws URISyntaxException, IOException {
		this.uri = uri;
		
		if(GOA.siteList.isEmpty()){
			GOA.error("No Group-Office sites known yet. Open a file from Group-Office or add one manually via 'Allowed sites'.");
			return;
		}
		
		Site first = GOA.siteList.get(0);
		
		URI goUri = new URI(first.getUri().toString() + "?r=email/message/mailto&mailto=" + URLEncoder.encode(uri.toString(),"UTF-8"));
		
		Desktop dt=Desktop.getDesktop();
        dt.browse(goUri);
	}
	
	
}
