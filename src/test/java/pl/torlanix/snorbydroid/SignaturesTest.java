/*
 * Tests the signatures list, its filter and its details screen, then DatabaseHelper's search and
 * used-only queries on the seed. The filter hides signatures whose count column is 0, and the
 * details screen shows the class and priority looked up for each signature.
 */
package pl.torlanix.snorbydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;

public class SignaturesTest extends AppTest {

	@Test
	public void signaturesListFilterAndDetails() {
		adminWithData();
		String s = device.step("tap button_signatures");
		assertTrue(s, s.contains("row 0: ICMP Large ICMP Packet | 499 | 4\nrow 1: ICMP PING NMAP | 469 | 3\n"
				+ "row 2: ICMP PING | 384 | 5\nrow 3: ICMP redirect host | 472 | 0\n"));
		s = device.step("menu action_filter");
		// The used-only filter drops row 3, the signature with count 0.
		assertTrue(s, s.contains("row 2: ICMP PING | 384 | 5\n") && !s.contains("row 3:"));
		// Class and priority expected for rows 0 to 2 of the filtered list, in order.
		String[][] details = {{"bad-unknown", "HIGH"}, {"attempted-recon", "MEDIUM"}, {"misc-activity", "LOW"}};
		for (int i = 0; i < 3; i++) {
			s = device.step("row " + i);
			assertTrue(s, s.startsWith("== Screen: SignaturesDetailsActivity")
					&& s.contains("sig_class: " + details[i][0] + "\nsig_priority: " + details[i][1] + "\n"));
			device.step("back");
		}
		s = device.step("menu action_filter");
		assertTrue(s, s.contains("row 3: ICMP redirect host"));
		// a signature whose class is not (yet) in the local sig_class table
		new DatabaseHelper(RuntimeEnvironment.getApplication()).deleteAll("sig_class");
		s = device.step("row 0");
		assertTrue(s, s.contains("sig_class: NOT DEFINED\n"));
	}

	// DatabaseHelper's search patterns and used-only filter, on the downloaded seed
	@Test
	public void searchPatternsAndUsedOnly() {
		adminWithData();
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.updateSensor("2", "core");
		// After the local rename, getSensors matches "cor" in the name and "lan-i" in the
		// hostname.
		assertEquals(List.of("core"), db.getSensors("cor").stream().map(x -> x.getName()).collect(Collectors.toList()));
		assertEquals(List.of("core"), db.getSensors("lan-i").stream().map(x -> x.getName()).collect(Collectors.toList()));
		// All three hostnames contain "ids.snorby".
		assertEquals(3, db.getSensors("ids.snorby").size());
		assertEquals(List.of("Unauthorized Root Access", "Attempted Unauthorized Access"),
				db.getClass("Unauthorized").stream().map(x -> x.getName()).collect(Collectors.toList()));
		assertEquals(List.of("ICMP PING NMAP", "ICMP PING"),
				db.getSignatures("PING").stream().map(x -> x.getSig_name()).collect(Collectors.toList()));
		assertEquals(List.of("ICMP Large ICMP Packet", "ICMP PING NMAP", "ICMP PING"),
				db.getAllUSignatures().stream().map(x -> x.getSig_name()).collect(Collectors.toList()));
		// The redirect host signature has count 0, so the used-only search skips it while the
		// plain search finds it.
		assertEquals(0, db.getUSignatures("redirect").size());
		assertEquals(1, db.getSignatures("redirect").size());
	}
}
