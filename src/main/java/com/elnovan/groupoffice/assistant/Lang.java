package com.elnovan.groupoffice.assistant;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Lang {
	
	private static final String DEFAULT_LANG = "en";
	
	/**
	 * The locale comes from the URI's "lang" parameter, defaulting to "en". If parsing fails, the
	 * error is logged and "en" is used too.
	 */
	public Lang(String sUri) {
		if (sUri != null) {
			// parsing the URI may throw an error
			try {
				URI uri = new URI(sUri);
				Map<String, String> params = ApiClient.splitQuery(uri);
				if (params.containsKey("lang")) {
					setLang(params.get("lang"));
				} else {
					setLang(DEFAULT_LANG);
				}
			} catch (Exception ex) {
				Logger.getLogger(Lang.class.getName()).log(Level.SEVERE, null, ex);
				setLang(DEFAULT_LANG);
			}
		} else {
			setLang(DEFAULT_LANG);
		}
	}

	private ResourceBundle resourceBundle = null;
	
	public void setLang(String lang) {
		Locale locale;
		if(lang == null) {
			locale = Locale.getDefault();
		}
		else if(lang.length() == 5 && (lang.substring(2, 3).equals("_") || lang.substring(2, 3).equals("-"))) {
			String language = lang.substring(0,2);
			String country = lang.substring(3,5);
			
			GOA.info("setLang - language read: " + language);
			GOA.info("setLang - country read: " + country);
			
			// country strings must be all upper case
			locale = new Locale(language, country.toUpperCase());
		}
		else {
			// Any other value is treated as a bare language, e.g. "nl".
			locale = new Locale(lang);
			GOA.info("setLang - language read (no country): " + lang);
		}
		GOA.info("setLang: " + lang);
		// When no exact match exists, ResourceBundle falls back to less specific bundles.
		resourceBundle = ResourceBundle.getBundle("com.elnovan.groupoffice.assistant.lang.lang", locale);
	}
	
	public String getString(String key) {
		return resourceBundle.getString(key);
	}
}
