/*
 * Gives the tests a server process to start and read, a way to start the assistant with stored
 * sites, and a user's actions on its popup menu and Swing windows. Every waiting helper polls
 * through await, every 100 ms for at most 20 seconds. Swing is touched on the event thread,
 * blocking with onEdt or queued with choose. server and port hold the last server started, which
 * link and the tests use.
 */
package com.elnovan.groupoffice.assistant;

import static org.junit.Assert.fail;

import com.elnovan.groupoffice.assistant.sites.SiteList;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * What the tests share: the stand-in server, the assistant's start with stored sites, and a user's
 * hand on its menu and windows.
 */
class TestSupport {

	/**
	 * The java launcher of the running JVM, used for the server and for second instances.
	 */
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * Synchronized because reader threads add lines while tests count; it gathers lines from every
	 * server started.
	 */
	static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	static Process server;
	static int port;

	/**
	 * Starts stubs/server on port (0 for any) with users admin:secret and bob:pw, and returns its
	 * site URI; the lines that it prints for the requests are gathered in requests.
	 */
	static String startServer(int onPort, Path files, String version) throws Exception {
		// The server is run as a single source file by the launcher; merging its error output lets
		// one reader get all lines.
		server = new ProcessBuilder(JAVA, "stubs/server/StubServer.java", String.valueOf(onPort), files.toString(), version,
				"admin:secret", "bob:pw").redirectErrorStream(true).start();
		BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		// The first line is expected to announce the address from "http" on; reading it before
		// returning means the server is ready.
		String listening = lines.readLine();
		// A daemon thread drains the rest so the process never blocks on a full pipe and the JVM
		// can still exit.
		Thread reader = new Thread(() -> lines.lines().forEach(requests::add));
		reader.setDaemon(true);
		reader.start();
		String site = listening.substring(listening.indexOf("http"));
		// With onPort 0 the real port is known only from the announced URI.
		port = URI.create(site).getPort();
		return site;
	}

	static long count(String request) {
		// Streaming a synchronized list must hold its lock, or a concurrent add can break the
		// count.
		synchronized (requests) {
			// Matches by prefix, e.g. "POST auth/login" counts refused and accepted logins, "POST
			// auth/login - admin 200" only admin's accepted ones.
			return requests.stream().filter(line -> line.startsWith(request)).count();
		}
	}

	/**
	 * Stores sitesJson as the assistant keeps its sites, then starts it without arguments.
	 */
	static void startAssistant(String sitesJson) {
		// The key is SiteList.class.toString(), which begins with "class ".
		Preferences.userRoot().node("groupoffice-assistant").put(SiteList.class.toString(), sitesJson);
		GOA.main(new String[0]);
	}

	static String link(String serverPath) {
		// The path after the slash is the Base64 of the server path, and apiPath=%2F decodes to
		// "/" as the site's path.
		return "groupoffice://admin@127.0.0.1:" + port + "/"
				+ Base64.getEncoder().encodeToString(serverPath.getBytes(StandardCharsets.UTF_8)) + "?apiPath=%2F";
	}

	static List<String> labels() {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < GOA.popup.getItemCount(); i++) {
			// Separators are items too, so an index here is the item's index in the popup.
			labels.add(GOA.popup.getItem(i).getLabel());
		}
		return labels;
	}

	/**
	 * Chooses the menu item with that label, on the event thread as a click would.
	 */
	static void choose(String label) {
		// An unknown label gives -1 and getItem fails at once.
		MenuItem item = GOA.popup.getItem(labels().indexOf(label));
		// Queued, not awaited, because the action may open a modal box that would block the test
		// thread; tests then wait for it with window or answer.
		EventQueue.invokeLater(() -> {
			for (ActionListener listener : item.getActionListeners()) {
				listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
			}
		});
	}

	/**
	 * Gathers what the class's logger logs from now on.
	 */
	static List<LogRecord> logged(Class<?> type) {
		List<LogRecord> logged = Collections.synchronizedList(new ArrayList<>());
		// The handler stays on the logger, so every later record of that class is gathered.
		Logger.getLogger(type.getName()).addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return logged;
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		// The condition is checked, then 100 ms slept; after 20 seconds the test fails, and an
		// exception from the condition ends the wait at once.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
		}
	}

	static <T extends Window> T window(Class<T> type, Predicate<T> test) throws Exception {
		List<T> found = new ArrayList<>();
		await("a " + type.getSimpleName(), () -> {
			for (Window window : Window.getWindows()) {
				// All matching windows showing at this moment are gathered, and the first is
				// returned.
				if (type.isInstance(window) && window.isShowing() && test.test(type.cast(window))) {
					found.add(type.cast(window));
				}
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	static <T extends Component> T find(Container in, Class<T> type, Predicate<T> test) {
		// Depth first, in component order, so the first match wins; null when nothing matches.
		for (Component child : in.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void onEdt(Runnable action) throws Exception {
		// Blocks until the action ran, so the next line sees its effect.
		EventQueue.invokeAndWait(action);
	}

	static void click(Container in, String button) throws Exception {
		JButton found = find(in, JButton.class, b -> button.equals(b.getText()));
		// No button with that text leaves found null, and the click then fails.
		onEdt(found::doClick);
	}

	/**
	 * Waits for a message box, answers it with value and returns its message.
	 */
	static String answer(int value) throws Exception {
		// Any showing JDialog holding a JOptionPane counts as a message box.
		JDialog box = window(JDialog.class, dialog -> find(dialog, JOptionPane.class, pane -> true) != null);
		JOptionPane pane = find(box, JOptionPane.class, p -> true);
		// Setting the value closes the box as a click on that button would.
		onEdt(() -> pane.setValue(value));
		await("the message box to close", () -> !box.isShowing());
		// String.valueOf turns a null message into "null".
		return String.valueOf(pane.getMessage());
	}

	static void login(String password, boolean remember) throws Exception {
		LoginDialog dialog = window(LoginDialog.class, d -> true);
		onEdt(() -> {
			// Only the password and the remember box are set; the username stays as the dialog
			// shows it.
			dialog.txtPassword.setText(password);
			dialog.cbRemember.setSelected(remember);
		});
		click(dialog, "OK");
		await("the login to close", () -> !dialog.isShowing());
	}
}
