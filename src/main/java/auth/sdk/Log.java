/*
 * Writes tagged messages to standard error; debug lines appear only when the system property
 * auth.debug is true.
 */
package auth.sdk;

public class Log {

    public static void debug(String message) {
	if (Boolean.getBoolean("auth.debug")) {
	    System.err.println("DEBUG: " + message);
	}
    }

    public static void unexpectedError(String message) {
	System.err.println("UNEXPECTED ERROR: " + message);
    }

    public static void clientError(String message) {
	System.err.println("CLIENT ERROR: " + message);
    }
}
