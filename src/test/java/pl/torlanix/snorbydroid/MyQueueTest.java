/*
 * Exercises My Queue, the per-user favourites list: its download and search, unfavouriting from
 * the details screen, a refused delete, and offline opening of both event screens. Server state is
 * changed directly with post steps to set up each case. eventRequests() counts calls to
 * /events.php, so the offline test can prove that no download happened.
 */
package pl.torlanix.snorbydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;

public class MyQueueTest extends AppTest {

	private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	private static final String FAV_ROW = "203.0.113.7 | 10.0.0.8 | ICMP Large ICMP Packet | 1 | 2026-12-02 23:59:30";

	@Test
	public void myQueueListsSearchesAndUnfavourites() {
		adminWithData();
		// A second favourite is added on the server first, so the getfav download brings two rows.
		device.step("post http://db.server.example/events.php o=addfav event_sid=2 event_cid=6 user_id=1");
		String s = device.step("tap button_myqueue");
		assertTrue(server.requests().contains("POST /events.php o=getfav user_id=1"));
		assertTrue(s, s.contains(FAV_ROW) && s.contains("172.16.5.9 | 10.0.0.8 | ICMP Large ICMP Packet | 1 | 2026-12-05 06:06:06"));
		s = device.step("type inputSearch 203.0");
		assertTrue(s, s.contains("row 0: " + FAV_ROW) && !s.contains("row 1"));

		s = device.step("row 0");
		assertTrue(s, s.startsWith("== Screen: MyQueueDetailsActivity\nsignature_name: ICMP Large ICMP Packet\nip_src: 203.0.113.7\n"
				+ "ip_dst: 10.0.0.8\ntimestamp: 2026-12-02 23:59:30\nnumber_of: 1\nclassification: Reconnaissance\n"));
		s = device.step("menu action_unfavorite");
		assertTrue(server.requests().contains("POST /events.php o=delfav event_sid=2 event_cid=3 user_id=1"));
		// Unfavouriting returns to the list without the row and drops the local favourite.
		assertTrue(s, s.startsWith("== Screen: MyQueueActivity") && s.contains("row 0: 172.16.5.9") && !s.contains("203.0.113.7"));
		assertFalse(db.checkFavEvent("2", "3", "1"));
		// A direct getfav shows that the server no longer lists it.
		s = device.step("post https://db.server.example/events.php o=getfav user_id=1");
		assertTrue(s, s.contains("\"event_sid\":2") && !s.contains("203.0.113.7"));
	}

	@Test
	public void favouritesArePerUserAndRefusedDeleteKeepsThem() {
		adminWithData();
		assertTrue(db.checkFavEvent("2", "3", "1"));
		assertFalse(db.checkFavEvent("2", "3", "2"));
		// Favourites are per user: user 1 has the seeded one and user 2 has none, also through the
		// search variant.
		assertEquals(1, db.getFavEvents("1").size());
		assertEquals(0, db.getFavEvents("2").size());
		assertEquals(0, db.getFavEvents("203", "2").size());

		device.step("tap button_myqueue");
		device.step("row 0");
		// removed on the server by another client meanwhile
		device.step("post http://db.server.example/events.php o=delfav event_sid=2 event_cid=3 user_id=1");
		String s = device.step("menu action_unfavorite");
		assertTrue(s, s.contains("toast: Error. Please try again..") && s.contains("Screen: MyQueueDetailsActivity"));
		assertTrue(db.checkFavEvent("2", "3", "1"));
	}

	@Test
	public void offlineScreensShowLocalCopyOrToast() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored later; a null active network means offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		login("admin@snorby.example", "snorby");
		shadowOf(cm).setActiveNetworkInfo(null);
		String s = device.step("tap button_events");
		assertTrue(s, s.contains("toast: No Internet Connection! \nPlease connect to internet to get data.") && !s.contains("row 0"));
		device.step("back");
		s = device.step("tap button_myqueue");
		assertTrue(s, s.contains("toast: No Internet Connection! \nPlease connect to internet to get data.") && !s.contains("row 0"));
		device.step("back");
		// A value of 1 means no /events.php request at all (see eventRequests).
		assertEquals(1, eventRequests());

		// first open online downloads the events and My Queue
		shadowOf(cm).setActiveNetworkInfo(online);
		s = device.step("tap button_events");
		assertTrue(s, s.contains("toast: No Local Data! \nDownloading update from server.") && s.contains("row 3: 192.168.1.20"));
		device.step("back");

		int requests = eventRequests();
		shadowOf(cm).setActiveNetworkInfo(null);
		s = device.step("tap button_events");
		assertTrue(s, s.contains("toast: No Internet Connection! \nLoading local copy of data.") && s.contains("row 3: 192.168.1.20"));
		device.step("back");
		s = device.step("tap button_myqueue");
		// My Queue was never opened online here, yet its local copy holds FAV_ROW, so the events
		// download filled the favourites too.
		assertTrue(s, s.contains("toast: No Internet Connection! \nLoading local copy of data.") && s.contains("row 0: " + FAV_ROW));
		assertEquals(requests, eventRequests());
	}

	private int eventRequests() {
		// split with limit -1 keeps trailing empty pieces, so the result is matches + 1: two
		// requests give 3, and none gives 1.
		return String.join("\n", server.requests()).split("/events.php", -1).length;
	}
}
