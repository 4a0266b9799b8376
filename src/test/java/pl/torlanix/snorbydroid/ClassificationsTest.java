/*
 * Tests the classification screens against the local database and the server's request log. The
 * administrator test renames, deletes and then tries to change the locked class. The analyst test
 * checks the read-only form. The last test makes the server refuse, or not answer, and expects the
 * local row to be restored. Steps starting with the URL prefix post directly to the server, acting
 * as another client.
 */
package pl.torlanix.snorbydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;
import pl.torlanix.snorbydroid.model.ClassModel;

public class ClassificationsTest extends AppTest {

	/**
	 * Requests sent with this prefix bypass the app, so they show or change server state on their
	 * own.
	 */
	private static final String URL = "post http://db.app.example/classifications.php ";

	@Test
	public void adminEditsDeletesAndCannotTouchLocked() {
		adminWithData();
		String s = device.step("tap button_classification");
		// The five classes are listed in seed order, with the number after the bar taken from each
		// row.
		assertTrue(s, s.contains("row 0: Unauthorized Root Access | 0\nrow 1: Attempted Unauthorized Access | 1\n"
				+ "row 2: Reconnaissance | 1\nrow 3: Policy Violation | 0\nrow 4: False Positive | 2\n"));
		// Row 0 opens the edit screen for that class.
		device.step("row 0");
		device.step("type class_name Root Access");
		device.step("type class_desc Category 1");
		s = device.step("tap button_save");
		assertTrue(s, s.startsWith("== Screen: ClassificationActivity") && s.contains("row 0: Root Access | 0\n"));
		// Row 0 maps to server id 1, and the form sends both edited fields with the edit request.
		assertTrue(server.requests().contains("POST /classifications.php o=edit id=1 name=Root Access description=Category 1"));
		device.step("row 3");
		// Deleting row 3 moves False Positive up from row 4 to row 3 and removes Policy Violation.
		s = device.step("tap button_delete");
		assertTrue(s, s.startsWith("== Screen: ClassificationActivity") && s.contains("row 3: False Positive | 2\n")
				&& !s.contains("Policy Violation"));
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Five classes from the seed minus the one deleted leaves four local rows.
		assertEquals(4, db.getCount("classifications"));
		// A direct download from the server shows that both the edit and the delete reached it.
		s = device.step(URL + "o=download");
		assertTrue(s, s.contains("Root Access") && s.contains("Category 1") && !s.contains("Policy Violation"));
		// locked: shown, but its controls are disabled
		s = device.step("row 3");
		assertTrue(s, s.contains("class_name: False Positive"));
		// Save, delete and the menu delete are each refused on a locked class, and its name field
		// is disabled.
		assertTrue(device.step("tap button_save").startsWith("refused: tap button_save"));
		assertTrue(device.step("tap button_delete").startsWith("refused: tap button_delete"));
		assertTrue(device.step("menu action_delete").startsWith("refused: menu action_delete"));
		assertFalse(device.current().findViewById(R.id.class_name).isEnabled());
	}

	@Test
	public void analystSeesReadOnly() {
		login("analyst@snorby.example", "analyst");
		device.step("menu action_download");
		device.step("tap button_classification");
		String s = device.step("row 0");
		assertTrue(s, s.contains("class_name: Unauthorized Root Access\nclass_desc: Category I\n"));
		// For the analyst the edit buttons are not on the screen at all, and the menu save is
		// refused as well.
		assertFalse(s, s.contains("button_save") || s.contains("button_delete"));
		assertFalse(device.current().findViewById(R.id.class_name).isEnabled());
		assertFalse(device.current().findViewById(R.id.class_desc).isEnabled());
		assertTrue(device.step("menu action_save").startsWith("refused: menu action_save"));
	}

	// another client deleted the class after our download: the server refuses, the local row is restored
	@Test
	public void changesRefusedByServerAreUndone() {
		adminWithData();
		// The server deletes id 2 before the app edits it, while the local copy still holds it.
		device.step(URL + "o=delete id=2");
		device.step("tap button_classification");
		// Row 1 is the class with id 2.
		device.step("row 1");
		device.step("type class_name Changed");
		device.step("type class_desc Changed too");
		String s = device.step("tap button_save");
		// The app stays on the edit screen with an error toast, and the local row keeps its seed
		// name and description.
		assertTrue(s, s.startsWith("== Screen: ClassificationEditActivity") && s.contains("toast: Error. Please try again.."));
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		ClassModel c = db.getClass(2);
		assertEquals("Attempted Unauthorized Access", c.getName());
		assertEquals("Category II", c.getDescription());
		s = device.step("tap button_delete");
		assertTrue(s, s.startsWith("== Screen: ClassificationEditActivity") && s.contains("toast: Error. Please try again.."));
		assertEquals("Attempted Unauthorized Access", db.getClass(2).getName());
		// The edit request was sent even though the server refused it.
		assertTrue(server.requests().contains("POST /classifications.php o=edit id=2 name=Changed description=Changed too"));
		// Two deletes of id 2 are expected: the direct one and the one sent by the app.
		assertEquals(2, server.requests().stream().filter(r -> r.endsWith("o=delete id=2")).count());

		// no answer at all: the same undo
		s = offline(() -> device.step("tap button_save"));
		assertTrue(s, s.contains("toast: Error. Please try again.."));
		assertEquals("Attempted Unauthorized Access", db.getClass(2).getName());
		s = offline(() -> device.step("tap button_delete"));
		assertTrue(s, s.contains("toast: Error. Please try again.."));
		assertEquals("Category II", db.getClass(2).getDescription());
	}
}
