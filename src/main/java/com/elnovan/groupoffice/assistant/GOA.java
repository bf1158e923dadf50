/*
 * Runs a single-instance tray application that opens custom-scheme and mailto URIs. main takes a
 * JUnique lock under appId; the first process builds the language bundle, look and feel, tray
 * menu, site list, file monitor and API client in that order, then launches the URI from its
 * arguments, while a later process hands its argument to the first one and exits. launch
 * dispatches by scheme to ApiClient.download or MailtoHandler. State lives in static fields shared
 * with the other classes, and error shows a modal dialog over the shared about frame.
 */
package com.elnovan.groupoffice.assistant;

import com.elnovan.groupoffice.assistant.sites.SiteDialog;
import com.elnovan.groupoffice.assistant.sites.SiteList;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;
import it.sauronsoftware.junique.MessageHandler;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class GOA {
	
	public final static String appId = "com.elnovan.groupoffice.assistant.GOA";
	public final static String version = "1.1.11";
	public final static String appName = "Group-Office Assistant";
	
	/**
	 * Folder named GOA under the JVM temp directory, e.g. /tmp/GOA when java.io.tmpdir is /tmp;
	 * the temp-files menu item opens it.
	 */
	public final static String TEMP_DIR = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + "GOA";
	
	/**
	 * Single instance created in main; the JUnique handler and the macOS open-URI handler call
	 * launch on it.
	 */
	private static GOA goa;
	/**
	 * Shared bundle for every menu label and for the title of error dialogs, so it must be set
	 * before error is called.
	 */
	public static Lang lang;
	
	/**
	 * Lower-cased once so the checks below match substrings such as "win" or "mac" regardless of
	 * case.
	 */
	private static final String OS = System.getProperty("os.name").toLowerCase();

	public static boolean isWindows() {
		return OS.contains("win");
	}
	
	public static boolean isMac() {
		return OS.contains("mac");
	}
	
	public static boolean isLinux() {
		// Names containing "aix" count as Linux too, so those systems also take the
		// frame-instead-of-tray paths.
		return (OS.contains("nix") || OS.contains("nux") || OS.contains("aix"));
	}
	
	public static TrayIcon trayIcon;
	
	public static ApiClient apiClient;
	public static Monitor monitor;
	
	/**
	 * Shared tray menu: initMenu adds the fixed items, and addMountOption later appends per-host
	 * entries after them.
	 */
	public static PopupMenu popup = new PopupMenu();
	
	public static SiteList siteList;
	
	public final static boolean DEBUG = false;
	
	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		String sUri = null;
		
		// An empty first argument is treated as no URI, so Lang uses its default and nothing is
		// launched at startup.
		if (args.length > 0 && !args[0].isEmpty()) {
			sUri = args[0];
		}

		boolean alreadyRunning;
		try {
			// acquireLock succeeds only in the first process holding appId; that process then gets
			// the arguments later processes send through this handler.
			JUnique.acquireLock(appId, new MessageHandler() {
				public String handle(String message) {
					info("Got new URI :" + message);
					// On a thread of its own, so the sender exits at once while dialogs are open.
					new Thread(() -> goa.launch(message)).start();
					return null;
				}
			});
			alreadyRunning = false;

			// Registered only in the process that owns the lock, so only the running instance logs
			// out on exit.
			Runtime.getRuntime().addShutdownHook(new ShutdownThread());
			
		} catch (AlreadyLockedException e) {
			info("Already running. Sending " + sUri);
			alreadyRunning = true;
		}
		if (!alreadyRunning) {
			// Start sequence
			goa = new GOA();
			
			// The launching URI's lang parameter picks the language, so this must come before any
			// menu label or error dialog is built.
			lang = new Lang(sUri);
			
			goa.setLookAndFeel();
			goa.initTray();
			// Loaded once the tray menu is built: loading adds the mount entries after the Exit item.
			siteList = new SiteList();
			monitor = new Monitor();
			
			// Any failure creating the client or checking for updates is shown and ends the
			// process with status 1.
			try {
				apiClient = new ApiClient();
				apiClient.checkForUpdate(true);
			} catch (Exception ex) {
				Logger.getLogger(GOA.class.getName()).log(Level.SEVERE, null, ex);
				error(GOA.class.getName() + ": " + ex.getMessage());
				System.exit(1);
			}

			if (GOA.isLinux()) {
				// The launch mechanism is read by the JDK when processes are first started, so it
				// has to be set before any child process is launched.
				System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
			}
			
			if (GOA.isMac()) {
				System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
				// On macOS URIs arrive through this desktop event instead of the arguments, so
				// sUri is not launched directly.
				Desktop.getDesktop().setOpenURIHandler(event -> {
					info("Got new URI event: " + event.getURI());
					goa.launch(event.getURI().toString());
				});
			}
			else if (sUri != null) {
				goa.launch(sUri);
			}
		}
		else {
			// A second instance forwards only args[0] and exits with status 0; on macOS it exits
			// without forwarding, the running instance there getting URIs from its open-URI
			// handler.
			if (!GOA.isMac()) {
				if (args.length > 0) {
					JUnique.sendMessage(appId, args[0]);
				}
				System.exit(0);
			}
			else {
				System.exit(0);
			}
		}
	}
	
	/**
	 * Windows gets icon-16.png and other systems icon.png, both resolved relative to the GOA
	 * class's package.
	 */
	public static URL getLogo() {
		if (isWindows()) {
			return GOA.class.getResource("resources/icon-16.png");
		}
		else {
			return GOA.class.getResource("resources/icon.png");
		}
	}
	
	public static BufferedImage getLogoImage() throws IOException {
		URL logo = getLogo();
		
		// ImageIO.read throws IllegalArgumentException if the resource is missing and getLogo
		// returned null.
		return ImageIO.read(logo);
	}
	
	/**
	 * Makes sure exactly one separator precedes the first mount entry, however many hosts are
	 * added.
	 */
	private static boolean mountSeparatorAdded = false;
	
	private void initMenu() {
		// The about item is not shown on Linux
		if (!isLinux()) {
			MenuItem infoItem = new MenuItem(lang.getString("txtAboutGOA"));
			infoItem.addActionListener(e -> about());
			popup.add(infoItem);
		}
		
		MenuItem updateItem = new MenuItem(lang.getString("txtCheckUpdate"));
		updateItem.addActionListener(e -> apiClient.checkForUpdate(false));
		popup.add(updateItem);
		
		MenuItem browseItem = new MenuItem(lang.getString("cmdShowTempFiles"));
		browseItem.addActionListener(e -> {
			try {
				// Desktop.open fails if the folder does not exist yet; the error is only logged,
				// not shown.
				Desktop.getDesktop().open(new File(TEMP_DIR));
			} catch (Exception ex) {
				Logger.getLogger(GOA.class.getName()).log(Level.SEVERE, null, ex);
			}
		});
		popup.add(browseItem);
		
		MenuItem sitesItem = new MenuItem(lang.getString("txtAllowedSites"));
		sitesItem.addActionListener(e -> {
			try {
				new SiteDialog();
			} catch (URISyntaxException ex) {
				Logger.getLogger(GOA.class.getName()).log(Level.SEVERE, null, ex);
			}
		});
		popup.add(sitesItem);
		
		popup.addSeparator();
				
		// The label is not taken from the bundle, so it stays in English in every language.
		MenuItem logoutItem = new MenuItem("Logout");		
		logoutItem.addActionListener(e -> {
			try {
				apiClient.logoutAll(false);
			} catch (Exception ex) {
				Logger.getLogger(GOA.class.getName()).log(Level.SEVERE, null, ex);
				GOA.error(ex.getMessage());
			}		
		});		
		popup.add(logoutItem);
		
		MenuItem defaultItem = new MenuItem(lang.getString("btnExit"));
		defaultItem.addActionListener(e -> {
			info("Exiting...");
			// On Linux the icon was never added to the tray (see initTray), so only other systems
			// remove it.
			if (!isLinux()) {
				SystemTray.getSystemTray().remove(trayIcon);
			}
			System.exit(0);
		});
		popup.add(defaultItem);
	}
	
	private void initTray() {		
		initMenu();
		
		// On Linux the about frame is shown minimized instead; the tray icon is still created but
		// never added.
		if (isLinux()) {
			frame().setVisible(true);
			frame().setState(Frame.ICONIFIED); // Minimize the JFrame window
		}
		
		try {
			SystemTray tray = SystemTray.getSystemTray();
			trayIcon = new TrayIcon(getLogoImage(), appName, popup);
			
			if (!isLinux()) {
				tray.add(trayIcon);
			} 
		}
		catch (UnsupportedOperationException e) {}
		catch (AWTException e) {
			GOA.error("TrayIcon could not be added.");
		} catch (MalformedURLException e) {
			GOA.error("TrayIcon image could not be created");
		} catch (IOException e) {
			GOA.error("TrayIcon image could not be created");
		}
	}
	
	/**
	 * Adds one entry per host; labels are compared as text, so two URIs on the same host with
	 * different users share one entry and keep the first username.
	 */
	public static void addMountOption(URI uri, String username) {
		if (!mountSeparatorAdded) {
			popup.addSeparator();
			mountSeparatorAdded = true;
		}
		
		String lbl = lang.getString("txtMountDriveFor") + ": " + uri.getHost();
		
		// Linear scan over every item, fixed ones included, e.g. a second call for the same host
		// finds its label and returns.
		int c = popup.getItemCount();
		for(int i=0;i<c;i++) {
			if(popup.getItem(i).getLabel().equals(lbl)) {
				return;
			}
		}
		MenuItem menuItem = new MenuItem(lbl);
		menuItem.addActionListener(e -> {
			WebDavMounter mnt = new WebDavMounter();
			mnt.mount(uri, username);	
		});
		popup.add(menuItem);
	}

	private void setLookAndFeel() {
		JFrame.setDefaultLookAndFeelDecorated(true);
		
		
		// Any failure leaves Swing on its default look and feel and only reports it.
		String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
		try {
			UIManager.setLookAndFeel(lookAndFeel);
		} catch (ClassNotFoundException e) {
			GOA.error("Couldn't find class for specified look and feel:"
					+ lookAndFeel);
			GOA.error("Did you include the L&F library in the class path?");
			GOA.error("Using the default look and feel.");
		} catch (UnsupportedLookAndFeelException e) {
			GOA.error("Can't use the specified look and feel ("
					+ lookAndFeel
					+ ") on this platform.");
			GOA.error("Using the default look and feel.");
		} catch (Exception e) {
			GOA.error("Couldn't get specified look and feel ("
					+ lookAndFeel
					+ "), for some reason.");
			GOA.error("Using the default look and feel.");
		}
	}
	
	private static AboutDialog frame;

	/**
	 * Lazily creates the one AboutDialog, which serves as the about window, the owner of login and
	 * error dialogs, and on Linux the visible window.
	 */
	public static AboutDialog frame() {
		if(frame==null) {
			frame = new AboutDialog();
		}
		return frame;
	}

	private void about() {
		GOA.frame().setVisible(true);
	}
	
	public static void info(String msg) {
		System.out.println(msg);
	}
	
	public static void debug(String msg) {
		if (GOA.DEBUG) System.out.println(msg);
	}
	
	/**
	 * Also opens a modal dialog, so the calling thread, including the monitor's timer thread,
	 * waits until it is dismissed.
	 */
	public static void error(String msg) {
		System.err.println(msg);
		JOptionPane.showMessageDialog(GOA.frame(), msg, lang.getString("txtError"), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Both groupoffice schemes download through apiClient, mailto goes to MailtoHandler and other
	 * schemes are ignored; a malformed or scheme-less URI ends in the generic catch below.
	 */
	private void launch(String sUri) {
		try {
			URI uri = new URI(sUri);
			switch (uri.getScheme()) {
				case "groupoffice":
				case "groupoffices":
					apiClient.download(uri);
					break;

				case "mailto":
					new MailtoHandler(uri);
					break;
					
				default:
					break;
			}
		} catch (ConnectException ex) {
			Logger.getLogger(GOA.class.getName()).log(Level.SEVERE, null, ex);
			error(lang.getString("errorConnect"));
		} catch (Exception ex) {
			Logger.getLogger(GOA.class.getName()).log(Level.SEVERE, null, ex);
			String msg= ex.getMessage();
			// Falls back to the exception's class name so the dialog never shows a blank message.
			if(msg==null || msg.isEmpty())
				msg=ex.getClass().getName();
			error(msg);
		} 
	}
	
	/*
	 * For testing
	*/
	private void testFileURI() {
		String msg = "groupoffices://admin@server.example/dXNlcnMvYWRtaW4vTmV3IGZvbGRlciAvdGVzdC5kb2N4?apiPath=%2F&lang=nl";
		goa.launch(msg);
	}
	
	private void testMailtoURI() {
		String mailto = "mailto:info@example.com?subject=email%20subject&body=these%20mailto%0Alinks%20are%0Acool";
		goa.launch(mailto);
	}
	
	/**
	 * These take an ActionEvent so they fit menu action listeners; the event is ignored.
	 */
	private void testMailtoAction(java.awt.event.ActionEvent e) {
		testMailtoURI();
	}
	
	private void testFileAction(java.awt.event.ActionEvent e) {
		testFileURI();
	}
}
