/*
 * Tests the sensors list, its search by hostname, and renaming through SensorsEditActivity. Each
 * test checks the edit request the server got and the name left in the local sensor table, both
 * when the server accepts the rename and when it refuses it.
 */
package pl.torlanix.snorbydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;
import pl.torlanix.snorbydroid.model.SensorModel;

public class SensorsTest extends AppTest {

	@Test
	public void sensorsListSearchAndRename() {
		adminWithData();
		String s = device.step("tap button_sensors");
		// Rows print name | hostname | a count; the vpn sensor's count is 0.
		assertTrue(s, s.contains("row 0: dmz | dmz-ids.snorby.example | 6\nrow 1: lan | lan-ids.snorby.example | 6\n"
				+ "row 2: vpn | vpn-ids.snorby.example | 0\n"));
		s = device.step("type inputSearch lan-ids");
		// The search matches hostname fragments, and only the lan sensor is left.
		assertTrue(s, s.contains("row 0: lan | lan-ids") && !s.contains("row 1:"));
		s = device.step("row 0");
		assertTrue(s, s.startsWith("== Screen: SensorsEditActivity") && s.contains("sensor_name: lan\n"));
		device.step("type sensor_name core");
		s = device.step("tap button_save");
		assertTrue(s, s.startsWith("== Screen: SensorsActivity") && s.contains("toast: Sensor updated")
				&& s.contains("row 0: core | lan-ids.snorby.example | 6"));
		assertTrue(server.requests().toString(), server.requests().contains("POST /sensors.php o=edit sid=2 name=core"));
		// The lan sensor, sid 2 in the request, is renamed in the local copy too.
		assertEquals("core", new DatabaseHelper(RuntimeEnvironment.getApplication()).getSensor(2).getName());
	}

	// the sensor is gone on the server (another client) while the local copy still lists it
	@Test
	public void renameRefusedByServerIsUndone() {
		adminWithData();
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Sid 9 exists only locally, so the server answers the edit with "Unknown sensor" and the
		// local name must stay "old".
		db.addSensor(new SensorModel(9, "old", "old-ids.snorby.example", 0, "2026-12-01 00:00:00"));
		device.step("tap button_sensors");
		device.step("type inputSearch old-ids");
		device.step("row 0");
		device.step("type sensor_name renamed");
		String s = device.step("tap button_save");
		assertTrue(s, s.startsWith("== Screen: SensorsEditActivity") && s.contains("toast: Unknown sensor"));
		assertTrue(server.requests().contains("POST /sensors.php o=edit sid=9 name=renamed"));
		assertEquals("old", db.getSensor(9).getName());
	}
}
