/*
 * Defines the user interaction that signing needs: obtaining a password.
 */
package kz.synevik.ncamodule.osgi.services;

public interface GuiService {

	/**
	 * Returns the entered password, or null if the user cancelled; createKeyLoader turns null into
	 * AbortException.
	 */
	public abstract String openSignDataDialog();
}
