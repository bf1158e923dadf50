package com.elnovan.groupoffice.assistant;

import com.elnovan.groupoffice.assistant.sites.Site;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Talks to the sites' servers. Every call goes to the site URI plus a query "?r=<route>&...";
 * calls that need a login send the site's access token.
 */
public class ApiClient {
	
	private final HttpClient http;
	
	public ApiClient() {
		// Creates TEMP_DIR when it is missing, because download writes there; the result of mkdirs
		// is ignored, so a failure only shows later when the file is written.
		new File(GOA.TEMP_DIR).mkdirs();
		http = HttpClient.newHttpClient();
	}
	
	/**
	 * The decoded query parameters; empty when the URI has no query, as a mailto link's query is
	 * opaque to URI.
	 */
	public static Map<String, String> splitQuery(URI uri) {
		Map<String, String> params = new LinkedHashMap<>();
		if (uri.getRawQuery() != null) {
			// A pair without '=' maps to "", e.g. "a&b=1" gives a="" and b="1". A repeated name
			// keeps its last value, and the map keeps the order of first appearance.
			for (String pair : uri.getRawQuery().split("&")) {
				int i = pair.indexOf('=');
				params.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
	
	/**
	 * The site of a file link, e.g. https://server.example/ for groupoffices://admin@server.example/...;
	 * apiPath, "/" by default, is its path. A new site joins GOA.siteList once its login succeeds.
	 */
	private Site site(URI link) throws URISyntaxException {
		// The user info, such as admin@, is dropped, so a site is identified only by scheme, host,
		// port and apiPath. A port of -1 keeps the scheme's default port.
		URI uri = new URI(link.getScheme().equals("groupoffices") ? "https" : "http", null, link.getHost(), link.getPort(),
				splitQuery(link).getOrDefault("apiPath", "/"), null, null);
		Site site = GOA.siteList.findByURI(uri);
		return site != null ? site : new Site(uri);
	}
	
	private HttpRequest.Builder request(Site site, String route, String path) {
		// The site URI built in site() has no query, so "?" starts it. The route is not encoded;
		// only path is.
		return HttpRequest.newBuilder(URI.create(site.getUri() + "?r=" + route
				+ (path == null ? "" : "&path=" + URLEncoder.encode(path, StandardCharsets.UTF_8))));
	}
	
	/**
	 * A form-encoded POST of name and value pairs; pairs whose value is null are left out.
	 */
	private HttpRequest.Builder post(HttpRequest.Builder request, String... pairs) {
		StringJoiner body = new StringJoiner("&");
		// Pairs alternate name, value and must come in an even count. Only the values are
		// URL-encoded; the names go in as given.
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				body.add(pairs[i] + "=" + URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
			}
		}
		return request.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
	}
	
	/**
	 * Throws, naming the status, unless the server answered 200.
	 */
	private static <T> HttpResponse<T> check(HttpResponse<T> response) throws IOException {
		if (response.statusCode() != 200) {
			throw new IOException("The server answered " + response.statusCode() + " to " + response.request().uri());
		}
		return response;
	}
	
	private static JSONObject json(HttpResponse<String> response) throws IOException, ParseException {
		return (JSONObject) new JSONParser().parse(check(response).body());
	}
	
	/**
	 * Gets the site an access token: with its remember-me token when it has one, else through
	 * LoginDialog, which asks again after a refused login. False when the user cancels.
	 */
	private boolean login(Site site, URI link) throws IOException, InterruptedException, ParseException {
		while (true) {
			HttpRequest.Builder request = request(site, "auth/login", null);
			HttpResponse<String> response;
			if (site.getRememberMeToken() != null) {
				response = http.send(post(request, "rememberMeToken", site.getRememberMeToken()).build(), HttpResponse.BodyHandlers.ofString());
				// A refused remember-me token is dropped, and the next round asks through
				// LoginDialog instead.
				if (response.statusCode() == 401) {
					site.setRememberMeToken(null);
					continue;
				}
			} else {
				LoginDialog dialog = new LoginDialog(link);
				if (dialog.cancelled) {
					return false;
				}
				response = http.send(post(request, "username", dialog.getUsername(), "password", dialog.getPassword(),
						"remember", String.valueOf(dialog.getRememberMe())).build(), HttpResponse.BodyHandlers.ofString());
				// The loop ends only on success, on cancel or on an exception, so a wrong password
				// is asked for again.
				if (response.statusCode() == 401) {
					GOA.error(GOA.lang.getString("errorLogin"));
					continue;
				}
				// The username is recorded only for a login through the dialog.
				site.setUsername(dialog.getUsername());
			}
			// Any status other than 200 or 401 throws here through check.
			JSONObject tokens = json(response);
			site.setAccessToken((String) tokens.get("accessToken"));
			// When the answer has no new remember-me token, the one already held is kept.
			if (tokens.containsKey("rememberMeToken")) {
				site.setRememberMeToken((String) tokens.get("rememberMeToken"));
			}
			if (!GOA.siteList.contains(site)) {
				GOA.siteList.add(site);
			}
			// Saved after every login, so new tokens outlast a restart.
			GOA.siteList.save();
			return true;
		}
	}
	
	/**
	 * Sends the request with the site's access token, logging in first when it has none; a 401
	 * clears the token and logs in again, once. Null when the user cancels the login.
	 */
	private <T> HttpResponse<T> send(Site site, URI link, HttpRequest.Builder request, HttpResponse.BodyHandler<T> handler)
			throws IOException, InterruptedException, ParseException {
		// On attempt 0 a 401 clears the token so that the next round logs in. Attempt 1 returns
		// whatever the server answers, and check throws on a second 401.
		for (int attempt = 0; ; attempt++) {
			if (site.getAccessToken() == null && !login(site, link)) {
				return null;
			}
			// setHeader replaces the Authorization header of the first attempt when the same
			// builder is reused.
			HttpResponse<T> response = http.send(request.setHeader("Authorization", "Bearer " + site.getAccessToken()).build(), handler);
			if (response.statusCode() != 401 || attempt > 0) {
				return check(response);
			}
			site.setAccessToken(null);
		}
	}
	
	/**
	 * Downloads the file of a link into GOA.TEMP_DIR, keeps it synced through GOA.monitor and opens
	 * it. Cancelling the login or the download stops quietly, leaving nothing behind.
	 */
	public void download(URI link) throws IOException, InterruptedException, URISyntaxException, ParseException {
		Site site = site(link);
		// The link path after its leading slash is the Base64 of the server path, decoded as
		// UTF-8.
		String serverPath = new String(Base64.getDecoder().decode(link.getRawPath().substring(1)), StandardCharsets.UTF_8);
		HttpResponse<InputStream> response = send(site, link, request(site, "files/download", serverPath).GET(),
				HttpResponse.BodyHandlers.ofInputStream());
		if (response == null) {
			return;
		}
		
		// Only the file name is kept, so two server files with the same name share one temp file.
		File file = new File(GOA.TEMP_DIR, new File(serverPath).getName());
		StatusDialog status = new StatusDialog(file.getName());
		// A missing Content-Length gives 0, which StatusDialog treats as unknown.
		status.total = response.headers().firstValueAsLong("Content-Length").orElse(0);
		try (InputStream in = response.body(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			long done = 0;
			// The loop stops at the end of the stream, when read returns -1, or when Cancel is
			// pressed.
			for (int n; !status.cancelled && (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				status.setValue(done += n);
			}
		}
		if (status.cancelled) {
			// try-with-resources has closed both streams by this point, so the partial file can be
			// deleted.
			file.delete();
			return;
		}
		
		// The file is registered before it is opened, so the editor's first save is already
		// polled.
		status.setFile(GOA.monitor.addFile(file, serverPath, link));
		try {
			Desktop.getDesktop().open(file);
		} finally {
			// The status window closes 5 s later even if opening the file throws.
			status.delayedDispose(5000);
		}
	}
	
	/**
	 * Puts the file back on the server; throws when that fails, so that it stays dirty.
	 */
	public void upload(MonitoredFile file) throws IOException, InterruptedException, URISyntaxException, ParseException {
		Site site = site(file.uri);
		// file.uri is the original link, so site() resolves the same site as the download did.
		if (send(site, file.uri, request(site, "files/upload", file.serverPath).PUT(HttpRequest.BodyPublishers.ofFile(file.file.toPath())),
				HttpResponse.BodyHandlers.discarding()) == null) {
			throw new IOException(GOA.lang.getString("txtAuthorizationRequired"));
		}
	}
	
	public void lock(MonitoredFile file) throws IOException, InterruptedException, ParseException, URISyntaxException {
		setLocked(file, "files/lock");
	}
	
	public void unlock(MonitoredFile file) throws IOException, InterruptedException, ParseException, URISyntaxException {
		setLocked(file, "files/unlock");
	}
	
	private void setLocked(MonitoredFile file, String route) throws IOException, InterruptedException, ParseException, URISyntaxException {
		Site site = site(file.uri);
		// A POST with an empty body; the route alone selects lock or unlock.
		HttpResponse<String> response = send(site, file.uri, post(request(site, route, file.serverPath)), HttpResponse.BodyHandlers.ofString());
		if (response != null) {
			file.locked = (Boolean) json(response).get("locked");
		}
	}
	
	/**
	 * Logs out every site that has an access token and clears it. With keepRememberMe, as at exit,
	 * the remembered login stays so that the next start logs in without asking; else it is
	 * forgotten on the server and here too.
	 */
	public void logoutAll(boolean keepRememberMe) throws URISyntaxException, IOException, InterruptedException {
		for (Site site : GOA.siteList) {
			if (site.getAccessToken() == null) {
				continue;
			}
			// A null value leaves the pair out, so with keepRememberMe the body is empty. The
			// logout answer's status is not checked.
			http.send(post(request(site, "auth/logout", null), "rememberMeToken", keepRememberMe ? null : site.getRememberMeToken())
					.header("Authorization", "Bearer " + site.getAccessToken()).build(), HttpResponse.BodyHandlers.discarding());
			site.setAccessToken(null);
			if (!keepRememberMe) {
				site.setRememberMeToken(null);
			}
		}
		GOA.siteList.save();
	}
	
	/**
	 * Asks the first site for the newest assistant version and offers its download page when that
	 * is newer than GOA.version. At start only that offer is shown; that the version is current,
	 * that no site is known or that the check failed is then only logged. Never throws.
	 */
	public void checkForUpdate(boolean atStart) {
		String message;
		try {
			if (GOA.siteList.isEmpty()) {
				message = GOA.lang.getString("txtNoSites");
			} else {
				// This request carries no access token and needs no login.
				JSONObject newest = json(http.send(request(GOA.siteList.get(0), "assistant/version", null).build(), HttpResponse.BodyHandlers.ofString()));
				String version = (String) newest.get("version");
				// A version part that is not a number throws NumberFormatException, which is
				// caught below.
				if (compareVersions(version, GOA.version) > 0) {
					if (JOptionPane.showConfirmDialog(GOA.frame(), GOA.lang.getString("txtUpdateAvailable").replace("{version}", version),
							GOA.lang.getString("txtCheckUpdate"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						Desktop.getDesktop().browse(new URI((String) newest.get("url")));
					}
					// The offer replaces the message, so nothing is logged or shown afterwards.
					return;
				}
				message = GOA.lang.getString("txtUpToDate").replace("{version}", GOA.version);
			}
			GOA.info(message);
			if (!atStart) {
				JOptionPane.showMessageDialog(GOA.frame(), message, GOA.lang.getString("txtCheckUpdate"), JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception ex) {
			Logger.getLogger(ApiClient.class.getName()).log(Level.SEVERE, null, ex);
			if (!atStart) {
				GOA.error(ex instanceof ConnectException ? GOA.lang.getString("errorConnect") : ex.toString());
			}
		}
	}
	
	/**
	 * Compares dotted version numbers part by part, e.g. 1.1.12 is newer than 1.1.11 and older than 1.2.
	 */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Missing parts count as 0, so 1.2 equals 1.2.0.
			int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}
}
