/*
 * Shows a modal credentials dialog for a URI's host: the constructor builds the form, centres it
 * and blocks in setVisible(true) until OK, Cancel or the window's close button dismisses it. The
 * caller then reads cancelled, which stays true unless OK was pressed, together with the username,
 * password and remember flag. The shared about frame is its owner; it is hidden while the dialog
 * opens and, on Linux, shown again on dispose.
 */
package com.elnovan.groupoffice.assistant;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {
	
	/**
	 * Starts true so closing the window with the title-bar button counts as a cancel.
	 */
	public boolean cancelled = true;
	
	final JPasswordField txtPassword;
	final JTextField txtUsername;
	final JCheckBox cbRemember;
	
	public LoginDialog(URI uri) {
		super(GOA.frame(), GOA.lang.getString("txtAuthorizationRequired"), true);
		
		GOA.frame().setVisible(false);
	
		try
		{
			setIconImage(GOA.getLogoImage());		

		} catch (IOException ex) {
			Logger.getLogger(LoginDialog.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		// Input fields should expand to fill the available space
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.insets = new Insets(8, 8, 8, 8);
		
		// A null host makes replace throw NullPointerException, so the URI must carry a host.
		JLabel lblText = new JLabel(GOA.lang.getString("txtEnterCredentialsForHost").replace("{host}", uri.getHost()));
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = 0;
		add(lblText, c);
		
		txtUsername = new JTextField(10);
		// Prefilled from the URI's user part, e.g. admin for admin@host; a URI without one leaves
		// the field empty.
		txtUsername.setText(uri.getUserInfo());
		JLabel lblUsername = new JLabel(GOA.lang.getString("txtUsername") + ":");
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		add(lblUsername, c);
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 2;
		add(txtUsername, c);
		
		txtPassword = new JPasswordField(10);
		txtPassword.addAncestorListener(new RequestFocusListener());
		
		JLabel lblPassword = new JLabel(GOA.lang.getString("txtPassword") + ":");
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		add(lblPassword, c);
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 2;
		add(txtPassword, c);
			
		cbRemember = new JCheckBox(GOA.lang.getString("txtRememberMe"));
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 3;
		add(cbRemember, c);
		
		c.gridx = 1;
		c.gridy = 4;
		c.gridwidth = 1;
		
		final JButton btnLogin = new JButton(GOA.lang.getString("btnOk"));
		btnLogin.addActionListener(e -> {
			cancelled = false;
			setVisible(false);
			dispose();
		});
		add(btnLogin, c);
		
		c.gridx = 2;
		c.gridy = 4;
		c.gridwidth = 1;
		
		final JButton btnCancel = new JButton(GOA.lang.getString("btnCancel"));
		btnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				cancelled = true;
				setVisible(false);
				dispose();
			}
		});
		add(btnCancel, c);
		
		// Enter in any field acts as OK.
		getRootPane().setDefaultButton(btnLogin);
		
		setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE);
		
		pack();
		
		// Overrides the packed size, so the centering below uses 400 by 250.
		setSize(400,250); 
		
		Dimension dim = getToolkit().getScreenSize();
		Rectangle abounds = getBounds();
		// E.g. on a 1920 by 1080 screen: x = (1920 - 400) / 2 = 760, y = (1080 - 250) / 2 = 415.
		setLocation((dim.width - abounds.width) / 2,
			(dim.height - abounds.height) / 2);
		
		setVisible(true);
	}
	
	/**
	 * Gets the password entered
	 * 
	 * @return The password entered
	 */
	public String getPassword() {
		// Returns an empty string when nothing was typed.
		String password = "";
		char inputPassword[] = txtPassword.getPassword();
		for (int i = 0; i < inputPassword.length; i++) {
			password += inputPassword[i];
		}
		return password;
	}

	/**
	 * Gets the username entered
	 * @return 
	 */
	public String getUsername() {
		return txtUsername.getText();
	}
	
	/**
	 * Gets if the username and password should be remembered by the system.
	 * @return 
	 */
	public boolean getRememberMe() {
		return cbRemember.isSelected();
	}
	
	@Override
	public void dispose(){
		// Runs for OK, Cancel and closing alike; on Linux the frame stands in for the tray icon,
		// so it is shown again.
		if (GOA.isLinux()) {
			GOA.frame().setVisible(true);
		}
		super.dispose();
	}
	
}
