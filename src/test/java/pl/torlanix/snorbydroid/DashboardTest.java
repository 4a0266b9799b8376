/*
 * Tests the dashboard through the app's local database and the server's request log. It covers
 * full download, incremental refresh, the statistics bar graph with the Gravatar request,
 * registering for notifications through the settings checkbox, and starting from a stored session.
 * Counts are compared with the seed data, and requests are matched by their text prefix.
 */
package pl.torlanix.snorbydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.echo.holographlibrary.BarGraph;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;
import pl.torlanix.snorbydroid.model.ClassModel;
import pl.torlanix.snorbydroid.model.SensorModel;
import pl.torlanix.snorbydroid.utils.SessionManager;
import stub.device.Device;

public class DashboardTest extends AppTest {

	/**
	 * This opens the same application database the app writes to, so assertions read the app's own
	 * rows.
	 */
	private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

	/**
	 * Counts recorded requests whose text starts with the prefix.
	 */
	private long requests(String prefix) {
		return server.requests().stream().filter(r -> r.startsWith(prefix)).count();
	}

	private void assertSeedCounts() {
		// seed.json: 4 sig classes, 3 sensors, 4 signatures, 5 classifications,
		// 7 (ip_src, ip_dst, signature, classification) event groups, 1 favourite of user 1
		int[] expected = {4, 3, 4, 5, 7, 1};
		String[] tables = {"sig_class", "sensor", "signature", "classifications", "events", "favorites"};
		for (int i = 0; i < tables.length; i++) assertEquals(tables[i], expected[i], db.getCount(tables[i]));
	}

