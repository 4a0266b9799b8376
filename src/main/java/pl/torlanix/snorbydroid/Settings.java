/*
 * Shows the user settings screen and, when the notification checkbox flips, posts this device's
 * registration to a remote endpoint or asks for its removal on a background task. The change
 * listener is attached only between onResume and onPause, so changes made while the screen is
 * paused send nothing. Both tasks read their values from the launching intent and share one
 * blocking progress dialog by id. On failure they call undo, which puts the checkbox back without
 * sending another request.
 */
package pl.torlanix.snorbydroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import pl.torlanix.snorbydroid.utils.JSONParser;

public class Settings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String KEY_PREF_SYNC_CONN = "notify_checkBox";

	private ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.users_settings);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Register or unregister for notifications when the checkbox changes
		if (key.equals(KEY_PREF_SYNC_CONN) && !undoing) {

			Boolean status = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean(KEY_PREF_SYNC_CONN, false);
			
			// True starts Register; false, which is also the default when the key is absent,
			// starts Register_remove.
			if (status == true){
				new Register().execute();
			} else {
				new Register_remove().execute();
			}
				
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case notify_status: {
			// Not cancelable, so the user cannot leave the dialog while a request is still
			// running.
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Connecting to cloud...");
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		}

		default: {
			return null;
		}
		}
	}


	/**
	 * Dialog id shared by both tasks; it must stay a compile-time constant to be usable as the
	 * case label in onCreateDialog.
	 */
	public static final int notify_status = 67;

	// Set while a failed request puts the checkbox back, so that this sends no other request
	private boolean undoing;

	// A request failed: the checkbox goes back to the state the server still has
	private void undo(boolean checked) {
		undoing = true;
		((CheckBoxPreference) findPreference(KEY_PREF_SYNC_CONN)).setChecked(checked);
		// Cleared right after setChecked so that later changes made by the user send requests
		// again.
		undoing = false;
		Toast.makeText(getApplicationContext(), "Error. Please try again..", Toast.LENGTH_SHORT).show();
	}

	// notification registration endpoints
	private static String url_register = "https://sync.example/register.php";
	private static String url_register_remove = "https://sync.example/register_remove.php";

	/**
	 * Asks the server to drop this device's regId, then reports back on the UI thread through
	 * onPostExecute.
	 */
	public class Register_remove extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(notify_status);
		}

		protected String doInBackground(String... args) {
			try {
				JSONParser jParser = new JSONParser();
				
				Intent i = getIntent();

				String regid = i.getStringExtra("regId");

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				params.add(new BasicNameValuePair("regId", regid));

				// sending request
				JSONObject json = jParser.makeHttpRequest(url_register_remove,
						"POST", params);

				Log.d("NOTIFY", "Removed registration");
				// any answer counts: the server also refuses a device it does not know
				if (json.has("success")) return "removed";

			} catch (Exception e) {
				Log.e("Error gmc: ", e.getMessage());
			}
			// Reached when the reply lacks a success key or when any exception is thrown; the null
			// result makes onPostExecute restore the checked state.
			return null;

		}

		protected void onPostExecute(String result) {
			dismissDialog(notify_status);
			// Removal failed, so the box goes back to checked, which matches the registration the
			// server still holds.
			if (result == null)
				undo(true);
			else
				Toast.makeText(getApplicationContext(), "Wait for response from Cloud!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts name, email and regId taken from the launching intent, turning the checkbox on at the
	 * server side.
	 */
	public class Register extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(notify_status);
		}

		protected String doInBackground(String... args) {
			try {
				JSONParser jParser = new JSONParser();

				Intent i = getIntent();

				String name = i.getStringExtra("name");
				String email = i.getStringExtra("email");
				String regid = i.getStringExtra("regId");

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("name", name));
				params.add(new BasicNameValuePair("email", email));
				params.add(new BasicNameValuePair("regId", regid));

				// sending request
				JSONObject json = jParser.makeHttpRequest(url_register, "POST",
						params);

				Log.d("NOTIFY", "Added: " + name + " - " + email);
				// optInt gives 0 for a missing or non-numeric key, so only a success value of
				// exactly 1 counts as added.
				if (json.optInt("success") == 1) return "added";

			} catch (Exception e) {
				Log.e("Error gmc: ", e.getMessage());
			}
			return null;

		}

		protected void onPostExecute(String result) {
			dismissDialog(notify_status);
			// Registration failed, so the box returns to unchecked.
			if (result == null)
				undo(false);
			else
				Toast.makeText(getApplicationContext(), "Wait for response from Cloud!", Toast.LENGTH_SHORT).show();
		}
	}

}
