package pl.torlanix.snorbydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;
import pl.torlanix.snorbydroid.model.ClassModel;

public class EventsTest extends AppTest {

	private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	/**
	 * The trailing space lets callers append classification_id and old_classification_id.
	 */
	private static final String CLASSIFY = "POST /events.php o=classify ip_src=172.16.5.9 ip_dst=10.0.0.8 signature=1 ";
	/**
	 * Toast for a change the server refused, matched verbatim.
	 */
	private static final String ERROR = "toast: Error. Please try again..";

	private int classOf(int eventId) {
		return db.getEvent(eventId).getClassification_id();
	}

	@Test
	public void eventsListSearchClassifyAndFavourite() {
		adminWithData();
		String s = device.step("tap button_events");
		assertTrue(s, s.contains(": 172.16.5.9 | 10.0.0.8 | ICMP Large ICMP Packet | 1 | 2026-12-05 06:06:06\n"));
		assertTrue(s, s.contains("203.0.113.7 | 10.0.0.8 | ICMP Large ICMP Packet | 2 |")
				&& s.contains("172.16.5.9 | 10.0.0.5 | ICMP PING NMAP | 2 |")
				&& s.contains("192.168.1.20 | 10.0.0.5 | ICMP PING | 3 |") && !s.contains("row 4") && !s.contains("198.51.100.4"));
		s = device.step("menu action_filter");
		assertTrue(s, s.contains("198.51.100.4 | 10.0.0.5 | ICMP PING NMAP | 1 |") && s.contains("192.168.1.20 | 10.0.0.9 | ICMP PING | 2 |")
				&& s.contains("203.0.113.7 | 10.0.0.8 | ICMP Large ICMP Packet | 1 |") && !s.contains("row 3") && !s.contains("172.16.5.9"));
		// Toggled back so the search runs over the unclassified list.
		device.step("menu action_filter");
		s = device.step("type inputSearch 172.16.5.9");
		assertTrue(s, s.contains(": 172.16.5.9 | 10.0.0.5") && !s.contains("row 2") && !s.contains("203.0.113.7"));

		s = tapRow(s, "172.16.5.9 | 10.0.0.8");
		assertTrue(s, s.startsWith("== Screen: EventsDetailsActivity\nsignature_name: ICMP Large ICMP Packet\nip_src: 172.16.5.9\n"
				+ "ip_dst: 10.0.0.8\ntimestamp: 2026-12-05 06:06:06\nnumber_of: 1\nspinner_class: Select from list\n"));
		s = device.step("menu action_save");
		assertTrue(s, s.contains("toast: SELECT CLASSIFICATION FROM LIST!") && s.contains("Screen: EventsDetailsActivity"));
		// Saving with the placeholder still chosen only toasts, and no classify request is sent.
		assertFalse(String.join("\n", server.requests()).contains("o=classify"));

		device.step("menu action_favorite");
		assertTrue(server.requests().contains("POST /events.php o=addfav event_sid=2 event_cid=6 user_id=1"));
		assertTrue(db.checkFavEvent("2", "6", "1"));
		// Once favourited, action_favorite is hidden or disabled, so the device refuses it.
		assertTrue(device.step("menu action_favorite").startsWith("refused: menu action_favorite"));
		assertTrue(shadowOf(device.current()).getOptionsMenu().findItem(R.id.action_unfavorite).isVisible());

		s = device.step("tap button_sig_details");
		assertTrue(s, s.contains("Screen: SignaturesDetailsActivity") && s.contains("sig_name: ICMP Large ICMP Packet\nsig_sid: 499\n"));
		device.step("back");

		// Position 3 is class id 3 in this seed, as the request shows; old_classification_id=0
		// because the event was unclassified.
		s = device.step("select spinner_class 3");
		assertTrue(s, s.contains("spinner_class: Reconnaissance"));
		s = device.step("menu action_save");
		assertTrue(server.requests().contains(CLASSIFY + "classification_id=3 old_classification_id=0"));
		// The saved event has left the default list; the refresh below shows it among classified
		// events.
		assertTrue(s, s.startsWith("== Screen: EventsActivity") && s.contains(": 203.0.113.7") && !s.contains("172.16.5.9 | 10.0.0.8"));
		device.step("menu action_filter");
		s = device.step("menu action_refresh");
		assertTrue(s, s.contains(": 172.16.5.9 | 10.0.0.8 | ICMP Large ICMP Packet | 1 |") && s.contains("toast: Update finished!"));
		assertEquals(3, classOf(12));

		device.step("back");
		s = device.step("tap button_myqueue");
		assertTrue(s, s.contains("172.16.5.9 | 10.0.0.8 | ICMP Large ICMP Packet | 1 | 2026-12-05 06:06:06"));
	}

