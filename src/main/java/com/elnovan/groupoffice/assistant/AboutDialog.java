package com.elnovan.groupoffice.assistant;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Icon, name and version of the assistant. Parents the dialogs and error boxes; on Linux it is
 * the visible window, minimized, and the way to the menu: a right click opens GOA.popup.
 */
public class AboutDialog extends JFrame {
	
	public AboutDialog() {
		super(GOA.lang.getString("txtAboutGOA"));
		
		try {
			setIconImage(GOA.getLogoImage());
		} catch (IOException ex) {
			// The frame then keeps the default window icon; the label below still loads its own
			// image.
			Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		JLabel label = new JLabel(GOA.appName + " " + GOA.version, new ImageIcon(GOA.getLogo()), JLabel.CENTER);
		label.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		add(label);
		
		// Both press and release are handled because isPopupTrigger is true on press on some
		// platforms and on release on others.
		getContentPane().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showMenu(e);
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				showMenu(e);
			}
		});
		
		pack();
		// A null reference centres the window on the screen.
		setLocationRelativeTo(null);
	}
	
	private void showMenu(MouseEvent e) {
		if (e.isPopupTrigger()) {
			// Added only now: a PopupMenu that a TrayIcon holds cannot also be added to a window.
			add(GOA.popup);
			GOA.popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
