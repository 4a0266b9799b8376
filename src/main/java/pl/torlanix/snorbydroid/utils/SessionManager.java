/*
 * Stores the logged-in user's name, email, admin value and id, plus a logged-in flag, in a private
 * SharedPreferences file. createLoginSession writes everything in one commit and logoutUser clears
 * it all. checkLogin and isLoggedIn read only the flag, and getUserDetails reads the four values.
 * Both login checks and logout start LoginActivity from the stored context.
 */
package pl.torlanix.snorbydroid.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;

import pl.torlanix.snorbydroid.LoginActivity;

/**
 * Keeps the logged-in user (name, email, admin, id) in SharedPreferences.
 */
public class SessionManager {

	// Shared Preferences
	SharedPreferences pref;
	/**
	 * One editor is made in the constructor and reused by every write; each write path ends with
	 * its own commit.
	 */
	Editor editor;
	Context _context;

	// Shared pref file name
	private static final String PREF_NAME = "SnorbyDroidSession";

	// Shared Preferences keys
	private static final String IS_LOGIN = "IsLoggedIn";
	private static final String KEY_NAME = "name";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_ADMIN = "admin";
	private static final String KEY_ID = "id";

	// Constructor
	public SessionManager(Context context) {
		this._context = context;
		// Every SessionManager uses the same file name, so all instances see the same session.
		pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		editor = pref.edit();
	}

	/**
	 * Create login session
	 * */
	public void createLoginSession(String name, String email, String admin, String id) {
		// The flag is written with the user values, so isLoggedIn turns true only together with
		// them.
		editor.putBoolean(IS_LOGIN, true);
		editor.putString(KEY_NAME, name);
		editor.putString(KEY_EMAIL, email);
		editor.putString(KEY_ADMIN, admin);
		editor.putString(KEY_ID, id);
		// commit writes synchronously, so an isLoggedIn call right after this already sees true.
		// Its boolean result is ignored.
		editor.commit();
	}

	/**
	 * Check login status: a user who is not logged in is sent to the login screen
	 * */
	public void checkLogin() {
		// Only a logged-out user is redirected. The caller keeps running after startActivity
		// returns in either case.
		if (!this.isLoggedIn()) {
			Intent i = new Intent(_context, LoginActivity.class);
			// NEW_TASK allows starting the activity from a context that is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			_context.startActivity(i);
		}
	}

	/**
	 * Get stored session data (null values when not logged in)
	 * */
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();
		// Keys never stored, or removed by logoutUser, come back as null.
		user.put(KEY_NAME, pref.getString(KEY_NAME, null));
		user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
		user.put(KEY_ADMIN, pref.getString(KEY_ADMIN, null));
		user.put(KEY_ID, pref.getString(KEY_ID, null));
		return user;
	}

	/**
	 * Clear session details and open the login screen on a fresh task
	 * */
	public void logoutUser() {
		// clear removes every key including the flag, so isLoggedIn returns false afterwards.
		editor.clear();
		editor.commit();

		Intent i = new Intent(_context, LoginActivity.class);
		// CLEAR_TASK together with NEW_TASK drops the existing activities, so Back cannot return
		// to a logged-in screen.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		_context.startActivity(i);
	}

	/**
	 * Quick check for login
	 * */
	public boolean isLoggedIn() {
		// False is the default when the flag was never written.
		return pref.getBoolean(IS_LOGIN, false);
	}
}
