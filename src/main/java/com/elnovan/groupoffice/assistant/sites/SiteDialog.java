/*
 * Modal editor for the shared GOA.siteList, shown in a table backed by SiteTableModel. The toolbar
 * buttons change the list directly and then tell the model to refresh. Changes stay in memory
 * until the window closes, when the list is saved.
 */
package com.elnovan.groupoffice.assistant.sites;

import com.elnovan.groupoffice.assistant.GOA;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

public class SiteDialog extends JDialog {
	public SiteDialog() throws URISyntaxException {
		super(GOA.frame(), GOA.lang.getString("txtAllowedSites"), true);
		setLayout(new BorderLayout());

		// Persists the list when the user closes the window; add and delete change it only in
		// memory.
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e) {
				GOA.siteList.save();
			}
		});

		try {
			setIconImage(GOA.getLogoImage());
		} catch (IOException ex) {
			Logger.getLogger(SiteDialog.class.getName()).log(Level.SEVERE, null, ex);
		}
		final SiteTableModel model = new SiteTableModel(GOA.siteList);

		final JTable table = new JTable(model);

		add(new JScrollPane(table), BorderLayout.CENTER);

		JToolBar toolbar = new JToolBar();

		JButton btnAdd = new JButton(GOA.lang.getString("btnAdd"));
		btnAdd.addActionListener((ActionEvent e) -> {
			try {
				GOA.siteList.add(new Site(new URI("")));
				model.fireTableDataChanged();
				// The new site is treated as the last row, so editing starts in its first column
				// and the editor takes focus for typing.
				int index = GOA.siteList.size() - 1;
				table.editCellAt(index, 0);
				table.getEditorComponent().requestFocusInWindow();
				table.changeSelection(index, 0, false, false);
			} catch (URISyntaxException ex) {
				Logger.getLogger(SiteDialog.class.getName()).log(Level.SEVERE, null, ex);
			}
		});

		toolbar.add(btnAdd);

		JButton btnDelete = new JButton(GOA.lang.getString("btnDelete"));
		btnDelete.addActionListener((ActionEvent e) -> {
			int selected = table.getSelectedRow();
			// Nothing to delete when no row is selected
			if (selected < 0) {
				return;
			}
			// No row sorter is set, so the selected view row equals the list index.
			GOA.siteList.remove(selected);
			model.fireTableDataChanged();
		});

		toolbar.add(btnDelete);
		
		add(toolbar, BorderLayout.NORTH);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		pack();

		// This fixed size replaces the packed one; centring then uses it, e.g. a 1920x1080 screen
		// gives (760, 415).
		setSize(400, 250);

		Dimension dim = getToolkit().getScreenSize();
		Rectangle abounds = getBounds();
		setLocation((dim.width - abounds.width) / 2,
				(dim.height - abounds.height) / 2);

		// The dialog is modal, so this call returns only after it closes.
		setVisible(true);
	}

}
