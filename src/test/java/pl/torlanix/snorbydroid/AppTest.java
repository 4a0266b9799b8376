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
		server.reset();
		device = new Device();
		device.launch();
	}

	/** Logs in through the login screen and returns the screen shown after it. */
	protected String login(String email, String password) {
		device.step("type txtUsername " + email);
		device.step("type txtPassword " + password);
		return device.step("tap btnLogin");
	}

	/** Logs in as the seed's administrator and downloads everything from the dashboard. */
	protected String adminWithData() {
		login("admin@snorby.example", "snorby");
		return device.step("menu action_download");
	}
}
