/*
 * Shows the signed-in user's favorite events in a list, and keeps a local SQLite copy of them, and
 * of the signature, signature-class and classification tables, in step with a remote server.
 * onCreate reads the user id and the network status once, then UpdateList either shows the local
 * copy or starts a download chain. DownloadMisc takes the head of a queue of dialog ids, starts
 * the matching AsyncTask and removes that id. Each lookup-table task calls DownloadMisc again when
 * it finishes, so the tasks run one after another, and the favorites task ends the chain by
 * redrawing the list. The tasks share the activity's db, params, json, datatable and pDialog
 * fields. Typing in the search box filters the list through the database, and tapping a row opens
 * that event's detail screen.
 */
package pl.torlanix.snorbydroid;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;
import pl.torlanix.snorbydroid.model.ClassModel;
import pl.torlanix.snorbydroid.model.EventModel;
import pl.torlanix.snorbydroid.model.Sig_classModel;
import pl.torlanix.snorbydroid.model.SignatureModel;
import pl.torlanix.snorbydroid.utils.ConnectionDetector;
import pl.torlanix.snorbydroid.utils.JSONParser;
import pl.torlanix.snorbydroid.utils.SessionManager;

public class MyQueueActivity extends ListActivity {
	// Progress Dialog
	private ProgressDialog pDialog;
	/**
	 * Each of these four ids has two jobs: it is the showDialog id of its progress dialog, and it
	 * is a step code in the download queue handed to DownloadMisc.
	 */
	public static final int download_myqueue_bar = 6;
	public static final int update_sig_class_bar = 11;
	public static final int update_signatures_bar = 12;
	public static final int update_classifications_bar = 14;
	private SessionManager session;

	/**
	 * Set once in onCreate and never checked again, so a later refresh from the menu still uses
	 * the status found at start.
	 */
	private Boolean isInternet = false;
	private ConnectionDetector cd;
	private ActionBar actionBar;

	/**
	 * Local table names passed to DatabaseHelper for row counts, last-update lookups and clearing.
	 */
	private static final String TABLE_FAVORITES = "favorites";
	private static final String TABLE_SIGNATURE = "signature";
	private static final String TABLE_CLASS = "classifications";
	private static final String TABLE_SIG_CLASS = "sig_class";

	// JSON Node names
	private static final String TAG_SUCCESS = "success";
	/**
	 * Keys of each object in the server's event list; the same strings key each list-row map, and
	 * TAG_EVENT_ID also names the intent extra that carries a tapped event's id.
	 */
	private static final String TAG_EVENT_LIST = "event_list";
	private static final String TAG_EVENT_ID = "event_id";
	private static final String TAG_EVENT_IP_SRC = "ip_src";
	private static final String TAG_EVENT_IP_DST = "ip_dst";
	private static final String TAG_EVENT_SIGNATURE = "signature";
	private static final String TAG_EVENT_PRIORITY = "priority";
	private static final String TAG_EVENT_TIMESTAMP = "timestamp";
	private static final String TAG_EVENT_SIGNATURE_NAME = "signature_name";
	private static final String TAG_EVENT_NUMBER_OF = "number_of_events";
	private static final String TAG_EVENT_SID = "event_sid";
	private static final String TAG_EVENT_CID = "event_cid";
	private static final String TAG_EVENT_CLASSIFICATION_ID = "classification_id";
	private static final String TAG_EVENTS_COUNT = "events_count";
	private static final String TAG_MESSAGE = "message";

	/**
	 * Keys of each signature row in the server's sig_list array; TAG_SIG_CLASS_ID is also read
	 * from signature-class rows.
	 */
	private static final String TAG_SIG_LIST = "sig_list";
	private static final String TAG_SIG_ID = "sig_id";
	private static final String TAG_SIG_CLASS_ID = "sig_class_id";
	private static final String TAG_SIG_NAME = "sig_name";
	private static final String TAG_SIG_PRIORITY = "sig_priority";
	private static final String TAG_SIG_REV = "sig_rev";
	private static final String TAG_SIG_SID = "sig_sid";
	private static final String TAG_SIG_GID = "sig_gid";
	/**
	 * Events count of classification rows: the same key string as TAG_EVENTS_COUNT, used for signatures.
	 */
	private static final String TAG_CLASS_EVENT = "events_count";

