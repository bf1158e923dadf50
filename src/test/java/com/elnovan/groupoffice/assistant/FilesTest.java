/*
 * Takes one file link through a single assistant in this JVM, started with no stored site, against
 * a server process that serves files from target/files. The tests run in name order, t1 to t7, and
 * each relies on the state the earlier ones leave. t1 stores the site and downloads the file, t2
 * reuses and then restores that login, t3 and t4 edit the downloaded copy, and t5 logs out. The
 * server's printed request lines, counted with count, show which logins and logouts were sent.
 */
package com.elnovan.groupoffice.assistant;

import static com.elnovan.groupoffice.assistant.TestSupport.*;
import static org.junit.Assert.*;

import com.elnovan.groupoffice.assistant.sites.Site;
import com.elnovan.groupoffice.assistant.sites.SiteList;

import it.sauronsoftware.junique.JUnique;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A file opened from a link, in the order a user goes: first open, open again, edit, lock, log
 * out; then the update check and the temp files.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesTest {

	/**
	 * served is the server's copy and local the downloaded one in the temp folder; both are named
	 * test.docx.
	 */
	static final Path files = Paths.get("target", "files");
	static final File local = new File(GOA.TEMP_DIR, "test.docx");
	static Path served;
	static String link;

	@BeforeClass
	public static void start() throws Exception {
		// The folder name ends in a space, which must survive Base64 in the link and URL encoding
		// in the request.
		Path folder = Files.createDirectories(files.resolve("users/admin/New folder "));
		served = Files.writeString(folder.resolve("test.docx"), "first version");
		// A copy left from an earlier run would make the check that Cancel leaves no file
		// meaningless.
		Files.deleteIfExists(local.toPath());
		startServer(0, files, GOA.version);
		// link() needs port, so it must come after startServer.
		link = link("users/admin/New folder /test.docx");
		// No stored site, so the first open has to ask for a login.
		startAssistant("[]");
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	/**
	 * Bare Xvfb has no application to open the file with: the desktop's refusal names it.
	 */
	static void refused() throws Exception {
		// The refusal box ends with the local file's URI, which shows the download got as far as
		// opening it.
		assertTrue(answer(JOptionPane.OK_OPTION).endsWith(local.toURI().toString()));
	}

	static void open() throws Exception {
		JUnique.sendMessage(GOA.appId, link);
		refused();
	}

	static void edit(String text) throws Exception {
		Files.writeString(local.toPath(), text);
		// Changing the local copy is expected to trigger an upload; the served file shows when it
		// arrived.
		await("the upload of " + text, () -> Files.readString(served).equals(text));
	}

	@Test
	public void t1OpenAsksThePasswordUntilRightThenDownloadsAndStoresTheSite() throws Exception {
		JUnique.sendMessage(GOA.appId, link);
		login("wrong", false);
		// After the refused login, LoginDialog asks again, and Cancel then ends the open with no
		// file and no stored site.
		assertEquals("Wrong username or password.", answer(JOptionPane.OK_OPTION));
		click(window(LoginDialog.class, d -> true), "Cancel");
		assertFalse(local.exists());
		assertTrue(GOA.siteList.isEmpty());

		JUnique.sendMessage(GOA.appId, link);
		// Ticking remember gets a remember-me token, which t2 depends on after the logout.
		login("secret", true);
		refused();
		assertEquals("first version", Files.readString(local.toPath()));
		assertEquals("admin", GOA.siteList.get(0).getUsername());
		assertTrue(labels().contains("Mount drive for: 127.0.0.1"));
	}

	@Test
	public void t2OpenAgainKeepsTheLoginAndAfterExitTheRememberedOne() throws Exception {
		open();
		// Still two login POSTs, the refused and the accepted one from t1, so the kept access
		// token was reused.
		assertEquals(2, count("POST auth/login"));

		// Runs the shutdown work directly: one logout, which keeps the remember-me token.
		new ShutdownThread().run();
		assertEquals(1, count("POST auth/logout - admin 200"));
		// A fresh list has no access token in memory, so this open logs in with the remembered
		// token and no dialog; that is the second accepted admin login.
		GOA.siteList = new SiteList();
		open();
		assertEquals(2, count("POST auth/login - admin 200"));
	}

	@Test
	public void t3EditsGoUpAndWaitWhileTheServerIsGone() throws Exception {
		edit("second version");

		// Waiting for the process to end makes the next upload fail to connect.
		server.destroy();
		server.waitFor();
		Files.writeString(local.toPath(), "third version");
		// Another file is opened while the failed upload shows its error; after that a single timer
		// retries, so that none does once it is paused.
		window(JDialog.class, d -> true);
		File other = Files.writeString(Paths.get(GOA.TEMP_DIR, "other.txt"), "other").toFile();
		URI otherLink = URI.create(link("users/admin/other.txt"));
		GOA.monitor.addFile(other, "users/admin/other.txt", otherLink);
		// The error box says the connection failed.
		assertEquals(GOA.lang.getString("errorConnect"), answer(JOptionPane.OK_OPTION));
		Thread.sleep(1000);
		GOA.monitor.pause();
		List<LogRecord> tries = logged(Monitor.class);
		Thread.sleep(5000);
		// With the monitor paused, nothing is logged by Monitor during five seconds, so no retry
		// ran.
		assertEquals(0, tries.size());
		GOA.monitor.addFile(other, "users/admin/other.txt", otherLink);
		// Nine seconds with the server still down must not bring up a second error box.
		Thread.sleep(9000);
		for (java.awt.Window window : java.awt.Window.getWindows()) {
			assertFalse("a second error", window instanceof JDialog && window.isShowing());
		}

		// Restarting on the same port keeps the stored site's URI valid; after the login the
		// pending third version must go up.
		startServer(port, files, GOA.version);
		login("secret", true);
		await("the upload", () -> Files.readString(served).equals("third version"));
	}

	static void toggleLock(String button) throws Exception {
		open();
		// Waits for a status window whose button with that label is enabled.
		StatusDialog status = window(StatusDialog.class, s -> find(s, JButton.class, b -> b.isEnabled() && b.getText().equals(button)) != null);
		click(status, button);
		await("the status window to close", () -> !status.isShowing());
	}

	static int uploadAsBob() throws Exception {
		HttpClient http = HttpClient.newHttpClient();
		// The second user logs in directly over HTTP, form-encoded as ApiClient sends it.
		String site = "http://127.0.0.1:" + port + "/?r=";
		HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(site + "auth/login"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=bob&password=pw")).build(), HttpResponse.BodyHandlers.ofString());
		String token = (String) ((JSONObject) new JSONParser().parse(login.body())).get("accessToken");
		// The path is the served file's path URL-encoded, spaces as "+"; only the status code is
		// returned.
		return http.send(HttpRequest.newBuilder(URI.create(site + "files/upload&path=users%2Fadmin%2FNew+folder+%2Ftest.docx"))
				.header("Authorization", "Bearer " + token).PUT(HttpRequest.BodyPublishers.ofString("bob's version")).build(),
				HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	@Test
	public void t4LockKeepsOtherUsersOutUntilUnlock() throws Exception {
		toggleLock("Lock");
		// 423 while admin holds the lock, yet admin's own edit still goes up.
		assertEquals(423, uploadAsBob());
		edit("admin's version");

		toggleLock("Unlock");
		assertEquals(200, uploadAsBob());
	}

	@Test
	public void t5LogoutForgetsTheLogin() throws Exception {
		choose("Logout");
		// Two admin logouts in all: the one from t2's shutdown and this one.
		await("the logout", () -> count("POST auth/logout - admin 200") == 2);
		JUnique.sendMessage(GOA.appId, link);
		// The forgotten remember-me token means the next open asks for a login again.
		click(window(LoginDialog.class, d -> true), "Cancel");
	}

	@Test
	public void t6CheckForUpdateOffersANewerVersionOnly() throws Exception {
		choose("Check for update");
		// The server reports GOA.version itself, so the answer is that it is current.
		assertEquals("Version " + GOA.version + " is the newest.", answer(JOptionPane.OK_OPTION));

		List<Site> stored = new ArrayList<>(GOA.siteList);
		GOA.siteList.clear();
		choose("Check for update");
		assertEquals("No sites known yet.", answer(JOptionPane.OK_OPTION));

		// startServer replaces server, so the old process is kept here and put back in finally.
		Process current = server;
		GOA.siteList.add(new Site(URI.create(startServer(0, files, "1.1.12"))));
		try {
			choose("Check for update");
			// Expected only because 1.1.12 is newer than GOA.version; NO_OPTION keeps the browser
			// closed.
			assertEquals("Version 1.1.12 is available. Open the download page?", answer(JOptionPane.NO_OPTION));
		} finally {
			server.destroy();
			server = current;
			GOA.siteList.clear();
			GOA.siteList.addAll(stored);
		}
	}

	@Test
	public void t7ShowTempFilesOpensTheFolder() throws Exception {
		// Listening starts before choosing so that the record is not missed.
		List<LogRecord> logged = logged(GOA.class);
		choose("Show temporary files");
		// Bare Xvfb has no file manager: the desktop's refusal, which is only logged, names the folder.
		await("the folder", () -> logged.stream().anyMatch(r -> r.getThrown().getMessage().endsWith(new File(GOA.TEMP_DIR).toURI().toString())));
	}
}
