/*
 * Checked, message-only exception that NavegacionDAO throws for database and stream failures.
 */
package DBAccess;

public class NavegacionDAOException extends Exception {

	public NavegacionDAOException(String message) {
		super(message);
	}

}
