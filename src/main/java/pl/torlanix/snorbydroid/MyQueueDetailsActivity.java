/*
 * Shows one event from the user's favourites queue, read from the local database by the event_id
 * and user_id extras, with its class name. The only action removes the event. DeleteFav deletes
 * the local row first and then sends delfav to the server. If the server does not confirm, the
 * task re-adds the row from tmp. When both sides succeed, the activity returns result code 100 and
 * finishes.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;
import pl.torlanix.snorbydroid.model.EventModel;
import pl.torlanix.snorbydroid.utils.ConnectionDetector;
import pl.torlanix.snorbydroid.utils.JSONParser;

public class MyQueueDetailsActivity extends Activity {

	TextView txtSigName, txtIpSrc, txtIpDst, txtTimestamp, txtNumberOf, txtClass;
	ActionBar actionBar;

	ConnectionDetector cd;
	/**
	 * Connectivity is checked once in onCreate and not again.
	 */
	Boolean isInternet = false;
	/**
	 * doInBackground sets these flags and onPostExecute reads them. A rolled-back run leaves
	 * successlocal false.
	 */
	Boolean successlocal = false;
	Boolean successremote = false;

	String id;
	String user_id;
	EventModel tmp;

	// Progress Dialog
	private ProgressDialog pDialog;

	// JSON parser class
	JSONParser jParser = new JSONParser();
	JSONObject json;
	private static String url_events = "https://db.server.example/events.php";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_EVENT_ID = "event_id";
	private static final String TAG_EVENT_SID = "event_sid";
	private static final String TAG_EVENT_CID = "event_cid";
	private static final String TAG_FAVORITES_USER_ID = "user_id";

	/**
	 * The dialog id passed to showDialog and dismissDialog.
	 */
	public final static int delete_bar_type = 1;

	DatabaseHelper db;
	List<NameValuePair> params;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myqueue_details);

		cd = new ConnectionDetector(getApplicationContext());
		isInternet = cd.isConnectingToInternet();
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent i = getIntent();
		id = i.getStringExtra(TAG_EVENT_ID);
		// Here the user id comes from the intent extra, not from the session.
		user_id = i.getStringExtra(TAG_FAVORITES_USER_ID);

		db = new DatabaseHelper(getApplicationContext());
		tmp = db.getFavEvent(id, user_id);
		// Without a spinner, the classification id is turned into its name for display.
		String class_name = db.getClassN(tmp.getClassification_id());
		db.closeDB();

		txtSigName = (TextView) findViewById(R.id.signature_name);
		txtIpSrc = (TextView) findViewById(R.id.ip_src);
		txtIpDst = (TextView) findViewById(R.id.ip_dst);
		txtTimestamp = (TextView) findViewById(R.id.timestamp);
		txtNumberOf = (TextView) findViewById(R.id.number_of);
		txtClass = (TextView) findViewById(R.id.classification);

		txtSigName.setText(tmp.getSignature_name());
		txtIpSrc.setText(tmp.getIp_src());
		txtIpDst.setText(tmp.getIp_dst());
		txtTimestamp.setText(tmp.getTimestamp());
		txtNumberOf.setText(String.valueOf(tmp.getNumber_of_events()));
		txtClass.setText(class_name);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate menu
		getMenuInflater().inflate(R.menu.activity_myqueue_details_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_unfavorite:
			// Removal starts at once, without a confirmation step.
			if(isInternet){ new DeleteFav().execute();
			} else { Toast.makeText(getApplicationContext(),"NO INTERNET CONNECTION!", Toast.LENGTH_LONG).show(); }
		return true;

		default:
		return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case delete_bar_type:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Delete item.\n Please wait...");
			pDialog.setIndeterminate(false);
			// A maximum of 2 matches the two progress steps.
			pDialog.setMax(2);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
		return pDialog;
		default:
		return null;
		}
	}

	class DeleteFav extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(delete_bar_type);
		}

		protected String doInBackground(String... args) {

			// The sid and cid pair together with user_id selects the favourite row both locally
			// and on the server.
			String sid = String.valueOf(tmp.getEvent_sid());
			String cid = String.valueOf(tmp.getEvent_cid());

			try {
				db = new DatabaseHelper(getApplicationContext());
				// The local delete runs before the server is asked, so the row is gone locally
				// while the request is in flight.
				successlocal = db.deleteFavEvent(sid, cid, user_id);
				publishProgress("1");

				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "delfav"));
				params.add(new BasicNameValuePair(TAG_EVENT_SID, sid));
				params.add(new BasicNameValuePair(TAG_EVENT_CID, cid));
				params.add(new BasicNameValuePair(TAG_FAVORITES_USER_ID, user_id));

				json = jParser.makeHttpRequest(url_events, "POST", params);
				// Only success equal to 1 counts. A refusal or a missing key leaves successremote
				// false and triggers the rollback below.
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
			// remote delete failed: restore the local copy
			if(successlocal && !successremote){
				// The row is re-created from tmp as it was loaded in onCreate.
				db.addFavEvent(tmp, user_id);
				successlocal = false;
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
			dismissDialog(delete_bar_type);
			// Only when both sides succeed is the launching intent returned with code 100 and the
			// screen closed. Otherwise it stays open so the user can retry.
			if(successlocal && successremote){
				Intent i = getIntent();
				// send result code 100 so MyQueueActivity reloads its list
				setResult(100, i);
				finish();
			}else{
				Toast.makeText(getApplicationContext(),"Error. Please try again..", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
