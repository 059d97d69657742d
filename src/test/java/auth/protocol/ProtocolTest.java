/*
 * Checks Protocol's line format: format writes the command, escaped key=value pairs and a newline,
 * and parse rebuilds the map with the command under "_command".
 */
package auth.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class ProtocolTest {

    private static String format(String command, Hashtable param)
	throws Exception {
	return Protocol.format(command, param).toString("8859_1");
    }

    @Test
    public void formatEscapesKeysAndValuesOnOneLine() throws Exception {
	Hashtable param = new Hashtable();
	param.put("a b", "x=y\\z\r\n");
	// Space, '=', CR and LF become a backslash and three octal digits, and a backslash is doubled.
	assertEquals("auth a\\040b=x\\075y\\\\z\\015\\012\n",
		     format("auth", param));
	assertEquals("auth\n", format("auth", null));
    }

    @Test
    public void formatSendsOverlongRedirectPropsEmpty() throws Exception {
	Hashtable param = new Hashtable();
	param.put("redirectProps", "x".repeat(512));
	assertEquals("auth redirectProps=" + "x".repeat(512) + "\n",
		     format("auth", param));
	param.put("redirectProps", "x".repeat(513));
	// A 512-character value still goes through, but at 513 characters it is sent empty.
	assertEquals("auth redirectProps=\n", format("auth", param));
    }

    @Test
    public void parseDecodesCommandPairsAndFlags() {
	Hashtable param = Protocol.parse(
	    "auth username=alice\\040smith tokenSet=a\\075b\\\\c\\015\\012"
	    + " quicklogin");
	assertEquals("auth", param.get("_command"));
	assertEquals("alice smith", param.get("username"));
	assertEquals("a=b\\c\r\n", param.get("tokenSet"));
	assertEquals("true", param.get("quicklogin"));
	assertEquals(4, param.size());
	assertTrue(Protocol.parse(null).isEmpty());
    }

    @Test
    public void parseRefusesInvalidOrRepeatedKey() {
	assertNull(Protocol.parse("auth =oops"));
	assertNull(Protocol.parse("auth a=1 a=2"));
	// An empty key, a repeated key or a whitespace-only line makes parse return null.
	assertNull(Protocol.parse(" \t"));
    }

    @Test
    public void parseSpreadsRedirectProps() throws Exception {
	Hashtable param = Protocol.parse("auth redirectProps=x\\0751\\040y\\0752");
	assertEquals("1", param.get("x"));
	assertEquals("2", param.get("y"));
	// The decoded redirectProps value is parsed as pairs that take its place in the map.
	assertFalse(param.containsKey("redirectProps"));

	param = Protocol.parse("auth x=0 redirectProps=x\\0751\\040y\\0752");
	assertEquals("0", param.get("x"));
	// An explicit x keeps its value, and y from redirectProps is not added either.
	assertFalse(param.containsKey("y"));

	param = Protocol.parse("auth redirectProps=x\\0751\\\\");
	// Decoded, the inner text is x=1 followed by a lone backslash, which still yields x=1.
	assertEquals("1", param.get("x"));

	Hashtable sent = new Hashtable();
	sent.put("redirectProps", "note=a\r\nb");
	// trim drops the newline that format appends, and CR and LF in the nested value survive the
	// round trip.
	param = Protocol.parse(format("auth", sent).trim());
	assertEquals("a\r\nb", param.get("note"));
    }
}
