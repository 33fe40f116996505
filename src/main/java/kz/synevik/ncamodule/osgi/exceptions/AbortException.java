/*
 * Signals that the user cancelled the password dialog.
 */
package kz.synevik.ncamodule.osgi.exceptions;

public class AbortException extends Exception {

}
