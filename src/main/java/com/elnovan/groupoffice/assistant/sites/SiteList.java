package com.elnovan.groupoffice.assistant.sites;

import com.elnovan.groupoffice.assistant.GOA;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SiteList extends ArrayList<Site> {
	Preferences prefs = Preferences.userRoot().node("groupoffice-assistant");

	public SiteList() {
		load();
	}

	/**
	 * With nothing stored yet, the default "[]" leaves the list empty.
	 */
	private void load() {
		// Sites are stored as a JSON array under the class name key.
		// The key is the class name string, so renaming or subclassing this class reads a
		// different entry; a missing entry yields an empty list.
		String allowedSites = prefs.get(getClass().toString(), "[]");

		// The stored JSON holds access tokens, so it is not logged
		GOA.debug("Loading allowed sites");
		JSONParser parser = new JSONParser();
		Object obj;
		// A parse or URI error stops loading; sites added before it stay in the list.
		try {
			obj = parser.parse(allowedSites);
			JSONArray jsonArray = (JSONArray) obj;

			Iterator<JSONObject> it = jsonArray.iterator();

			while (it.hasNext()) {
				JSONObject jsonObject = it.next();
				// Absent fields come back as null rather than failing.
				Site row = new Site(new URI((String) jsonObject.get("uri")), (String) jsonObject.get("accessToken"), (String) jsonObject.get("rememberMeToken"), (String) jsonObject.get("username"));

				this.add(row);
				GOA.addMountOption(row.getUri(), row.getUsername());
			}

		} catch (ParseException ex) {
			Logger.getLogger(SiteDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch (URISyntaxException ex) {
			// A bad URI stops loading there; entries before it are kept.
			Logger.getLogger(SiteDialog.class.getName()).log(Level.SEVERE, null, ex);
		}

	}

	/**
	 * Replaces the whole stored array with the current contents.
	 */
	@SuppressWarnings("unchecked")
	public void save() {
		JSONArray jsonArray = new JSONArray();

		for (Site record : this) {
			// Every saved site is registered as a mount option again, including ones already added
			// by load.
			GOA.addMountOption(record.getUri(), record.getUsername());

			JSONObject obj = new JSONObject();
			obj.put("uri", record.getUri().toString());
			obj.put("accessToken", record.getAccessToken());
			obj.put("rememberMeToken", record.getRememberMeToken());
			obj.put("username", record.getUsername());
			jsonArray.add(obj);
		}

		String str = jsonArray.toJSONString();
		GOA.debug("Saving " + jsonArray.size() + " sites");

		// Must match the key used in load, or saved sites are not read back.
		// The whole list is one preference value, limited by Preferences.MAX_VALUE_LENGTH.
		prefs.put(getClass().toString(), str);
	}

	/**
	 * Returns the first exact URI match, or -1 if none.
	 */
	public int findIndexByURI(URI uri) {

		int len = this.size();
		for (int i = 0; i < len; i++) {
			if (this.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same search as findIndexByURI, but returns the site or null.
	 */
	public Site findByURI(URI uri) {

		int len = this.size();
		for (int i = 0; i < len; i++) {
			Site site = this.get(i);
			if (site.getUri().equals(uri)) {
				return site;
			}
		}
		return null;
	}
}
