/*
 * Reads one request line at a time from a byte stream, decoding the bytes as ISO-8859-1. Each line
 * is logged for debugging and passed to Protocol.parse, which turns it into a key/value table.
 */
package auth.protocol;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class AuthReader {
    BufferedReader in = null;

    /**
     * Any failure to build the reader is logged and rethrown as a plain Exception whose message
     * starts with "panic:".
     */
    public AuthReader(InputStream stream) throws Exception {
	try {
	    in = new BufferedReader(new InputStreamReader(stream, "8859_1"));
	} catch (UnsupportedEncodingException ue) {
	    Log.unexpectedError("AuthReader: " + ue);
	    throw new Exception("panic:" + ue);
	} catch (IOException ie) {
	    Log.unexpectedError("AuthReader: " + ie);
	    throw new Exception("panic:" + ie);
	}
    }

    private String bold() {
	return ("" + (char)0x1b + "[1m");
    }

    private String inverse() {
	return ("" + (char)0x1b + "[7m");
    }

    private String normal() {
	return ("" + (char)0x1b + "[0m");
    }

    public Hashtable read() throws IOException {
	Hashtable param = null;

	// At end of stream readLine gives null, and parse turns that into an empty table rather than
	// null.
	String input = in.readLine();

	Log.debug(bold() + "AuthReader read: \"" + input + "\"" + normal());

	param = Protocol.parse(input);

	return param;
    }
}
