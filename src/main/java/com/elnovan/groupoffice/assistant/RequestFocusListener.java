package com.elnovan.groupoffice.assistant;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Puts the focus in the component that it listens to as soon as that is shown, e.g. the password
 * field of LoginDialog.
 */
public class RequestFocusListener implements AncestorListener {
	
	@Override
	public void ancestorAdded(AncestorEvent event) {
		// ancestorAdded fires when the component joins a shown hierarchy. requestFocusInWindow can
		// still fail if the window cannot take focus.
		event.getComponent().requestFocusInWindow();
	}
	
	@Override
	public void ancestorRemoved(AncestorEvent event) {
	}
	
	@Override
	public void ancestorMoved(AncestorEvent event) {
	}
}
