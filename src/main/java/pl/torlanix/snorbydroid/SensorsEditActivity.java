/*
 * Edit screen for one sensor's name, loaded from the local database by the "id" extra, which holds
 * the sid. Save starts SaveDetails. That task updates the local name first, then posts an "edit"
 * to the sensors endpoint, and restores the old local name if the server refuses or the request
 * fails. A toast shows the server's message, or a generic error. When both sides succeed, the
 * screen returns result code 100 so the list reloads, and then finishes.
 */
package pl.torlanix.snorbydroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;
import pl.torlanix.snorbydroid.model.SensorModel;
import pl.torlanix.snorbydroid.utils.ConnectionDetector;
import pl.torlanix.snorbydroid.utils.JSONParser;

public class SensorsEditActivity extends Activity {

	Button btnSave;
	Button btnBack;

	EditText txtName;
	TextView txtId;
	TextView txtHostname;
	TextView txtEvents;
	TextView txtCratedAt;
	SensorModel tmp;

	ConnectionDetector cd;

	String id;
	Boolean isInternet = false;
	Boolean successlocal = false;
	Boolean successremote = false;
	/**
	 * The server's message text, shown in the toast. It is null when no reply was parsed.
	 */
	String message;

	// Progress Dialog
	private ProgressDialog pDialog;

	// JSON parser class
	JSONParser jParser = new JSONParser();
	JSONObject json;
	private static String url_sensors = "http://db.app.example/sensors.php";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_SENSOR_SID = "sid";
	private static final String TAG_SENSOR_NAME = "name";

	public final static int save_bar_type = 0;

	DatabaseHelper db;
	List<NameValuePair> params;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensors_edit);

		cd = new ConnectionDetector(getApplicationContext());
		isInternet = cd.isConnectingToInternet();
		Intent i = getIntent();

		id = i.getStringExtra("id");

		db = new DatabaseHelper(getApplicationContext());
		// The id must be numeric. The same string is also the key for updateSensor and the sid
		// parameter.
		tmp = db.getSensor(Integer.parseInt(id));
		db.closeDB();

		txtId = (TextView) findViewById(R.id.sensor_id);
		txtName = (EditText) findViewById(R.id.sensor_name);
		txtHostname = (TextView) findViewById(R.id.sensor_hostname);
		txtEvents = (TextView) findViewById(R.id.sensor_events);
		txtCratedAt = (TextView) findViewById(R.id.sensor_createdat);

		btnSave = (Button) findViewById(R.id.button_save);
		btnBack = (Button) findViewById(R.id.button_back);

		txtId.setText(String.valueOf(tmp.getSid()));
		txtName.setText(tmp.getName());
		txtHostname.setText(tmp.getHostname());
		txtEvents.setText(String.valueOf(tmp.getEvents_count()));
		txtCratedAt.setText(tmp.getCreated_at());

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isInternet){
					// The edited text is passed as args[0] exactly as typed, including an empty
					// name.
					new SaveDetails().execute(txtName.getText().toString());
				}else{
					Toast.makeText(getApplicationContext(),"NO INTERNET CONNECTION!", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case save_bar_type:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Saving changes.\n Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(2);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
		return pDialog;
		default:
		return null;
		}
	}

	class SaveDetails extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(save_bar_type);
		}

		protected String doInBackground(String... args) {

			// The old name is taken from tmp as loaded in onCreate and is used for the rollback.
			String old_name = tmp.getName();
			String new_name = args[0];
			// message is cleared so a previous run's text is not shown after a failed request.
			message = null;

			try {
				// local change first
				db = new DatabaseHelper(getApplicationContext());
				// The local name changes before the server is asked.
				successlocal = db.updateSensor(id, new_name);
				publishProgress("1");

				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "edit"));
				params.add(new BasicNameValuePair(TAG_SENSOR_SID, id));
				params.add(new BasicNameValuePair(TAG_SENSOR_NAME, new_name));

				// getting JSON Object
				json = jParser.makeHttpRequest(url_sensors, "POST", params);
				// The message is read before success, so a refusal still shows the server's
				// reason.
				message = json.getString(TAG_MESSAGE);

				// successremote is set to true or false on every parsed reply, so a retry does not
				// keep an earlier result.
				successremote = json.getInt(TAG_SUCCESS) == 1;
				// The bar reaches step 2 even when the server refuses.
				publishProgress("2");
				Log.d("RemoteDB", message);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// Concatenating with "" turns a null exception message into the text "null".
				Log.e("Error: ", "" + e.getMessage());
			}
			// remote update refused or failed: restore the old local name
			if(successlocal && !successremote){
				// Rolling back to old_name keeps the local name in step with the server.
				db.updateSensor(id, old_name);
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
			dismissDialog(save_bar_type);
			// The toast appears in every case. On success it shows the server's own message.
			Toast.makeText(getApplicationContext(), message != null ? message : "Error. Please try again..", Toast.LENGTH_SHORT).show();
			if(successlocal && successremote){
				Intent i = getIntent();
				//send result code 100 to notify about item update
				setResult(100, i);
				finish();
			}
		}
	}

}
