/*
 * Sends one protocol line per call: Protocol.format builds the escaped packet in memory, which is
 * then logged, copied to the wrapped stream and flushed.
 */
package auth.protocol;

import auth.sdk.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class AuthWriter {
    OutputStream out = null;

    public AuthWriter(OutputStream out) {
	this.out = out;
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

    private String underline() {
	return ("" + (char)0x1b + "[4m");
    }

    /**
     * Returns false instead of throwing when formatting or the stream fails, and logs the error
     * together with the stream's description.
     */
    public boolean write(String command, Hashtable param) {
	try {
	    ByteArrayOutputStream packet = Protocol.format(command, param);
	    Log.debug(underline() + packet.toString() + normal());
	    packet.writeTo(out);
	    out.flush();
	} catch (Exception e) {
	    Log.unexpectedError("during send to: " + out + " error=" + e);
	    return false;
	}

	return true;
    }
}
