// Stand-in for the platform's logger: writes to standard error.
package kd.bos.logging;

public class Log {
	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void error(String message) {
		System.err.println("ERROR " + name + ": " + message);
	}

	public void error(String message, Throwable cause) {
		error(message + " " + cause);
	}
}
