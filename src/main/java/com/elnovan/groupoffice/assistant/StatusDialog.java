/*
 * Shows an always-on-top progress window in the top-right corner of the screen. It has a
 * percentage bar, a text label, a cancel button and a lock/unlock toggle for a monitored file.
 * Callers either set progress directly or set total and then report byte-like values through
 * setValue. The toggle stays disabled until setFile supplies the file, and cancelling only raises
 * the public cancelled flag and closes the window.
 */
package com.elnovan.groupoffice.assistant;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.json.simple.parser.ParseException;

public class StatusDialog extends JFrame {
	
	/**
	 * Set true only by the cancel action; nothing here resets it.
	 */
	public boolean cancelled = false;
	private final JProgressBar progressBar;
	public final JLabel label;
	private final JButton btnCancel;
	private final JButton btnUnlock;
	private MonitoredFile file;

	public StatusDialog(String title) {
		super(title);
		this.setAlwaysOnTop(true);
		try {
			this.setIconImage(GOA.getLogoImage());
		} catch (IOException ex) {
			Logger.getLogger(StatusDialog.class.getName()).log(Level.SEVERE, null, ex);
		}
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// Input fields should expand to fill the available space
		//fill horizontally
		c.fill = GridBagConstraints.HORIZONTAL;
		//determines how cells should share the availible space
		c.weightx = 0.5;
		c.gridwidth = 2;
		c.insets = new Insets(4, 16, 4, 16);
		progressBar = new JProgressBar(0, 100);
		//add it to first row of the grid container
		c.gridx = 0;
		c.gridy = 0;
		add(progressBar, c);

		c.gridx = 0;
		c.gridy = 1;
		label = new JLabel();
		add(label, c);
		
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 2;
		c.insets = new Insets(4, 80, 4, 80);
		// Clicking cancel marks the dialog as cancelled and closes it; listeners added through
		// addCancelListener run on the same click.
		Action action = new AbstractAction(GOA.lang.getString("btnCancel")) {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelled = true;
				dispose();
			}
		};
		btnCancel = new JButton(action);
		add(btnCancel, c);

		c.gridx = 1;
		c.gridy = 2;
		c.insets = new Insets(4, 80, 4, 80);
		btnUnlock = new JButton(new AbstractAction(GOA.lang.getString("btnUnlock")) {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				try {
					// The file's current lock state decides the call, so the same button both
					// locks and unlocks.
					if (file.locked) {
						GOA.apiClient.unlock(file);
					} else {
						GOA.apiClient.lock(file);
					}
					// Reached only when the lock or unlock call throws nothing; on any caught
					// error the window stays open and the error is just logged.
					dispose();
				} catch (IOException ex) {
					Logger.getLogger(StatusDialog.class.getName()).log(Level.SEVERE, null, ex);
				} catch (InterruptedException ex) {
					Logger.getLogger(StatusDialog.class.getName()).log(Level.SEVERE, null, ex);
				} catch (ParseException ex) {
					Logger.getLogger(StatusDialog.class.getName()).log(Level.SEVERE, null, ex);
				} catch (URISyntaxException ex) {
					Logger.getLogger(StatusDialog.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		});
		// Disabled because file is null until setFile is called.
		this.btnUnlock.setEnabled(false);
		add(btnUnlock, c);
		
		// The title-bar close does nothing, so only the buttons or dispose calls close the window.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		pack();
		// Fixed size after pack overrides the packed size, and the location below uses this width.
		setSize(500, 160);
		Dimension dim = getToolkit().getScreenSize();
		setLocation(dim.width - getWidth() - 40, 40);
		setVisible(true);
	}

	public void setFile(MonitoredFile file) {
		this.file = file;
		this.btnUnlock.setText(file.locked?GOA.lang.getString("btnUnlock"):GOA.lang.getString("btnLock"));
		this.btnUnlock.setEnabled(true);
	}
	public void setProgress(int progress) {
		this.progressBar.setValue(progress);
		this.label.setText(progress + "%");
	}
	
	public long total = 0;
	/**
	 * Percent is integer-truncated, for example total 2000 and value 500 give 500*100/2000 = 25; a
	 * total of 0 ignores the update.
	 */
	public void setValue(long value) {
		if (total == 0)
			return;
		int progress = (int)((value * 100)/total);
		setProgress(progress);
		// Cancel is disabled once the work reaches exactly 100%.
		this.btnCancel.setEnabled(progress!=100);
	}

	public void addCancelListener(ActionListener listener) {
		this.btnCancel.addActionListener(listener);
	}

	public void delayedDispose(int delay) {
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				dispose(); 
				// Cancelling the timer after its single run ends its background thread.
				timer.cancel();
			}
		};
		timer.schedule(task, delay);
	}

}
