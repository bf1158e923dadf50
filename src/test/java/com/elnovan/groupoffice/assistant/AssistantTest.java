/*
 * Starts one assistant in this JVM, with a single stored site for the admin user and a local
 * server process serving target/files. The tests then drive it through its popup menu, its message
 * boxes, direct messages and a second JVM. All tests share that one running assistant and its site
 * list. A test that empties the list copies it first and puts it back in finally. The server
 * process is ended after the last test.
 */
package com.elnovan.groupoffice.assistant;

import static com.elnovan.groupoffice.assistant.TestSupport.*;
import static org.junit.Assert.*;

import com.elnovan.groupoffice.assistant.sites.Site;
import com.elnovan.groupoffice.assistant.sites.SiteDialog;
import com.elnovan.groupoffice.assistant.sites.SiteList;

import it.sauronsoftware.junique.JUnique;

import java.awt.Component;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The assistant started with one stored site: its menu, second instances, language, allowed
 * sites, mail links, mounting and Exit.
 */
public class AssistantTest {

	/**
	 * Sent both from a second process and straight to the running instance; a mailto query is
	 * opaque to URI, so the link has no site of its own.
	 */
	static final String MAILTO = "mailto:info@example.com?subject=Hello";
	static String site;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server pick a free port. The returned URI is what gets stored, so the
		// table and stored-list checks below compare against this exact string.
		site = startServer(0, Files.createDirectories(Paths.get("target", "files")), GOA.version);
		// The stored username is what the table's second column and the mount address show.
		startAssistant("[{\"uri\":\"" + site + "\",\"username\":\"admin\"}]");
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	@Test
	public void startShowsTheWindowWhoseRightClickOpensTheMenu() throws Exception {
		assertTrue(GOA.frame().isShowing());
		// Only the first eight items are checked. Separators appear as "-" labels, and the mount
		// item names the stored site's host.
		assertEquals(Arrays.asList("Check for update", "Show temporary files", "Allowed sites", "-", "Logout", "Exit", "-",
				"Mount drive for: 127.0.0.1"), labels().subList(0, 8));

		Component content = GOA.frame().getContentPane();
		// A right-button press with popupTrigger true goes to AboutDialog's mouse listener, which
		// adds the popup to the window before showing it; the next line checks that the popup's
		// parent became the frame.
		onEdt(() -> content.dispatchEvent(new MouseEvent(content, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3)));
		assertSame(GOA.frame(), GOA.popup.getParent());
	}

