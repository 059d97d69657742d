/*
 * Encodes and decodes a single-line text protocol: a command word, then space-separated key=value
 * pairs, then a newline. format escapes characters that would break a pair into backslash
 * sequences. parse splits the line on spaces and tabs, undoes the escapes with getCanonical, and
 * rejects empty and duplicate keys. A redirectProps value is itself a set of pairs, and its pairs
 * are expanded into the same table.
 */
package auth.protocol;

import auth.sdk.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Protocol {

    /**
     * Splits the decoded redirectProps value into more pairs, where a bare word gets the value
     * "true". On an empty key, or a key already in param, it logs and returns before putAll, so
     * none of the set is added while parse carries on.
     */
    private static void addRedirectPropsValues(String set,
					       Hashtable param) {
	Hashtable redirProps = new Hashtable();
	String convertedSet = processEscapes(set);
	StringTokenizer st1 = new StringTokenizer(convertedSet, " ");
	while (st1.hasMoreTokens()) {
	    String keyValue = st1.nextToken();
	    int index = keyValue.indexOf("=");
	    String key;
	    String value;
	    if (index < 0) {
		key = keyValue;
		value = "true";
	    } else if (index == 0) {
		Log.clientError("invalid key: " + keyValue);
		return;
	    } else {
		key = keyValue.substring(0, index);
		value = getCanonical(keyValue.substring(index + 1));
	    }
	    if (param.containsKey(key)) {
		// duplicate keys are not allowed
		Log.clientError("duplicate key: " + key);
		return;
	    }
	    redirProps.put(key, value);
	}
	param.putAll(redirProps);
    }

    /**
     * Pairs come out in Hashtable enumeration order, so their order on the wire is not fixed, and
     * a null table sends only the command. Any failure is rethrown as IOException.
     */
    public static ByteArrayOutputStream format(String command, 
					       Hashtable param) throws IOException {

	ByteArrayOutputStream packet = new ByteArrayOutputStream(1500);

	try {
	    BufferedWriter out = 
		new BufferedWriter(new OutputStreamWriter(packet, "8859_1"));

	    out.write(command);
		  
	    if (param == null) {
		// we are done
	    } else {
		Enumeration e = param.keys();
		while (e.hasMoreElements()) {
		    String p = (String)e.nextElement();
		    String v = (String)param.get(p);
		    // A redirectProps value longer than 512 characters is sent as an empty value.
		    if (p.equals("redirectProps") 
			&& v.length() > 512) {
			v = "";
			Log.unexpectedError(
					    "protocolViolation: The length of "
					    + "the redirectProps is exceeded "
					    + "512 bytes, hence redirectProps "
					    + "is set to NULL");
		    }
		    out.write(" ");
		    putCanonical(out, p);
		    out.write("=");
		    putCanonical(out, v);
		}
	    }
	    out.write("\n");
	    out.flush();

	} catch (Exception e) {
	    throw new IOException("format failed");
	}
	return packet;
    }

    /**
     * Reverses putCanonical. A doubled or trailing backslash gives one backslash, a backslash
     * followed by a digit starts an octal escape read by getOctal, and a backslash followed by
     * anything else drops both characters. Example: "a\040b" reads 0, 4, 0 as 0*8+4=4 and then
     * 4*8+0=32, giving "a b".
     */
    private static String getCanonical(String data) {
	if (null == data) {
	    return null;
	}
	PushbackReader pbr = 
	    new PushbackReader(new StringReader(data));

	StringWriter out = new StringWriter();
	try {
	    int c;
	    while ((c = pbr.read()) != -1) {
		switch (c) {
		case '\\':
		    c = pbr.read();
		    if (c == -1 || c == '\\') {
			out.write('\\');
			break;
		    }
		    if (Character.isDigit((char)c)) {
			pbr.unread(c);
			String ch = getOctal(pbr);
			if (ch != null) {
			    out.write(ch.charAt(0));
			}
		    }
		    break;
		default:
		    out.write(c);
		    break;
		}
	    }
	} catch (Exception e) {
	    Log.unexpectedError("Impossible error in putCanonical");
	    return null;
	}
	out.flush();
	return out.toString();
    }

    /**
     * Reads up to three octal digits and pushes back the first non-octal one so the caller reads
     * it next. A result of zero, including when no digit was read, yields a space.
     */
    private static String getOctal(PushbackReader pbr) {
	byte[] out = new byte[1];
	out[0] = 0;

	int i = 1;
	int la;
	for ( ; i <= 3; i++) {
	    try {
		la = pbr.read();
	    } catch (IOException e) {
		la = -1;
	    }
	    if (la == -1) {
		break;
	    }
	    switch (la) {
	    case '0':
	    case '1':
	    case '2':
	    case '3':
	    case '4':
	    case '5':
	    case '6':
	    case '7':
		out[0] = (byte)(out[0]*8 + Character.digit((char)la, 8));
		break;
	    default:
		try {
		    pbr.unread(la);
		} catch (IOException e) {
		    Log.unexpectedError("cannot pushback");
		}
		i = 4;
		break;
	    }
	}

	if (out[0] == 0) {
	    out[0] = ' ';
	}

	try {
	    return new String(out, "8859_1");
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Returns an empty table for null input, and null for a blank line, an empty key or a
     * duplicate key. The command word is stored under _command.
     */
    public static Hashtable parse(String input) {
	Hashtable param = new Hashtable();
	  
	if (input == null) {
	    return param;
	}
	StringTokenizer st = new StringTokenizer(input, " \t");
	if (!st.hasMoreTokens()) {
	    Log.clientError("missing command");
	    return null;
	}
	String command = st.nextToken();
	param.put("_command", command);

	while (st.hasMoreTokens()) {
	    String keyValue = st.nextToken();
	    String key = null;
	    String value = "true";

	    int index = keyValue.indexOf('=');

	    if (index < 0) {
		// a bare key is treated as a flag
		key = keyValue;
		value = "true";
	    } else if (index == 0) {
		Log.clientError("invalid key: " + keyValue);
		return null;
	    } else {
		key = keyValue.substring(0, index);
		value = getCanonical(keyValue.substring(index + 1));
		if (key.equals("redirectProps")) {
		    addRedirectPropsValues(value, param);
		    continue;
		}
	    }
	    if (param.containsKey(key)) {
		// duplicate keys are not allowed
		Log.clientError("duplicate key: " + key);
		return null;
	    } else {
		param.put(key, value);	      
	    }
	}//end while
	return param;
    }

    /**
     * Decodes backslash escapes of one to three octal digits, stopping before a value would exceed
     * 255, and turns a zero or missing value into a space. Example: "x\101y" reaches 65 after
     * three digits, so the output is "xAy".
     */
    private static String processEscapes(String set) {
	StringBuffer processed = new StringBuffer();
	for (int i = 0; i < set.length(); i++) {
	    char ch = set.charAt(i);
	    if (ch == '\\') {
		int value = 0;
		int count = 0;
		i++;
		ch = (i < set.length()) ? set.charAt(i) : 0;
		while ((ch >= '0') && (ch <= '7')) {
		    int temp = (value * 8) + (ch - '0');
		    if (temp > 255) {
			break;
		    }
		    value = temp;
		    count++;
		    if (count >= 3) {
			break;
		    }
		    i++;
		    ch = (i < set.length()) ? set.charAt(i) : 0;
		}
		// A short escape leaves i on the first non-digit, so stepping back lets the outer loop
		// append that character.
		if (count > 0 && count < 3) {
		    // the character after a short escape is not part of it
		    i--;
		}
		if (value == 0) {
		    value = ' ';
		}
		ch = (char)value;
	    }
	    processed.append(ch);
	}
	return processed.toString();
    }

    /**
     * Escapes spaces, equals signs and line breaks so a value never contains a separator that
     * parse would split on. Backslashes are doubled so getCanonical can tell them apart from
     * escapes.
     */
    private static void putCanonical(BufferedWriter out, String data) {
	try {
	    for (int i = 0; i < data.length(); i++) {
		int c = data.charAt(i);
		switch (c) {
		case ' ':
		    out.write('\\');
		    out.write('0');
		    out.write('4');
		    out.write('0');
		    break;
		case '=':
		    out.write('\\');
		    out.write('0');
		    out.write('7');
		    out.write('5');
		    break;
		case '\\':
		    out.write('\\');
		    out.write('\\');
		    break;
		case '\r':
		    out.write('\\');
		    out.write('0');
		    out.write('1');
		    out.write('5');
		    break;
		case '\n':
		    out.write('\\');
		    out.write('0');
		    out.write('1');
		    out.write('2');
		    break;
		default:
		    out.write(c);
		    break;
		}
	    }
	} catch (Exception e) {
	    Log.unexpectedError("Impossible error in putCanonical");
	}
    }
}
