package com.elnovan.groupoffice.assistant;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.IOException;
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
import javax.swing.WindowConstants;

/**
 * Progress window kept on top, placed near the top-right corner of the screen.
 */
public class StatusDialog extends JFrame {
	
	/**
	 * Set by the Cancel button; callers poll it, or register with addCancelListener.
	 */
	public boolean cancelled = false;
	
	private final JProgressBar progressBar;
	public final JLabel label;
	private final JButton btnCancel;
	
	public StatusDialog(String title) {
		super(title);
		
		setAlwaysOnTop(true);
		
		try
		{
			setIconImage(GOA.getLogoImage());		

		} catch (IOException ex) {
			Logger.getLogger(StatusDialog.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		// Input fields should expand to fill the available space
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.insets = new Insets(4, 16, 4, 16);	
		
		progressBar = new JProgressBar(0, 100);
		c.gridx = 0;
        c.gridy = 0;
        add(progressBar, c);
		
		c.gridx = 0;
        c.gridy = 1;
		label = new JLabel();
        add(label, c);
		
		c.gridx = 0;
		c.gridy = 2;
		c.insets = new Insets(4, 80, 4, 80);
		
		final Action action = new AbstractAction(GOA.lang.getString("btnCancel")) {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelled = true;
				dispose();
			}
		};
		btnCancel =new JButton(action);
		this.add(btnCancel, c);
		
		// The close button does nothing, so Cancel is the only way to set cancelled.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		pack();
		
		setSize(500,160);
		
		Dimension dim = getToolkit().getScreenSize();
		// 40 px from the right and top edges, e.g. x = 1380 on a 1920-wide screen with this
		// 500-wide window.
		setLocation(dim.width - this.getWidth() - 40, 40);
		
		setVisible(true);
	}
	
	public void setProgress(int progress) {
        progressBar.setValue(progress);
		label.setText(progress + "%");
	}
	
	/**
	 * Must be set before setValue; 0 means unknown, and updates are ignored to avoid dividing by
	 * zero.
	 */
	public long total = 0;
	
	public void setValue(long value) {
		
		if(total == 0) {
			return;
		}
		
		// Computed in long before the int cast, e.g. 512 of 2048 gives 25. Cancel is disabled only
		// at exactly 100.
		int progress = (int) (value*100/total);
		
		setProgress(progress);
		
		if(progress == 100) {
			btnCancel.setEnabled(false);
		}
	}
	
	public void addCancelListener(ActionListener listener) {
		btnCancel.addActionListener(listener);
	}
	
	/**
	 * Delay is in milliseconds; dispose runs on the timer's thread.
	 */
	public void delayedDispose(int delay) {
		
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				dispose();
			}
		};

		timer.schedule(task, delay);
	}
}