	@Test
	public void secondInstanceHandsItsLinkToTheFirstAndExits() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes the first instance's "Got new URI :" line reach the buffer as soon as it
		// is printed.
		System.setOut(new PrintStream(printed, true));
		try {
			// The second JVM gets the same user.home and class path, so it runs the same code
			// against the same stored data; exit code 0 within 10 seconds shows it handed the link
			// over and quit.
			Process second = new ProcessBuilder(JAVA, "-Duser.home=" + System.getProperty("user.home"),
					"-cp", System.getProperty("java.class.path"), GOA.class.getName(), MAILTO)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
			assertTrue(second.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, second.exitValue());
			await("the first to get the link", () -> printed.toString().contains("Got new URI :" + MAILTO));
		} finally {
			// Restored in finally so that later output is not swallowed when an assertion fails.
			System.setOut(out);
		}
		// It opens the first site's mail page in a browser, which bare Xvfb lacks.
		assertFalse(answer(JOptionPane.OK_OPTION).endsWith("'Allowed sites'."));
	}

	@Test
	public void languageComesFromTheFirstArgument() {
		// The lang parameter of a groupoffice link picks Dutch; null, a mailto link and a string
		// that is not a URI all fall back to English.
		assertEquals("Afsluiten", new Lang("groupoffice://admin@server.example/eA==?apiPath=%2F&lang=nl").getString("btnExit"));
		assertEquals("Exit", new Lang(null).getString("btnExit"));
		assertEquals("Exit", new Lang(MAILTO).getString("btnExit"));
		assertEquals("Exit", new Lang("not a link").getString("btnExit"));
	}

	@Test
	public void allowedSitesAreListedAddedDeletedAndSavedOnClose() throws Exception {
		choose("Allowed sites");
		// choose only queues the action, so window() polls until the dialog shows.
		SiteDialog dialog = window(SiteDialog.class, d -> true);
		JTable table = find(dialog, JTable.class, t -> true);
		assertEquals(Arrays.asList(site, "admin"), Arrays.asList(table.getValueAt(0, 0), table.getValueAt(0, 1)));

		for (String url : new String[] {"https://a.example/", "https://b.example/go/"}) {
			click(dialog, "Add");
			// Add starts editing the new last row, e.g. row 1 when one site was stored.
			assertEquals(table.getRowCount() - 1, table.getEditingRow());
			// Committing the editor goes through SiteTableModel.setValueAt, which parses the text
			// as a URI.
			onEdt(() -> {
				((JTextField) table.getEditorComponent()).setText(url);
				table.getCellEditor().stopCellEditing();
			});
		}
		onEdt(table::clearSelection);
		click(dialog, "Delete");
		// With no row selected, Delete removed nothing: the stored site plus the two added.
		assertEquals(3, table.getRowCount());
		// Row 1 is the first added site, so the list left is the stored site and the second added
		// one.
		onEdt(() -> table.setRowSelectionInterval(1, 1));
		click(dialog, "Delete");
		// Closing the window, not a button, is what must save the list.
		onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		await("the dialog to close", () -> !dialog.isShowing());

		List<String> stored = new SiteList().stream().map(s -> s.getUri().toString()).collect(Collectors.toList());
		assertEquals(Arrays.asList(site, "https://b.example/go/"), stored);
		// The mount items follow the saved list: one for the kept site, none for the deleted one.
		assertTrue(labels().contains("Mount drive for: b.example"));
		assertFalse(labels().contains("Mount drive for: a.example"));
	}

	@Test
	public void mailLinkWithNoSiteStoredSaysSo() throws Exception {
		List<Site> stored = new ArrayList<>(GOA.siteList);
		GOA.siteList.clear();
		try {
			// Hands the link straight to the running instance, as the second process does.
			JUnique.sendMessage(GOA.appId, MAILTO);
			assertTrue(answer(JOptionPane.OK_OPTION).endsWith("'Allowed sites'."));
		} finally {
			GOA.siteList.addAll(stored);
		}
	}

	@Test
	public void mountHandsTheSitesWebDavAddressToTheSystem() throws Exception {
		// The file named by OPENED_LOG is expected to gain one line per address handed to
		// xdg-open.
		Path opened = Paths.get(System.getenv("OPENED_LOG"));
		choose("Mount drive for: 127.0.0.1");
		await("xdg-open", () -> Files.exists(opened) && Files.readString(opened).contains("dav://admin@127.0.0.1:" + port + "/webdav/\n"));

		// An https site turns into davs, and its path /go/ comes before webdav/; no port appears
		// since the URI has none.
		GOA.addMountOption(URI.create("https://secure.example/go/"), "bob");
		choose("Mount drive for: secure.example");
		await("xdg-open", () -> Files.readString(opened).contains("davs://bob@secure.example/go/webdav/\n"));
	}

	@Test
	public void exitEndsTheAssistant() {
		// Every permission is allowed, so setting the manager and the rest of the run go on, but
		// System.exit becomes a SecurityException that carries the status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		MenuItem exit = GOA.popup.getItem(labels().indexOf("Exit"));
		try {
			// Calling the listener on this thread lets the exception reach the catch below rather
			// than the event thread.
			exit.getActionListeners()[0].actionPerformed(new ActionEvent(exit, ActionEvent.ACTION_PERFORMED, "Exit"));
			fail("Exit did not end the assistant");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Cleared so the JVM can exit normally after the tests.
			System.setSecurityManager(null);
		}
	}
}
