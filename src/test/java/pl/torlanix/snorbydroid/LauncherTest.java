/*
 * Checks that launching the app shows LoginActivity with its btnLogin field printed.
 */
package pl.torlanix.snorbydroid;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LauncherTest extends AppTest {

	@Test
	public void launcherShowsLoginScreen() {
		String screen = device.screen();
		assertTrue(screen, screen.startsWith("== Screen: LoginActivity"));
		assertTrue(screen, screen.contains("btnLogin: "));
	}
}
