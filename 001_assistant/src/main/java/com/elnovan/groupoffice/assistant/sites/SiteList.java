package com.elnovan.groupoffice.assistant.sites;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SiteList extends ArrayList<Site> {
	Preferences prefs = Preferences.userRoot()
			.node("groupoffice-assistant");

	public SiteList() {
		load();
	}

	/**
	 * With nothing stored yet, the default "[]" leaves the list empty.
	 */
	private void load(){

		// Sites are stored as a JSON array under the class name key
		String allowedSites = prefs
				.get(this.getClass().toString(), "[]");

		JSONParser parser = new JSONParser();
		// A parse or URI error stops loading; sites added before it stay in the list.
		try {
			Object parsed = parser.parse(allowedSites);
			JSONArray jsonArray = (JSONArray) parsed;
			for (Object o : jsonArray) {
				JSONObject jsonObj = (JSONObject) o;
				Site row = new Site(new URI((String) jsonObj.get("uri")), (String) jsonObj.get("accessToken"));
				add(row);
			}
		} catch (ParseException ex) {
			Logger.getLogger(SiteDialog.class
					.getName())
					.log(Level.SEVERE, null, ex);
		} catch (URISyntaxException ex) {
			Logger.getLogger(SiteDialog.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Replaces the whole stored array with the current contents.
	 */
	public void save() {
		JSONArray jsonArray = new JSONArray();
		for (Site record: this) {
			JSONObject obj = new JSONObject();
			obj.put("uri", 		record.getUri().toString());
			obj.put("accessToken",record.getAccessToken());
			jsonArray.add(obj);
		}
		String json = jsonArray.toJSONString();
		// Must match the key used in load, or saved sites are not read back.
		prefs.put(this.getClass().toString(), json);	
	}
	
	/**
	 * Returns the first exact URI match, or -1 if none.
	 */
	public int findIndexByURI(URI uri){
		int len = size();
		for (int i=0;i<len;i++){
			if(this.get(i).getUri().equals(uri)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Same search as findIndexByURI, but returns the site or null.
	 */
	public Site findByURI(URI uri){
		int len = size();
		for (int i=0; i<len; i++){
			Site site = this.get(i);
			if (site.getUri().equals(uri)){
				return site;
			}
		}
		return null;
	}
}
