/*
 * Covers login, the session that survives a relaunch, logout and the About screen, using AppTest's
 * login helper and device steps. Each test reads MainActivity's printed labels and the exact POST
 * lines the server recorded. Logout is checked against the six local tables that adminWithData()
 * fills.
 */
package pl.torlanix.snorbydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;
import stub.device.Device;

public class LoginTest extends AppTest {

	@Test
	public void adminLogsInAndStaysLoggedIn() {
		String screen = login("admin@snorby.example", "snorby");
		assertTrue(screen, screen.startsWith("== Screen: MainActivity"));
		assertTrue(screen, screen.contains("lblName: Name: Admin (1)\n"));
		assertTrue(screen, screen.contains("lblEmail: Email: admin@snorby.example\n"));
		assertTrue(screen, screen.contains("lblAdmin: Administrator\n"));
		assertTrue(server.requests().contains("POST /login.php email=admin@snorby.example password=snorby"));
		// starting the app again skips the login screen
		screen = new Device().launch();
		assertTrue(screen, screen.startsWith("== Screen: MainActivity"));
		assertTrue(screen, screen.contains("lblName: Name: Admin (1)\n"));
	}

	@Test
	public void refusedAndEmptyLoginsStayOnLoginScreen() {
		String screen = login("admin@snorby.example", "wrong");
		assertTrue(screen, screen.startsWith("== Screen: LoginActivity"));
		// The expected toast comes from the app's own string resource, so its wording may change
		// without breaking the test.
		assertTrue(screen, screen.contains("toast: " + RuntimeEnvironment.getApplication().getString(R.string.login_failed) + "\n"));
		// The refused login still made one request.
		assertEquals(server.requests().toString(), 1, server.requests().size());

		// an empty field: a toast, and nothing sent
		screen = login("admin@snorby.example", "");
		assertTrue(screen, screen.startsWith("== Screen: LoginActivity"));
		assertTrue(screen, screen.contains("toast: Please enter email and password\n"));
		screen = login("", "snorby");
		assertTrue(screen, screen.contains("toast: Please enter email and password\n"));
		// Still one request: empty fields are caught before anything is sent.
		assertEquals(server.requests().toString(), 1, server.requests().size());
	}

	@Test
	public void logoutWipesLocalTablesAndSession() {
		adminWithData();
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		String[] tables = {"sig_class", "sensor", "signature", "classifications", "events", "favorites"};
		// Each table must be non-empty first, so that the zero counts after logout prove a wipe.
		for (String t : tables) assertTrue(t, db.getCount(t) > 0);
		String screen = device.step("menu action_logout");
		assertTrue(screen, screen.startsWith("== Screen: LoginActivity"));
		for (String t : tables) assertEquals(t, 0, db.getCount(t));
		// the next user sees their own details, without "Administrator"
		screen = login("analyst@snorby.example", "analyst");
		assertTrue(screen, screen.contains("lblName: Name: Analyst (2)\n"));
		assertTrue(screen, screen.contains("lblEmail: Email: analyst@snorby.example\n"));
		// The analyst sees no Administrator label.
		assertFalse(screen, screen.contains("Administrator"));
	}

	@Test
	public void aboutShowsNameVersionAndText() {
		login("admin@snorby.example", "snorby");
		String screen = device.step("menu action_about");
		assertTrue(screen, screen.startsWith("== Screen: About"));
		assertTrue(screen, screen.contains("textView: SnorbyDroid 1.0\n"));
		assertTrue(screen, screen.contains("textView2: Snorby on the phone"));
	}
}
