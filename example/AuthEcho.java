/*
 * Echoes protocol messages: each one read from standard input is printed as its command and its
 * keys in sorted order, then written back to standard output. An unparseable message is reported
 * and skipped, and an empty map ends the loop.
 */
import auth.protocol.AuthReader;
import auth.protocol.AuthWriter;

import java.util.Arrays;
import java.util.Hashtable;

public class AuthEcho {

    public static void main(String[] args) throws Exception {
	AuthReader reader = new AuthReader(System.in);
	AuthWriter writer = new AuthWriter(System.out);

	while (true) {
	    Hashtable param = reader.read();
	    if (param == null) {
		System.out.println("refused: invalid message");
		continue;
	    }
	    if (param.isEmpty()) {
		break;
	    }
	    // Removing the command keeps it out of the printed keys and the echoed parameters.
	    String command = (String)param.remove("_command");
	    System.out.println(command);
	    Object[] keys = param.keySet().toArray();
	    Arrays.sort(keys);
	    for (int i = 0; i < keys.length; i++) {
		System.out.println("    " + keys[i] + "=" + param.get(keys[i]));
	    }
	    writer.write(command, param);
	}
    }
}
