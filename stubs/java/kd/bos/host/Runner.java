// The runner: plays the host for one user, reading commands from standard input (mvn exec:java -Dexec.args=DATA.json).
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class Runner {
	public static void main(String[] args) throws IOException {
		Host host = new Host(args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		boolean typed = System.console() != null;
		for (;;) {
			if (typed) {
				out.print("> ");
			}
			String line = in.readLine();
			if (line == null) {
				break;
			}
			if (!typed && !line.trim().isEmpty() && !line.trim().startsWith("#")) {
				out.println("> " + line.trim());
			}
			String result = host.exec(line);
			if (!result.isEmpty()) {
				out.println(result);
			}
		}
	}
}
