package com.elnovan.groupoffice.assistant.sites;

import com.elnovan.groupoffice.assistant.GOA;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

/**
 * One row per site of the list: its URL, which can be edited, and its username.
 */
public class SiteTableModel extends AbstractTableModel {
	
	/**
	 * The shared list itself, not a copy; changes made elsewhere show only after a fire...Changed
	 * call.
	 */
	private final SiteList siteList;
	
	public SiteTableModel(SiteList siteList) {
		this.siteList = siteList;
	}
	
	@Override
	public int getRowCount() {
		return siteList.size();
	}
	
	@Override
	public int getColumnCount() {
		// Column 0 is the URL and column 1 the username; every method here relies on that order.
		return 2;
	}
	
	@Override
	public String getColumnName(int column) {
		return GOA.lang.getString(column == 0 ? "txtUrl" : "txtUsername");
	}
	
	@Override
	public Object getValueAt(int row, int column) {
		Site site = siteList.get(row);
		return column == 0 ? site.getUri().toString() : site.getUsername();
	}
	
	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 0;
	}
	
	/**
	 * A URL that doesn't parse is logged and the site keeps its old one.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		try {
			// The column is not checked, since isCellEditable lets only column 0, the URL, be
			// edited.
			siteList.get(row).setUri(new URI((String) value));
		} catch (URISyntaxException ex) {
			Logger.getLogger(SiteTableModel.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
