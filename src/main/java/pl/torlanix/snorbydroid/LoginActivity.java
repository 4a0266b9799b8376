/*
 * Login screen. If the session is already logged in it goes straight to MainActivity. Otherwise a
 * background Login task posts the entered email and password to the login endpoint. On success the
 * task stores the returned user details in SessionManager, then opens MainActivity and finishes,
 * so back does not return here. The success field carries the result from doInBackground to
 * onPostExecute.
 */
package pl.torlanix.snorbydroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pl.torlanix.snorbydroid.utils.JSONParser;
import pl.torlanix.snorbydroid.utils.SessionManager;

public class LoginActivity extends Activity {

	// Login fields
	EditText txtUsername, txtPassword;
	Button btnLogin;

	// Session Manager Class
	SessionManager session;

	// Progress Dialog
	private ProgressDialog pDialog;

	// JSON parser class
	JSONParser jParser = new JSONParser();
	JSONObject json;
	List<NameValuePair> params;
	/**
	 * success is never reset, but once it is true the activity finishes.
	 */
	Boolean success = false;

	private static String url_login = "http://db.snorby.example/login.php";

	// JSON Node names
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_NAME = "name";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_PASSWORD = "password";
	private static final String TAG_ADMIN = "admin";
	private static final String TAG_ID = "id";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Session Manager
		session = new SessionManager(getApplicationContext());

		// Already logged in: straight to the dashboard
		if (session.isLoggedIn()) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			// The return stops the views and the listener from being set up on an activity that is
			// finishing.
			return;
		}

		// Get Views
		txtUsername = (EditText) findViewById(R.id.txtUsername);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		btnLogin = (Button) findViewById(R.id.btnLogin);

		// Login button click event
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String username = txtUsername.getText().toString();
				String password = txtPassword.getText().toString();

				// Check if both fields are filled
				if (username.trim().length() > 0 && password.trim().length() > 0) {
					new Login().execute(username, password);
				} else {
					Toast.makeText(getApplicationContext(), "Please enter email and password", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Async task class checking email and password on the server
	 * */
	class Login extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(LoginActivity.this);
			pDialog.setMessage("Logging in.\n Please wait...");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				// The username field is sent as the email parameter.
				params.add(new BasicNameValuePair(TAG_EMAIL, args[0]));
				params.add(new BasicNameValuePair(TAG_PASSWORD, args[1]));

				// getting JSON string from URL
				json = jParser.makeHttpRequest(url_login, "POST", params);
				// The reply needs success equal to 1 and all of name, email, admin and id. A
				// missing key throws before createLoginSession runs, so no session is stored and
				// success stays false.
				if (json.getInt(TAG_SUCCESS) == 1) {
					// Store the user in the session
					session.createLoginSession(json.getString(TAG_NAME),
							json.getString(TAG_EMAIL), json.getString(TAG_ADMIN),
							json.getString(TAG_ID));
					success = true;
				}
				// The message is read after success is set, so a reply without a message still
				// logs the user in.
				Log.d("RemoteDB", json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * After completing background task open the dashboard or show the failure
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			if (success) {
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				// Finishing removes the login screen from the back stack.
				finish();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.login_failed), Toast.LENGTH_LONG).show();
			}
		}
	}
}