	@Test
	public void packetDataTabs() {
		adminWithData();
		tapRow(device.step("tap button_events"), "172.16.5.9 | 10.0.0.8");
		String s = device.step("tap button_view_data");
		// Downloaded by the event's sid and cid, the same pair as the favourite request.
		assertTrue(server.requests().contains("POST /hexdata.php o=download event_sid=2 event_cid=6"));
		assertTrue(s, s.startsWith("== Screen: DataActivity\nip_ver: 4\nip_hlen: 5\nip_tos: 0\nip_len: 66\nip_id: 23100\n"
				+ "ip_flags: 0\nip_off: 0\nip_ttl: 52\nip_proto: 1\nip_csum: 29022\ntab 0: IP *\n"));
		s = device.step("tab 1");
		// The IP fields sit on a pager page that is no longer current, so the screen leaves them
		// out.
		assertTrue(s, s.contains("icmp_type: 8\nicmp_code: 0\nicmp_csum: 48255\nicmp_id: 2117\nicmp_seq: 9\n") && !s.contains("ip_ttl"));
		s = device.step("tab 2");
		assertTrue(s, s.contains("payload_hex: 48454C4C4F2046524F4D203137322E31362E352E39202D2D206269672070696E672074657374\n"
				+ "payload_ascii: HELLO FROM 172.16.5.9 -- big ping test\n"));
	}

	@Test
	public void classEventAllAndClassPositions() {
		adminWithData();
		// local rows: 7 = 203.0.113.7 -> 10.0.0.8 sig 1 class 0, 8 = the same with class 3, 12 = 172.16.5.9 -> 10.0.0.8 sig 1 class 0
		assertTrue(db.classEventAll("203.0.113.7", "10.0.0.8", "1", "4", "0"));
		assertEquals(4, classOf(7));
		assertEquals(3, classOf(8));
		assertEquals(0, classOf(12));
		assertEquals(0, classOf(3));

		List<String> labels = db.getClassLabels();
		List<ClassModel> classes = db.getAllClass();
		assertEquals("Select from list", labels.get(db.getClassPos(0)));
		// The labels hold one placeholder in front of every class, hence one more than
		// getAllClass. Each class id maps through getClassPos to its own name.
		assertEquals(classes.size() + 1, labels.size());
		for (ClassModel c : classes) assertEquals(c.getName(), labels.get(db.getClassPos(c.getId())));

		// a classified event opens with its class chosen
		device.step("tap button_events");
		String s = tapRow(device.step("menu action_filter"), "198.51.100.4");
		assertTrue(s, s.contains("ip_src: 198.51.100.4") && s.contains("spinner_class: Attempted Unauthorized Access"));
	}

	@Test
	public void serverRefusalLeavesLocalDataUnchanged() {
		adminWithData();
		// 203.0.113.7 -> 10.0.0.8: local event 7 in class 0 and event 8 already in class 3
		tapRow(device.step("tap button_events"), "203.0.113.7 | 10.0.0.8");
		// Deleting class 3 on the server makes the app's classify to class 3 fail.
		device.step("post http://db.server.example/classifications.php o=delete id=3");
		device.step("select spinner_class 3");
		String s = device.step("menu action_save");
		assertTrue(server.requests().contains("POST /events.php o=classify ip_src=203.0.113.7 ip_dst=10.0.0.8 signature=1 classification_id=3 old_classification_id=0"));
		assertTrue(s, s.contains(ERROR) && s.contains("Screen: EventsDetailsActivity"));
		assertEquals(0, classOf(7));
		assertEquals(3, classOf(8));

		// already a favourite on the server, not yet locally
		device.step("post http://db.server.example/events.php o=addfav event_sid=2 event_cid=2 user_id=1");
		s = device.step("menu action_favorite");
		assertTrue(s, s.contains(ERROR));
		assertFalse(db.checkFavEvent("2", "2", "1"));
		assertTrue(device.step("menu action_unfavorite").startsWith("refused: menu action_unfavorite"));
	}
}
