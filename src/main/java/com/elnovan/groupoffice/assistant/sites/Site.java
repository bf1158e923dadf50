/*
 * Holds one site's URI with two token strings and a username as a mutable record. Each field can
 * be read and replaced through its getter and setter, and nothing is checked on construction or
 * assignment.
 */
package com.elnovan.groupoffice.assistant.sites;

import java.net.URI;

public class Site {
	private URI uri;
	private String rememberMeToken;
	private String accessToken;
	private String username;
	
	
	/**
	 * Leaves both tokens and the username null until they are set.
	 */
	public Site(URI uri){		
		this.uri=uri;
	}

	/**
	 * The access token comes before the remember-me token here, which is the reverse of the field
	 * order above.
	 */
	public Site(URI uri, String accessToken, String rememberMeToken, String username) {
		this.uri = uri;
		this.rememberMeToken = rememberMeToken;
		this.accessToken=accessToken;
		this.username=username;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public String getRememberMeToken() {
		return rememberMeToken;
	}

	public void setRememberMeToken(String rememberMeToken) {
		this.rememberMeToken = rememberMeToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

}