	@Test
	public void downloadFillsAllTablesAndReplacesOldRows() {
		adminWithData();
		// The first download has already run in adminWithData, so running a second one with the
		// same counts shows old rows are replaced, not added.
		assertSeedCounts();
		// stamps keep ASCII digits whatever the device's locale
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		try {
			// The second download runs under the Arabic locale, which is restored in finally.
			device.step("menu action_download");
		} finally {
			Locale.setDefault(locale);
		}
		assertSeedCounts();
		String last = db.getLastUpdate("events");
		// The stamp must be 19 characters of ASCII digits in the date-time pattern.
		assertTrue(last, last.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// One events download per download action gives two.
		assertEquals(2, requests("POST /events.php o=download"));
	}

	/** Every classification and sensor row with its stamp, keyed by table and id. */
	private Map<String, String> rows() {
		// A TreeMap sorts by key, so two snapshots compare equal when rows and stamps match.
		Map<String, String> m = new TreeMap<String, String>();
		for (ClassModel c : db.getAllClass())
			m.put("class " + c.getId(), c.getName() + "|" + c.getDescription() + "|" + c.getCreated_at());
		for (SensorModel s : db.getAllSensors())
			m.put("sensor " + s.getSid(), s.getName() + "|" + s.getHostname() + "|" + s.getCreated_at());
		return m;
	}

	@Test
	public void refreshMergesOnlyRowsChangedSinceLastUpdate() throws Exception {
		login("admin@snorby.example", "snorby");
		// empty tables: the update starts at the default date
		device.step("menu action_refresh");
		// With nothing stored yet, the refresh asks for changes from the default start stamp.
		assertTrue(server.requests().contains("POST /classifications.php o=update start=2000-01-01 12:00:00"));
		device.step("menu action_download");
		Map<String, String> before = rows();
		// The stamps saved here are the ones the next refresh must send and keep.
		String start = db.getLastUpdate("classifications");
		String sigStamps = db.getLastUpdate("sig_class") + db.getLastUpdate("signature");
		// The server changes one class and one sensor, acting as another client.
		device.step("post http://db.snorby.example/classifications.php o=edit id=2 name=Probing description=Changed");
		device.step("post http://db.snorby.example/sensors.php o=edit sid=3 name=remote");
		device.step("menu action_refresh");

		// The refresh sends the last stored stamp as its start.
		assertTrue(server.requests().contains("POST /classifications.php o=update start=" + start));
		assertEquals("Probing", db.getClass(2).getName());
		assertEquals("Changed", db.getClass(2).getDescription());
		assertEquals("remote", db.getSensor(3).getName());
		Map<String, String> after = rows();
		// With the two changed rows removed, every other row, its stamp included, must be
		// untouched, so only changed rows were merged.
		before.remove("class 2");
		before.remove("sensor 3");
		after.remove("class 2");
		after.remove("sensor 3");
		assertEquals(before, after);
		// The refresh leaves the sig_class and signature stamps unchanged.
		assertEquals(sigStamps, db.getLastUpdate("sig_class") + db.getLastUpdate("signature"));
		// Counts matching the seed show the merge added no duplicates.
		assertSeedCounts();
	}

	@Test
	public void dashboardShowsServerStatsAndGravatar() throws Exception {
		String screen = login("admin@snorby.example", "snorby");
		// seed.json: priority 1 (High) 4 events, priority 2 (Medium) 3, priority 3 (Low) 5
		assertTrue(screen, screen.contains("bargraph: High=4 | Medium=3 | Low=5\n"));
		// %032x prints the MD5 of the email as 32 lowercase hex digits, padding leading zeros.
		// BigInteger(1, md5) keeps the value positive.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("admin@snorby.example".getBytes(StandardCharsets.UTF_8));
		// Exactly one avatar request is made at login.
		assertEquals(1, requests(String.format("GET /avatar/%032x.jpg", new BigInteger(1, md5))));

		// menu Stats draws the bars again from a new stats.php answer
		((BarGraph) device.current().findViewById(R.id.bargraph)).setBars(new ArrayList<>());
		long stats = requests("POST /stats.php o=get");
		screen = device.step("menu action_stats");
		// Exactly one new stats request per menu action.
		assertEquals(stats + 1, requests("POST /stats.php o=get"));
		assertTrue(screen, screen.contains("bargraph: High=4 | Medium=3 | Low=5\n"));
	}

	@Test
	public void notificationsFollowTheSettingsCheckbox() {
		login("admin@snorby.example", "snorby");
		List<String> reg = new ArrayList<>();
		for (String r : server.requests()) if (r.startsWith("POST /register.php ")) reg.add(r);
		// Login registers exactly once, and the request includes the user's name and email.
		assertEquals(server.requests().toString(), 1, reg.size());
		assertTrue(reg.get(0), reg.get(0).startsWith("POST /register.php name=Admin email=admin@snorby.example regId="));
		// regId is everything after "regId=", whose length is 6.
		String regId = reg.get(0).substring(reg.get(0).indexOf("regId=") + 6);
		assertTrue(regId, !regId.isEmpty());
		assertTrue(server.requests().contains("POST /register_status.php regId=" + regId));
		// A successful registration leaves the checkbox preference true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("notify_checkBox", false));

		String screen = device.step("menu action_settings");
		assertTrue(screen, screen.startsWith("== Screen: Settings") && screen.contains("pref notify_checkBox: Notifications = true\n"));
		screen = device.step("pref notify_checkBox");
		assertTrue(screen, screen.contains("= false\n"));
		// Unchecking sends a removal for the same regId, after which the server reports status
		// false.
		assertTrue(server.requests().contains("POST /register_remove.php regId=" + regId));
		String status = "post https://sync.example/register_status.php regId=" + regId;
		assertTrue(device.step(status).contains("\"status\":false"));

		// no answer from the server: the checkbox goes back
		screen = offline(() -> device.step("pref notify_checkBox"));
		// When the server cannot be reached, the checkbox goes back to false and the error toast
		// is shown.
		assertTrue(screen, screen.contains("= false\ntoast: Error. Please try again.."));

		device.step("pref notify_checkBox");
		// Checking the box again repeats the login's registration request exactly, so it appears
		// twice.
		assertEquals(2, server.requests().stream().filter(r -> r.equals(reg.get(0))).count());
		assertTrue(device.step(status).contains("\"status\":true"));
		screen = offline(() -> device.step("pref notify_checkBox"));
		// A failed uncheck while offline leaves the box true, with the same toast.
		assertTrue(screen, screen.contains("= true\ntoast: Error. Please try again.."));
	}

	// the app started again with a stored session: a user without a name still registers, and the
	// dashboard opens when the server cannot be reached
	@Test
	public void storedSessionStartsWithoutNameAndOffline() {
		// The session is stored before the new Device is created, so launch skips the login
		// screen.
		new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("", "admin@snorby.example", "1", "1");
		device = new Device();
		assertTrue(device.launch().startsWith("== Screen: MainActivity"));
		// An empty stored name is still sent, as "name=".
		assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.startsWith("POST /register.php name= email=admin@snorby.example regId=")));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("notify_checkBox", false));
		// A launch with the server unreachable still opens MainActivity and keeps the checkbox
		// true.
		String screen = offline(() -> new Device().launch());
		assertTrue(screen, screen.startsWith("== Screen: MainActivity"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("notify_checkBox", false));
	}
}
