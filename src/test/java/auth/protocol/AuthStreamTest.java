/*
 * Sends a message through AuthWriter and reads it back with AuthReader over byte streams, and
 * checks that write reports a failing stream by returning false.
 */
package auth.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class AuthStreamTest {

    @Test
    public void writeThenReadGivesTheMessageBack() throws Exception {
	Hashtable sent = new Hashtable();
	sent.put(RegisterKeys.usernameKey, "alice smith");
	sent.put(RegisterKeys.tokenSetKey, "t=1\\2");
	sent.put(RegisterKeys.quickloginKey, "true");
	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	assertTrue(new AuthWriter(stream).write(RegisterKeys.authKey, sent));

	AuthReader reader =
	    new AuthReader(new ByteArrayInputStream(stream.toByteArray()));
	// The reader adds the command under "_command", so the expected map is the sent one plus that
	// key.
	Hashtable expected = new Hashtable(sent);
	expected.put("_command", RegisterKeys.authKey);
	assertEquals(expected, reader.read());
	// Once the bytes are used up, read gives an empty map rather than null.
	assertTrue(reader.read().isEmpty());
    }

    @Test
    public void writeToFailingStreamReturnsFalse() {
	OutputStream broken = new OutputStream() {
	    public void write(int b) throws IOException {
		throw new IOException("closed");
	    }
	};
	// The stream's IOException is not thrown; write returns false instead.
	assertFalse(new AuthWriter(broken).write("auth", new Hashtable()));
    }
}
