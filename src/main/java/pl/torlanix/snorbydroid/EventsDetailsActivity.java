/*
 * Shows one locally stored event, chosen by the event_id extra, and lets the user change its
 * classification through a spinner or add it to or remove it from their favourites queue. Each
 * change runs in an AsyncTask that posts to the events endpoint and changes the local
 * DatabaseHelper. While the task runs, it moves a two-step horizontal progress dialog that
 * showDialog and onCreateDialog manage. The tasks share the activity fields tmp, db, params, json
 * and the two success flags. onPostExecute reads the outcome from those flags.
 */
package pl.torlanix.snorbydroid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;
import pl.torlanix.snorbydroid.model.ClassModel;
import pl.torlanix.snorbydroid.model.EventModel;
import pl.torlanix.snorbydroid.utils.ConnectionDetector;
import pl.torlanix.snorbydroid.utils.JSONParser;
import pl.torlanix.snorbydroid.utils.SessionManager;

public class EventsDetailsActivity extends Activity {

	TextView txtSigName, txtIpSrc, txtIpDst, txtTimestamp, txtNumberOf;
	Spinner spinnerClass;
	Button btnSigDetails;
	Button btnViewData;
	ActionBar actionBar;

	ConnectionDetector cd;
	SessionManager session;
	/**
	 * Connectivity is sampled once in onCreate, so a connection lost or gained later is not
	 * noticed on this screen.
	 */
	Boolean isInternet = false;
	/**
	 * The background tasks set both flags and onPostExecute reads them. Each task resets them to
	 * false at its start, so a run begins without the previous run's outcome.
	 */
	Boolean successlocal = false;
	Boolean successremote = false;

	String id;
	String user_id;
	/**
	 * new_class is set on the UI thread just before SaveClass starts, and holds the chosen class
	 * id as text.
	 */
	String new_class;
	/**
	 * tmp is the event loaded in onCreate, and every action reads its ids from it.
	 */
	EventModel tmp;
	List<ClassModel> classes;

	// Progress Dialog
	private ProgressDialog pDialog;

	// JSON parser class
	JSONParser jParser = new JSONParser();
	JSONObject json;
	/**
	 * Both tasks post to this one endpoint, and the "o" parameter picks the operation: classify,
	 * addfav or delfav.
	 */
	private static String url_events = "http://db.server.example/events.php";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_EVENT_ID = "event_id";
	private static final String TAG_EVENT_IP_SRC = "ip_src";
	private static final String TAG_EVENT_IP_DST = "ip_dst";
	private static final String TAG_EVENT_SIGNATURE = "signature";
	private static final String TAG_EVENT_CLASSIFICATION_ID = "classification_id";
	private static final String TAG_EVENT_OLD_CLASSIFICATION_ID = "old_classification_id";
	private static final String TAG_EVENT_SID = "event_sid";
	private static final String TAG_EVENT_CID = "event_cid";
	private static final String TAG_FAVORITES_USER_ID = "user_id";
	private static final String TAG_SIG_ID = "sig_id";

	/**
	 * These ids are passed to showDialog and dismissDialog, and onCreateDialog builds the matching
	 * dialog.
	 */
	public final static int save_bar_type = 0;
	public final static int fav_bar_type = 1;