	/**
	 * Keys of each classification row; the class id is read under the plain key "id".
	 */
	private static final String TAG_CLASS_LIST = "class_list";
	private static final String TAG_CLASS_ID = "id";
	private static final String TAG_CLASS_NAME = "name";
	private static final String TAG_CLASS_DESCRIPTION = "description";
	private static final String TAG_CLASS_LOCKED = "locked";

	private static final String TAG_SIG_CLASS_LIST = "sig_class_list";
	private static final String TAG_SIG_CLASS_NAME = "sig_class_name";
	
	private static final String TAG_FAVORITES_USER_ID= "user_id";

	// url to communicate with the server
	private static String url_events = "https://db.server.example/events.php";
	/**
	 * Each endpoint gets a POST with an "o" operation field: "update" plus a "start" value for the
	 * three lookup tables, and "getfav" plus the user id for the events endpoint.
	 */
	private static String url_signatures = "https://db.server.example/signatures.php";
	private static String url_classifications = "https://db.server.example/classifications.php";
	private static String url_sig_class = "https://db.server.example/sig_class.php";

	/**
	 * params, json, datatable and db are activity fields that every task writes; the queue runs
	 * the lookup tasks one at a time, so they take turns with these fields.
	 */
	List<NameValuePair> params;
	/**
	 * showList holds every favorite row and searchResults holds the filtered rows; whichever list
	 * was built last backs the adapter.
	 */
	private ArrayList<HashMap<String, String>> showList;
	private ArrayList<HashMap<String, String>> searchResults;
	private ListAdapter adapter;
	private ListView lv;
	private EditText inputSearch;
	/**
	 * Taken from the session's "id" entry; it selects which favorites are read locally and which
	 * are downloaded.
	 */
	String user_id;
	// JSON parser class
	JSONParser jParser = new JSONParser();
	private DatabaseHelper db;
	/**
	 * Queue of dialog ids that DownloadMisc consumes from the front; each refresh builds a new
	 * list and replaces the old one.
	 */
	private List<Integer> downList;
	JSONArray datatable = null;
	JSONObject json;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myqueue);

		// Session class instance
		session = new SessionManager(getApplicationContext());

		// Detection class instance
		cd = new ConnectionDetector(getApplicationContext());
		// Get Internet status
		isInternet = cd.isConnectingToInternet();

		// Read before any list work, because UpdateList, SearchList and DownloadFav all filter by
		// it.
		user_id = session.getUserDetails().get("id");

		actionBar = getActionBar();
		assert actionBar != null;
		// Show the Up button in the action bar.
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Get listview
		lv = getListView();
		inputSearch = (EditText) findViewById(R.id.inputSearch);

		// The id comes from the clicked row's event_id TextView rather than from its position, so
		// it matches the row shown even when the list is filtered; the detail screen is started
		// with request code 100.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getting values from selected ListItem
				String ids = ((TextView) view.findViewById(R.id.event_id))
						.getText().toString();

				// Starting event details activity
				Intent in = new Intent(getApplicationContext(),
						MyQueueDetailsActivity.class);
				in.putExtra(TAG_EVENT_ID, ids);
				in.putExtra("user_id", user_id);
				startActivityForResult(in, 100);
			}
		});

		// On every edit, onTextChanged reads the whole box again and runs a new database query; an
		// empty box is passed to getFavEvents like any other string.
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				// get the text in the EditText
				String searchString = inputSearch.getText().toString();
				// SearchList method that will filter our ListView
				SearchList(searchString);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		// false means "decide by network status": show local data offline, or download when
		// online.
		UpdateList(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The test is on resultCode, not requestCode, so the detail screen must set result 100 to
		// trigger a reload. Finishing and then starting the same intent runs onCreate again, which
		// rebuilds the list.
		if (resultCode == 100) {
			// Get Result
			Intent intent = getIntent();
			// End Current Activity
			finish();
			// Restart this activity
			startActivity(intent);
		}
	}

	public void SearchList(String req) {
		// A new helper on each call; it is closed in both branches below.
		db = new DatabaseHelper(getApplicationContext());
		searchResults = new ArrayList<HashMap<String, String>>();
		// Check if the favorites table has any records
		int count = db.getCount(TABLE_FAVORITES);
		// The gate is whether the favorites table has any rows, not whether the search matched. A
		// search with no matches shows an empty list and no toast; an empty table shows "Not
		// found" and leaves the current adapter in place.
		if (count != 0) {

			// Convert saved data to update listview
			List<EventModel> list = db.getFavEvents(req, user_id);
			db.closeDB();

			for (EventModel tmp : list) {
				HashMap<String, String> mapa = new HashMap<String, String>();

				mapa.put(TAG_EVENT_ID, String.valueOf(tmp.getEvent_id()));
				mapa.put(TAG_EVENT_IP_SRC, String.valueOf(tmp.getIp_src()));
				mapa.put(TAG_EVENT_IP_DST, String.valueOf(tmp.getIp_dst()));
				mapa.put(TAG_EVENT_SIGNATURE_NAME,
						String.valueOf(tmp.getSignature_name()));
				mapa.put(TAG_EVENT_NUMBER_OF,
						String.valueOf(tmp.getNumber_of_events()));
				mapa.put(TAG_EVENT_TIMESTAMP,
						String.valueOf(tmp.getTimestamp()));

				searchResults.add(mapa);
			}

			// A new adapter replaces the old one on each search; it uses the same keys and view
			// ids as UpdateList, so filtered and full lists look the same.
			adapter = new SimpleAdapter(
					this,
					searchResults,
					R.layout.activity_myqueue_list,
					new String[] { TAG_EVENT_ID, TAG_EVENT_IP_SRC,
							TAG_EVENT_IP_DST, TAG_EVENT_SIGNATURE_NAME,
							TAG_EVENT_NUMBER_OF, TAG_EVENT_TIMESTAMP },
					new int[] { R.id.event_id, R.id.ip_src, R.id.ip_dst,
							R.id.signature_name, R.id.number_of,
							R.id.timestamp });

			// updating listview
			setListAdapter(adapter);

		} else {
			db.closeDB();
			Toast.makeText(getApplicationContext(), "Not found",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Showing Dialog
	 * */
	@Override
	protected Dialog onCreateDialog(int id) {
		// onCreateDialog runs only the first time an id is shown. The four cases differ only in
		// their message: each builds a horizontal bar from 0 to 100 that the back key cannot
		// cancel, shows it, and stores it in pDialog.
		switch (id) {
		case download_myqueue_bar:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Downloading My Queue.\n Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		case update_sig_class_bar:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Updating classes.\n Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		case update_signatures_bar:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Updating signatures.\n Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		case update_classifications_bar:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Updating classifications.\n Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	// A managed dialog is built once per id: progress goes to the one shown now, from zero
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (dialog instanceof ProgressDialog) {
			pDialog = (ProgressDialog) dialog;
			pDialog.setProgress(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present,
		getMenuInflater().inflate(R.menu.activity_myqueue_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// Refresh builds the same queue as UpdateList, in the same order: signatures, signature
		// classes, classifications, then favorites.
		case R.id.action_refresh:
			downList = new ArrayList<Integer>();
			downList.add(update_signatures_bar);
			downList.add(update_sig_class_bar);
			downList.add(update_classifications_bar);
			downList.add(download_myqueue_bar);
			DownloadMisc(downList);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	// Update listview
	public void UpdateList(boolean update) {
		// Initialize SQLite DB
		db = new DatabaseHelper(getApplicationContext());
		// count is read here but used only by the two non-update branches below.
		showList = new ArrayList<HashMap<String, String>>();

		// Check if the favorites table has any records
		int count = db.getCount(TABLE_FAVORITES);

		// true draws the list from the local copy alone, with no network use; UpdateList is called
		// this way from the offline branch, at the end of DownloadMisc and by DownloadFav.
		if (update) {
			// Convert saved data to update listview
			List<EventModel> list = db.getFavEvents(user_id);
			for (EventModel tmp : list) {
				HashMap<String, String> mapa = new HashMap<String, String>();

				mapa.put(TAG_EVENT_ID, String.valueOf(tmp.getEvent_id()));
				mapa.put(TAG_EVENT_IP_SRC, String.valueOf(tmp.getIp_src()));
				mapa.put(TAG_EVENT_IP_DST, String.valueOf(tmp.getIp_dst()));
				mapa.put(TAG_EVENT_SIGNATURE_NAME,
						String.valueOf(tmp.getSignature_name()));
				mapa.put(TAG_EVENT_NUMBER_OF,
						String.valueOf(tmp.getNumber_of_events()));
				mapa.put(TAG_EVENT_TIMESTAMP,
						String.valueOf(tmp.getTimestamp()));

				showList.add(mapa);
			}
			adapter = new SimpleAdapter(
					this,
					showList,
					R.layout.activity_myqueue_list,
					new String[] { TAG_EVENT_ID, TAG_EVENT_IP_SRC,
							TAG_EVENT_IP_DST, TAG_EVENT_SIGNATURE_NAME,
							TAG_EVENT_NUMBER_OF, TAG_EVENT_TIMESTAMP },
					new int[] { R.id.event_id, R.id.ip_src, R.id.ip_dst,
							R.id.signature_name, R.id.number_of,
							R.id.timestamp });

			// updating listview
			setListAdapter(adapter);
		} else if (isInternet) {
			// With an empty favorites table, a favorites download starts at once, and the queue
			// below ends with a second favorites download; both use the download_myqueue_bar
			// dialog and the shared fields.
			if (count == 0) {
				// Toast for reminder
				Toast.makeText(getApplicationContext(),
						"No Local Data!" + " \nDownloading data from server.",
						Toast.LENGTH_SHORT).show();

				// Load favorites to database
				new DownloadFav().execute();
			}

			downList = new ArrayList<Integer>();
			downList.add(update_signatures_bar);
			downList.add(update_sig_class_bar);
			downList.add(update_classifications_bar);
			downList.add(download_myqueue_bar);
			DownloadMisc(downList);
		} else {
			// Offline: show the local copy if one exists, by recursing with true; otherwise only a
			// toast is shown and the list stays empty.
			if (count != 0) {
				Toast.makeText(
						getApplicationContext(),
						"No Internet Connection!"
								+ " \nLoading local copy of data.",
						Toast.LENGTH_LONG).show();
				UpdateList(true);
			} else {
				Toast.makeText(getApplicationContext(),
						"No Internet Connection!"
								+ " \nPlease connect to internet to get data.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	// Runs the first queued download; each task calls back here when done
	public void DownloadMisc(List<Integer> what) {

		// Trace with the queue [12, 11, 14, 6]. The first call starts UpdateSignatures and leaves
		// [11, 14, 6]. When that task finishes, it calls back and UpdateSig_class starts, and so
		// on. The chain ends with DownloadFav, which calls UpdateList(true) instead of coming back
		// here.
		if (!what.isEmpty()) {
			switch (what.get(0)) {
			case update_sig_class_bar:
				// Offline: a toast is shown and the id is still removed below, but no task calls
				// back, so the remaining steps wait until DownloadMisc is called again.
				if (isInternet) {
					new UpdateSig_class().execute();
				} else {
					Toast.makeText(
							getApplicationContext(),
							"No Internet Connection!"
									+ " \nPlease connect to internet to get data.",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case update_signatures_bar:
				if (isInternet) {
					new UpdateSignatures().execute();
				} else {
					Toast.makeText(
							getApplicationContext(),
							"No Internet Connection!"
									+ " Please connect to internet to get data.",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case update_classifications_bar:
				if (isInternet) {
					new UpdateClassifications().execute();
				} else {
					Toast.makeText(
							getApplicationContext(),
							"No Internet Connection!"
									+ " \nPlease connect to internet to get data.",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case download_myqueue_bar:
				if (isInternet) {
					new DownloadFav().execute();
				} else {
					Toast.makeText(
							getApplicationContext(),
							"No Internet Connection!"
									+ " Please connect to internet to get data.",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// The head is removed right after execute() returns. The task's onPostExecute runs
			// later on the UI thread, so by then the queue already starts at the next step.
			what.remove(0);
		} else {
			// Reached when a lookup task calls back with the queue already empty, which happens
			// only when the queue does not end with the favorites step.
			Toast.makeText(getApplicationContext(), "Update finished!",
					Toast.LENGTH_SHORT).show();
			UpdateList(true);
		}
	}

	// Download sig_class async task
	class UpdateSig_class extends AsyncTask<String, String, String> {
		/**
		 * Rows handled so far; it is the numerator of the progress percentage.
		 */
		int count;

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(update_sig_class_bar);
		}

		/**
		 * Downloading data in background thread
		 * */
		@Override
		protected String doInBackground(String... args) {
			count = 0;
			db = new DatabaseHelper(getApplicationContext());
			// The local last-update mark is read, and the helper closed, before the network
			// request; the mark is sent as the "start" parameter.
			String last_local = db.getLastUpdate(TABLE_SIG_CLASS);
			db.closeDB();

			// Building Parameters
			try {
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "update"));
				params.add(new BasicNameValuePair("start", last_local));
				json = jParser.makeHttpRequest(url_sig_class, "POST", params);

				// success tag for json
				int success = json.getInt(TAG_SUCCESS);

				// Any value other than 1 skips storage, but the server message is still logged
				// below.
				if (success == 1) {
					// The shared db field is reopened only after a successful response, and closed
					// after the last row.
					db = new DatabaseHelper(getApplicationContext());
					// Getting Array of signature classes
					datatable = json.getJSONArray(TAG_SIG_CLASS_LIST);
					int total = datatable.length();
					// looping through all entries of the returned json array
					for (int i = 0; i < total; i++) {
						count++;
						JSONObject c = datatable.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString(TAG_SIG_CLASS_ID);
						String name = c.getString(TAG_SIG_CLASS_NAME);

						Sig_classModel tmp = new Sig_classModel(
								Integer.parseInt(id), name);
						db.syncSig_class(tmp);
						// Integer percentage of rows done: with total 3, the bar shows 33, 66,
						// then 100. When total is 0 the loop body never runs, so there is no
						// division by zero.
						publishProgress(String.valueOf((count * 100) / total));
					}
					db.closeDB();
				}

				// message with server response
				Log.d("RemoteDB", json.getString(TAG_MESSAGE));

			} catch (JSONException e) {
				// Missing keys or malformed JSON end up here and stop the remaining rows; rows
				// already synced stay in the database.
				e.printStackTrace();
			} catch (Exception e) {
				// A null response or a non-numeric id lands here. The method still returns null,
				// so onPostExecute dismisses the dialog and the chain goes on.
				Log.e("Error: ", e.getMessage());
			}
			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// The dialog is dismissed before the next step starts. dismissDialog keeps it cached
			// under its id, so a later refresh reuses it and onPrepareDialog resets its bar.
			dismissDialog(update_sig_class_bar);
			DownloadMisc(downList);
		}
	}

	// Download Signatures async task
	class UpdateSignatures extends AsyncTask<String, String, String> {
		int count;

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(update_signatures_bar);
		}

		/**
		 * Downloading data in background thread
		 * */
		@Override
		protected String doInBackground(String... args) {
			count = 0;
			db = new DatabaseHelper(getApplicationContext());
			// Same scheme as the signature-class task: the local mark for the signature table goes
			// out as "start".
			String last_local = db.getLastUpdate(TABLE_SIGNATURE);
			db.closeDB();

			// Building Parameters
			try {
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "update"));
				params.add(new BasicNameValuePair("start", last_local));
				json = jParser
						.makeHttpRequest(url_signatures, "POST", params);

				// success tag for json
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					db = new DatabaseHelper(getApplicationContext());
					// Getting Array of signatures
					datatable = json.getJSONArray(TAG_SIG_LIST);
					int total = datatable.length();
					// looping through all entries of the returned json array
					for (int i = 0; i < total; i++) {
						count++;
						JSONObject c = datatable.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString(TAG_SIG_ID);
						String class_id = c.getString(TAG_SIG_CLASS_ID);
						String name = c.getString(TAG_SIG_NAME);
						String priority = c.getString(TAG_SIG_PRIORITY);
						String rev = c.getString(TAG_SIG_REV);
						String sid = c.getString(TAG_SIG_SID);
						String gid = c.getString(TAG_SIG_GID);
						// The signature's event count is read under the same "events_count" key as
						// classifications use.
						String events = c.getString(TAG_EVENTS_COUNT);

						// Seven fields are parsed with Integer.parseInt; a non-integer value
						// throws NumberFormatException, which is caught by the generic handler and
						// stops the loop.
						SignatureModel tmp = new SignatureModel(
								Integer.parseInt(id),
								Integer.parseInt(class_id), name,
								Integer.parseInt(priority),
								Integer.parseInt(rev), Integer.parseInt(sid),
								Integer.parseInt(gid),
								Integer.parseInt(events));

						// Each row is handed to syncSignature one by one, with progress published
						// after each write.
						db.syncSignature(tmp);
						publishProgress(String.valueOf((count * 100) / total));
					}
					db.closeDB();
				}

				// message with server response
				Log.d("RemoteDB", json.getString(TAG_MESSAGE));

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}
			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			dismissDialog(update_signatures_bar);
			// Calling back here starts the next queued step; in the standard queue that is the
			// signature-class download.
			DownloadMisc(downList);
		}
	}

	// Download Classifications async task
	class UpdateClassifications extends AsyncTask<String, String, String> {
		int count;

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(update_classifications_bar);
		}

		/**
		 * Downloading data in background thread
		 * */
		@Override
		protected String doInBackground(String... args) {
			count = 0;
			db = new DatabaseHelper(getApplicationContext());
			// Same scheme again, using the classifications table's last-update mark.
			String last_local = db.getLastUpdate(TABLE_CLASS);
			db.closeDB();

			// Building Parameters
			try {
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "update"));
				params.add(new BasicNameValuePair("start", last_local));
				json = jParser
						.makeHttpRequest(url_classifications, "POST", params);

				// success tag for json
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					db = new DatabaseHelper(getApplicationContext());
					// Getting Array of classifications
					datatable = json.getJSONArray(TAG_CLASS_LIST);
					int total = datatable.length();
					// looping through all entries of the returned json array
					for (int i = 0; i < total; i++) {
						count++;
						JSONObject c = datatable.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString(TAG_CLASS_ID);
						String name = c.getString(TAG_CLASS_NAME);
						String desc = c.getString(TAG_CLASS_DESCRIPTION);
						String locked = c.getString(TAG_CLASS_LOCKED);
						String events = c.getString(TAG_CLASS_EVENT);

						// locked and the event count are stored as integers; the id, name and
						// description come from the keys above.
						ClassModel tmp = new ClassModel(Integer.parseInt(id),
								name, desc, Integer.parseInt(locked),
								Integer.parseInt(events));

						// Each classification row is handed to syncClass; progress is published
						// after each write.
						db.syncClass(tmp);
						publishProgress(String.valueOf((count * 100) / total));
					}
					db.closeDB();
				}

				// message with server response
				Log.d("RemoteDB", json.getString(TAG_MESSAGE));

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}
			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			dismissDialog(update_classifications_bar);
			// Calling back here starts the favorites download in the standard queue.
			DownloadMisc(downList);
		}
	}

	// Download Events async task
	class DownloadFav extends AsyncTask<String, String, String> {
		int count;

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(download_myqueue_bar);
		}

		/**
		 * Downloading data in background thread
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Unlike the other tasks, this one reads no local mark: the user's whole favorites
			// list is requested every time.
			count = 0;

			// Building Parameters
			try {
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "getfav"));
				params.add(new BasicNameValuePair("user_id", user_id));
				json = jParser.makeHttpRequest(url_events, "POST", params);

				// success tag for json
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					// Getting Array of favorite events
					datatable = json.getJSONArray(TAG_EVENT_LIST);
					db = new DatabaseHelper(getApplicationContext());
					// The favorites table is cleared only after a successful response, so a failed
					// request keeps the old local copy. A failure partway through the loop leaves
					// only the rows stored so far.
					db.deleteAll(TABLE_FAVORITES);

					int total = datatable.length();
					// Loop through all favorites
					for (int i = 0; i < total; i++) {
						count++;
						JSONObject c = datatable.getJSONObject(i);

						// Storing each json item in variable
						String event_id = c.getString(TAG_EVENT_ID);
						String ip_src = c.getString(TAG_EVENT_IP_SRC);
						String ip_dst = c.getString(TAG_EVENT_IP_DST);
						String signature = c.getString(TAG_EVENT_SIGNATURE);
						String signature_name = c
								.getString(TAG_EVENT_SIGNATURE_NAME);
						String priority = c.getString(TAG_EVENT_PRIORITY);
						String classification_id = c
								.getString(TAG_EVENT_CLASSIFICATION_ID);
						String timestamp = c.getString(TAG_EVENT_TIMESTAMP);
						String number_of = c.getString(TAG_EVENT_NUMBER_OF);
						String event_sid = c.getString(TAG_EVENT_SID);
						String event_cid = c.getString(TAG_EVENT_CID);

						// creating new event model
						EventModel tmp = new EventModel(
								Integer.parseInt(event_id), ip_src, ip_dst,
								Integer.parseInt(signature), signature_name,
								Integer.parseInt(priority),
								Integer.parseInt(classification_id), timestamp,
								Integer.parseInt(number_of),
								Integer.parseInt(event_sid),
								Integer.parseInt(event_cid));

						// adding event to favorites in database
						db.addFavEvent(tmp, user_id);
						// Same integer percentage as the other tasks, for example 50 and then 100
						// for two events.
						publishProgress(String.valueOf((count * 100) / total));
					}
					db.closeDB();
				}

				// message with server response
				Log.d("RemoteDB", json.getString(TAG_MESSAGE));

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}
			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// This task does not call DownloadMisc; it ends the chain by redrawing the list from
			// the refreshed local table.
			dismissDialog(download_myqueue_bar);
			// onPostExecute already runs on the UI thread, so runOnUiThread runs UpdateList(true)
			// at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UpdateList(true);
				}
			});
		}
	}
}
