/*
 * Base class for the app's Robolectric tests: before each test it starts and resets the scripted
 * server and launches a new Device, which shows the login screen. Subclasses drive the app through
 * text steps on device and check the screens those steps return, together with the server's
 * recorded requests. The helpers cover logging in, tapping a list row by its text, running steps
 * with the network unreachable, and logging in as the administrator with all data downloaded.
 */
package pl.torlanix.snorbydroid;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.device.Device;
import stub.server.SnorbyServer;

/**
 * Base of the app's tests: each test starts from the seed data on the server stand-in and a fresh
 * device with the login screen shown.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected SnorbyServer server;
	protected Device device;

	@Before
	public void startDevice() {
		server = SnorbyServer.start();
		// Reset runs before the device launches, so every test starts from the same server data
		// and request log.
		server.reset();
		device = new Device();
		device.launch();
	}

	/** Logs in through the login screen and returns the screen shown after it. */
	protected String login(String email, String password) {
		device.step("type txtUsername " + email);
		device.step("type txtPassword " + password);
		// The returned text is the screen shown after the login tap, which tests check for the
		// next screen.
		return device.step("tap btnLogin");
	}

	/** Taps the row of the shown list that holds the text (lists are ordered by local time stamps). */
	protected String tapRow(String screen, String text) {
		// Row lines look like "row 3: False Positive | 2". The text before the colon, "row 3", is
		// the step that taps that row.
		for (String line : screen.split("\n"))
			if (line.startsWith("row ") && line.contains(text))
				return device.step(line.substring(0, line.indexOf(':')));
		// The error message includes the whole screen to show what was listed instead.
		throw new AssertionError("no row with " + text + " in\n" + screen);
	}

	/** Runs the steps with the server out of reach: the proxy points at a closed port. */
	protected String offline(java.util.function.Supplier<String> steps) {
		// The current values are saved so they can be put back after the steps.
		String http = System.getProperty("http.proxyPort"), https = System.getProperty("https.proxyPort");
		System.setProperty("http.proxyPort", "1");
		System.setProperty("https.proxyPort", "1");
		try {
			// finally restores the ports even when a step or an assertion throws, so later steps
			// reach the server again.
			return steps.get();
		} finally {
			System.setProperty("http.proxyPort", http);
			System.setProperty("https.proxyPort", https);
		}
	}

	/** Logs in as the seed's administrator and downloads everything from the dashboard. */
	protected String adminWithData() {
		login("admin@snorby.example", "snorby");
		// Returns the screen after the dashboard's download menu action, with every local table
		// filled.
		return device.step("menu action_download");
	}
}