	DatabaseHelper db;
	List<NameValuePair> params;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events_details);

		cd = new ConnectionDetector(getApplicationContext());
		isInternet = cd.isConnectingToInternet();
		session = new SessionManager(getApplicationContext());
		// The logged-in user's id from the session, used as the owner of favourites both locally
		// and on the server.
		user_id = session.getUserDetails().get("id");
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		id = getIntent().getStringExtra(TAG_EVENT_ID);

		db = new DatabaseHelper(getApplicationContext());
		// The event_id extra must be numeric, or parseInt throws.
		tmp = db.getEvent(Integer.parseInt(id));
		// Index 0 of the labels is "Select from list"; position n is the n-th class of the same
		// unsorted SELECT that getAllClass runs, so classes.get(n - 1) is the chosen class.
		List<String> labels = db.getClassLabels();
		classes = db.getAllClass();
		// pos is the spinner index of the event's current class, so the spinner opens on it.
		int pos = db.getClassPos(tmp.getClassification_id());
		db.closeDB();

		txtSigName = (TextView) findViewById(R.id.signature_name);
		txtIpSrc = (TextView) findViewById(R.id.ip_src);
		txtIpDst = (TextView) findViewById(R.id.ip_dst);
		txtTimestamp = (TextView) findViewById(R.id.timestamp);
		txtNumberOf = (TextView) findViewById(R.id.number_of);
		spinnerClass = (Spinner) findViewById(R.id.spinner_class);
		btnSigDetails = (Button) findViewById(R.id.button_sig_details);
		btnViewData = (Button) findViewById(R.id.button_view_data);

		txtSigName.setText(tmp.getSignature_name());
		txtIpSrc.setText(tmp.getIp_src());
		txtIpDst.setText(tmp.getIp_dst());
		txtTimestamp.setText(tmp.getTimestamp());
		txtNumberOf.setText(String.valueOf(tmp.getNumber_of_events()));

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, labels);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerClass.setAdapter(dataAdapter);
		spinnerClass.setSelection(pos);

		btnSigDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(getApplicationContext(), SignaturesDetailsActivity.class);
				// The signature id is sent as text under sig_id.
				in.putExtra(TAG_SIG_ID, String.valueOf(tmp.getSignature()));
				startActivity(in);
			}
		});

		btnViewData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(getApplicationContext(), DataActivity.class);
				// DataActivity receives the event's sid and cid pair as text extras.
				in.putExtra(TAG_EVENT_SID, String.valueOf(tmp.getEvent_sid()));
				in.putExtra(TAG_EVENT_CID, String.valueOf(tmp.getEvent_cid()));
				startActivity(in);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate menu
		getMenuInflater().inflate(R.menu.activity_events_details_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// only the action that applies to this user is shown
		db = new DatabaseHelper(getApplicationContext());
		boolean fav = db.checkFavEvent(String.valueOf(tmp.getEvent_sid()),
				String.valueOf(tmp.getEvent_cid()), user_id);
		db.closeDB();
		// Exactly one of favorite or unfavorite is ever visible.
		menu.findItem(R.id.action_favorite).setVisible(!fav);
		menu.findItem(R.id.action_unfavorite).setVisible(fav);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_save:
			int pos = spinnerClass.getSelectedItemPosition();
			if(pos == 0){
				Toast.makeText(getApplicationContext(),"SELECT CLASSIFICATION FROM LIST!", Toast.LENGTH_LONG).show();
			} else if(isInternet){
				// For example, spinner position 3 maps to classes.get(2), the third class.
				// Position 0 is refused above, so pos - 1 is never negative.
				new_class = String.valueOf(classes.get(pos - 1).getId());
				new SaveClass().execute();
			} else { Toast.makeText(getApplicationContext(),"NO INTERNET CONNECTION!", Toast.LENGTH_LONG).show(); }
		return true;

		case R.id.action_favorite:
		case R.id.action_unfavorite:
			if(isInternet){
				// Both menu items start the same task, and its argument becomes the "o" parameter
				// that chooses between add and delete.
				new SetFavorite().execute(item.getItemId() == R.id.action_favorite ? "addfav" : "delfav");
			} else { Toast.makeText(getApplicationContext(),"NO INTERNET CONNECTION!", Toast.LENGTH_LONG).show(); }
		return true;

		default:
		return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case save_bar_type:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Saving changes.\n Please wait...");
			pDialog.setIndeterminate(false);
			// A maximum of 2 matches the two publishProgress steps, "1" and "2".
			pDialog.setMax(2);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The dialog cannot be cancelled, so the user cannot leave the screen while the task
			// is running.
			pDialog.setCancelable(false);
			pDialog.show();
		return pDialog;
		case fav_bar_type:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Updating My Queue.\n Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(2);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
		return pDialog;
		default:
		// An unknown id produces no dialog.
		return null;
		}
	}

	class SaveClass extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(save_bar_type);
		}

		protected String doInBackground(String... args) {

			// The old class id is sent to the server and passed to the local update, so only
			// events still in that class are moved.
			String old_class = String.valueOf(tmp.getClassification_id());
			String sig = String.valueOf(tmp.getSignature());
			successlocal = false;
			successremote = false;

			try {
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "classify"));
				params.add(new BasicNameValuePair(TAG_EVENT_IP_SRC, tmp.getIp_src()));
				params.add(new BasicNameValuePair(TAG_EVENT_IP_DST, tmp.getIp_dst()));
				params.add(new BasicNameValuePair(TAG_EVENT_SIGNATURE, sig));
				params.add(new BasicNameValuePair(TAG_EVENT_CLASSIFICATION_ID, new_class));
				params.add(new BasicNameValuePair(TAG_EVENT_OLD_CLASSIFICATION_ID, old_class));

				json = jParser.makeHttpRequest(url_events, "POST", params);
				// The local update runs only after the server reports success 1. If the server
				// refuses, neither side changes and both flags stay false.
				if (json.getInt(TAG_SUCCESS) == 1) {
					publishProgress("1");
					successremote = true;
					// the server took it: every local event of this source, destination and signature still in the old class
					db = new DatabaseHelper(getApplicationContext());
					successlocal = db.classEventAll(tmp.getIp_src(), tmp.getIp_dst(), sig, new_class, old_class);
					publishProgress("2");
				}
				// A reply without success or message throws JSONException. The flags then keep
				// their current values, and onPostExecute shows the error unless both are true.
				Log.d("RemoteDB", json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}
			db.closeDB();
			return null;
		}

		protected void onProgressUpdate(String... progress) {
			// The progress string "1" or "2" is parsed into the position of the bar.
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String file_url) {
			dismissDialog(save_bar_type);
			// Both flags must be true. The launching intent is returned with code 100, and finish
			// goes back to the caller.
			if(successlocal && successremote){
				Intent i = getIntent();
				// send result code 100 so EventsActivity reloads its list
				setResult(100, i);
				finish();
			}else{
				Toast.makeText(getApplicationContext(),"Error. Please try again..", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// args[0]: "addfav" or "delfav"
	class SetFavorite extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(fav_bar_type);
		}

		protected String doInBackground(String... args) {

			// Any argument other than "addfav" is treated as a delete.
			boolean add = args[0].equals("addfav");
			String sid = String.valueOf(tmp.getEvent_sid());
			String cid = String.valueOf(tmp.getEvent_cid());
			successlocal = false;
			successremote = false;

			try {
				db = new DatabaseHelper(getApplicationContext());
				if(add){
					// The local change comes first. addFavEvent returns no status, so the add is
					// counted as done.
					db.addFavEvent(tmp, user_id);
					successlocal = true;
				}else{
					successlocal = db.deleteFavEvent(sid, cid, user_id);
				}
				publishProgress("1");

				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", args[0]));
				params.add(new BasicNameValuePair(TAG_EVENT_SID, sid));
				params.add(new BasicNameValuePair(TAG_EVENT_CID, cid));
				params.add(new BasicNameValuePair(TAG_FAVORITES_USER_ID, user_id));

				// The server is asked only after the local change and the first progress step.
				json = jParser.makeHttpRequest(url_events, "POST", params);
				if (json.getInt(TAG_SUCCESS) == 1) {
					publishProgress("2");
					successremote = true;
				}
				Log.d("RemoteDB", json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}
			// remote change failed: undo the local one
			if(successlocal && !successremote){
				// The rollback reverses the operation: an add is deleted, and a delete is re-added
				// from tmp. successlocal is then cleared so onPostExecute reports the failure.
				if(add){ db.deleteFavEvent(sid, cid, user_id);
				}else{ db.addFavEvent(tmp, user_id); }
				successlocal = false;
			}
			db.closeDB();
			return null;
		}

		protected void onProgressUpdate(String... progress) {
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String file_url) {
			dismissDialog(fav_bar_type);
			if(!successlocal || !successremote){
				Toast.makeText(getApplicationContext(),"Error. Please try again..", Toast.LENGTH_SHORT).show();
			}
			// The menu is rebuilt on success and on failure, and after a rollback the local table,
			// and so the shown item, is back to its earlier state.
			invalidateOptionsMenu();
		}
	}
}
