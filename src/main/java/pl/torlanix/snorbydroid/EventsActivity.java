/*
 * Shows intrusion events from a local database in a searchable list and keeps that database in
 * step with a remote server. On start the activity either shows the local copy or builds a queue
 * of sync steps. DownloadMisc starts the task for the head of that queue, and each AsyncTask's
 * onPostExecute calls DownloadMisc again, so the steps run one after another until the queue is
 * empty and the list is rebuilt. The tasks share the activity's fields for request parameters, the
 * parsed reply, the database helper and the progress dialog. Searching and the filter toggle only
 * re-query the local database and never touch the network.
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

/**
 * Uses ListActivity's built-in ListView, fetched in onCreate, as the event list, so the
 * activity_events layout must hold that list next to the inputSearch field.
 */
public class EventsActivity extends ListActivity {

    /**
     * Bar that every onProgressUpdate writes to; both onCreateDialog and onPrepareDialog reassign
     * it, so progress lands on the bar of the step shown last.
     */
    private ProgressDialog pDialog;
    /**
     * One parser serves every task; the tasks never overlap because the queue starts the next one
     * only after the previous one has finished.
     */
    private JSONParser jParser = new JSONParser();

    /**
     * Table names passed to DatabaseHelper for counting, clearing and reading the last update
     * stamp; they must match the helper's own table names.
     */
    private static final String TABLE_EVENTS = "events";
    private static final String TABLE_SIGNATURE = "signature";
    private static final String TABLE_CLASS = "classifications";
    private static final String TABLE_SIG_CLASS = "sig_class";
    private static final String TABLE_FAVORITES = "favorites";

    /**
     * Key for the event count in each signature row; TAG_CLASS_EVENT below holds the same key for
     * classification rows.
     */
    private static final String TAG_EVENTS_COUNT = "events_count";

    // events JSONArray
    private static final String TAG_EVENT_LIST = "event_list";
    /**
     * Keys of each object in an event_list reply; the same strings are reused as SimpleAdapter map
     * keys, so a row's map is keyed exactly like the JSON it came from.
     */
    private static final String TAG_EVENT_ID = "event_id";
    private static final String TAG_EVENT_IP_SRC = "ip_src";
    private static final String TAG_EVENT_IP_DST = "ip_dst";
    private static final String TAG_EVENT_SIGNATURE = "signature";
    private static final String TAG_EVENT_SIGNATURE_NAME = "signature_name";
    private static final String TAG_EVENT_PRIORITY = "priority";
    private static final String TAG_EVENT_CLASSIFICATION_ID = "classification_id";
    private static final String TAG_EVENT_TIMESTAMP = "timestamp";
    private static final String TAG_EVENT_NUMBER_OF = "number_of_events";
    private static final String TAG_EVENT_SID = "event_sid";
    private static final String TAG_EVENT_CID = "event_cid";

    /**
     * Every reply carries a success flag, where 1 means the data array is present, and a message
     * that each task logs.
     */
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";

    private static final String TAG_SIG_LIST = "sig_list";
    private static final String TAG_FAVORITES_USER_ID = "user_id";

    // signatures JSONArray
    private static final String TAG_SIG_ID = "sig_id";
    private static final String TAG_SIG_CLASS_ID= "sig_class_id";
    private static final String TAG_SIG_GID = "sig_gid";
    private static final String TAG_SIG_NAME = "sig_name";
    private static final String TAG_SIG_PRIORITY = "sig_priority";
    private static final String TAG_SIG_REV = "sig_rev";
    private static final String TAG_SIG_SID = "sig_sid";

    private static final String TAG_CLASS_EVENT = "events_count";
    // classifications JSONArray
    private static final String TAG_CLASS_LIST = "class_list";
    private static final String TAG_CLASS_ID = "id";
    private static final String TAG_CLASS_NAME = "name";
    private static final String TAG_CLASS_DESCRIPTION = "description";
    private static final String TAG_CLASS_LOCKED = "locked";

    private static final String TAG_SIG_CLASS_LIST = "sig_class_list";
    private static final String TAG_SIG_CLASS_NAME = "sig_class_name";

    /**
     * Each value works twice: as the dialog id for showDialog and onCreateDialog, and as a step
     * code in the queue read by DownloadMisc, so the values must stay distinct for both switches
     * to work.
     */
    public static final int update_events_bar = 15;
    public static final int update_signatures_bar = 12;
    public static final int update_classifications_bar = 14;
    public static final int update_sig_class_bar = 11;
    public static final int download_events_bar = 5;
    public static final int download_myqueue_bar = 6;
    /**
     * Hold the most recent reply and its array; each task overwrites them, so they are only
     * meaningful inside the task that set them.
     */
    private JSONArray datatable = null;
    private JSONObject json;
    private ListView lv;
    private ListAdapter adapter;
    private EditText inputSearch;
    /**
     * Backing data for the full list; searchResults backs the filtered list, and each rebuild
     * installs a new adapter instead of changing an old one.
     */
    private ArrayList<HashMap<String, String>> showList;
    private ArrayList<HashMap<String, String>> searchResults;
    /**
     * Created fresh before each use and closed after it, by the UI methods and by the background
     * tasks alike.
     */
    private DatabaseHelper db;
    /**
     * The events endpoint serves both the full event download (o=download) and the user's
     * favourites (o=getfav).
     */
    private static String url_events = "http://db.server.example/events.php";
    private static String url_signatures = "http://db.server.example/signatures.php";
    private static String url_classifications = "http://db.server.example/classifications.php";
    private static String url_sig_class = "http://db.server.example/sig_class.php";
    /**
     * Rebuilt from scratch at the start of every request.
     */
    private List<NameValuePair> params;
    /**
     * Queue of step codes that DownloadMisc consumes from the front; every task's onPostExecute
     * passes this same list back in, so that call continues the queue.
     */
    private List<Integer> downList;
    private ActionBar actionBar;
    /**
     * Set once in onCreate; every later online or offline decision uses this value.
     */
    private Boolean isInternet = false;
    private ConnectionDetector cd;
    private SessionManager session;

    /**
     * Taken from the session's "id" entry; sent with the favourites request and stored with each
     * favourite row.
     */
    String user_id;
    /**
     * Chooses the DatabaseHelper query used by both UpdateList and SearchList: true uses
     * getAllEventsC and getEventsC, false uses getAllEvents and getEvents. It starts as true, and
     * the filter action flips it.
     */
    boolean classif = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        cd = new ConnectionDetector(getApplicationContext());
        // Connectivity is checked only here; if it changes later, the activity goes on using this
        // result until it is recreated.
        isInternet = cd.isConnectingToInternet();
        session = new SessionManager(getApplicationContext());

        user_id = session.getUserDetails().get("id");
        actionBar = getActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        lv = getListView();
        inputSearch = (EditText) findViewById(R.id.inputSearch);

        // The row's event_id TextView is filled by the adapter from TAG_EVENT_ID, so the click
        // handler depends on that binding staying in both adapters.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String ids = ((TextView) view.findViewById(R.id.event_id))
                        .getText().toString();
                Intent in = new Intent(getApplicationContext(), EventsDetailsActivity.class);
                in.putExtra("event_id", ids);
                // The details activity is started with request code 100; onActivityResult below
                // checks the result code, not this request code.
                startActivityForResult(in, 100);
            }
        });
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change runs SearchList, which opens the database and re-queries it on
                // the UI thread for each keystroke.
                String searchString = inputSearch.getText().toString();
                SearchList(searchString);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // false makes UpdateList choose between syncing with the server and showing the local
        // copy, instead of rendering straight away.
        UpdateList(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_events_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Refresh queue: event update, signatures, signature classes, classifications,
                // then favourites; when it runs out, DownloadMisc rebuilds the list.
                downList = new ArrayList<Integer>();
                downList.add(update_events_bar);
                downList.add(update_signatures_bar);
                downList.add(update_sig_class_bar);
                downList.add(update_classifications_bar);
                downList.add(download_myqueue_bar);
                DownloadMisc(downList);
                break;
            case R.id.action_filter:
                // Flipping the flag changes which query both list methods use; the search box is
                // cleared so the list shown is the full one for the new filter, not a filtered
                // one.
                classif = !classif;
                if(!classif){
                    actionBar.setTitle("SnorbyDroid :: Classifed");
                }else{
                    actionBar.setTitle("SnorbyDroid :: Not Classifed");
                }
                inputSearch.setText("");
                UpdateList(true);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // When the details activity returns result code 100, the activity finishes and restarts
        // with its own intent, so onCreate runs again and the load or sync decision is made
        // afresh.
        if(resultCode == 100) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every id builds the same non-cancelable horizontal bar running from 0 to 100, differing
        // only in its message; showDialog creates each one once per id and reuses it later through
        // onPrepareDialog.
        switch (id) {
            case download_events_bar:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Downloading events.\n Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.show();
                return pDialog;
            case update_events_bar:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Updating events.\n Please wait...");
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
            case update_sig_class_bar:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Updating classes.\n Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.show();
                return pDialog;
            case download_myqueue_bar:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Downloading My Queue.\n Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.show();
                return pDialog;
        }
        // An id that is not one of the step codes gets no dialog.
        return null;
    }

    // A managed dialog is built once per id: progress goes to the one shown now, from zero
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (dialog instanceof ProgressDialog) {
            pDialog = (ProgressDialog) dialog;
            pDialog.setProgress(0);
        }
    }

    /**
     * With update set to true, this renders the local events for the current filter. With false,
     * it only decides what to do: online, it queues a full or an incremental sync, whose end calls
     * back here with true; offline, it shows the local copy if one exists. For example, online
     * with 0 local events, it queues the full event download first.
     */
    public void UpdateList(boolean update){
        db = new DatabaseHelper(getApplicationContext());
        showList = new ArrayList<HashMap<String, String>>();
        List<EventModel> list;
        // The count is read before branching so the offline path can tell whether a local copy
        // exists at all.
        int count = db.getCount(TABLE_EVENTS);
        if(update){
            if(classif){
                list = db.getAllEventsC();
            }else{
                list = db.getAllEvents();
            }
            // The helper can be closed before the loop because the query result is already held in
            // memory.
            db.closeDB();
            for(EventModel tmp : list){
                HashMap<String, String> mapa = new HashMap<String, String>();
                mapa.put(TAG_EVENT_ID, String.valueOf(tmp.getEvent_id()));
                mapa.put(TAG_EVENT_IP_SRC, String.valueOf(tmp.getIp_src()));
                mapa.put(TAG_EVENT_IP_DST, String.valueOf(tmp.getIp_dst()));
                mapa.put(TAG_EVENT_SIGNATURE_NAME,String.valueOf(tmp.getSignature_name()));
                mapa.put(TAG_EVENT_NUMBER_OF,String.valueOf(tmp.getNumber_of_events()));
                mapa.put(TAG_EVENT_TIMESTAMP,String.valueOf(tmp.getTimestamp()));
                showList.add(mapa);
            }
            // The from-keys and to-view-ids arrays are paired by position, TAG_EVENT_ID to
            // R.id.event_id and so on, so reorder one only together with the other.
            adapter = new SimpleAdapter(EventsActivity.this, showList,
                    R.layout.activity_events_list, new String[] {
                    TAG_EVENT_ID, TAG_EVENT_IP_SRC, TAG_EVENT_IP_DST, TAG_EVENT_SIGNATURE_NAME,
                    TAG_EVENT_NUMBER_OF, TAG_EVENT_TIMESTAMP }, new int[] {
                    R.id.event_id, R.id.ip_src, R.id.ip_dst, R.id.signature_name,
                    R.id.number_of , R.id.timestamp });

            setListAdapter(adapter);
        }else{
            db.closeDB();
            if(isInternet) {
                // An empty events table gets the full download_events_bar step first; otherwise
                // the queue starts with signature updates and updates events in place. Both queues
                // end with favourites.
                if (count == 0) {
                    Toast.makeText(getApplicationContext(), "No Local Data! \nDownloading update from server.", Toast.LENGTH_SHORT).show();
                    downList = new ArrayList<Integer>();
                    downList.add(download_events_bar);
                    downList.add(update_signatures_bar);
                    downList.add(update_sig_class_bar);
                    downList.add(update_classifications_bar);
                    downList.add(download_myqueue_bar);
                    DownloadMisc(downList);
                }else{
                    downList = new ArrayList<Integer>();
                    downList.add(update_signatures_bar);
                    downList.add(update_events_bar);
                    downList.add(update_signatures_bar);
                    downList.add(update_sig_class_bar);
                    downList.add(update_classifications_bar);
                    downList.add(download_myqueue_bar);
                    DownloadMisc(downList);
                }
            }
            else{
                // Offline with local data, this calls itself with true to render the data; with no
                // data, only a toast appears and no adapter is set.
                if(count != 0){
                    Toast.makeText(getApplicationContext(), "No Internet Connection! \nLoading local copy of data.", Toast.LENGTH_LONG).show();
                    UpdateList(true);
                }else{
                    Toast.makeText(getApplicationContext(), "No Internet Connection! \nPlease connect to internet to get data.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Passes req to the filter-specific query, whose matching rule lives in DatabaseHelper. An
     * empty events table shows "Not found" and leaves the current adapter alone. A non-empty table
     * with no matches shows an empty list and no toast.
     */
    public void SearchList(String req){
       db = new DatabaseHelper(getApplicationContext());
       searchResults = new ArrayList<HashMap<String, String>>();
       List<EventModel> list;
       int count = db.getCount(TABLE_EVENTS);
       if(count != 0){
           if(classif){
               list = db.getEventsC(req);
           }else{
               list = db.getEvents(req);
           }
           db.closeDB();
           for(EventModel tmp : list){
               HashMap<String, String> mapa = new HashMap<String, String>();
               mapa.put(TAG_EVENT_ID, String.valueOf(tmp.getEvent_id()));
               mapa.put(TAG_EVENT_IP_SRC, String.valueOf(tmp.getIp_src()));
               mapa.put(TAG_EVENT_IP_DST, String.valueOf(tmp.getIp_dst()));
               mapa.put(TAG_EVENT_SIGNATURE_NAME,String.valueOf(tmp.getSignature_name()));
               mapa.put(TAG_EVENT_NUMBER_OF,String.valueOf(tmp.getNumber_of_events()));
               mapa.put(TAG_EVENT_TIMESTAMP,String.valueOf(tmp.getTimestamp()));
               searchResults.add(mapa);
           }
           adapter = new SimpleAdapter(EventsActivity.this, searchResults,
                   R.layout.activity_events_list, new String[] {
                   TAG_EVENT_ID, TAG_EVENT_IP_SRC, TAG_EVENT_IP_DST, TAG_EVENT_SIGNATURE_NAME,
                   TAG_EVENT_NUMBER_OF, TAG_EVENT_TIMESTAMP }, new int[] {
                   R.id.event_id, R.id.ip_src, R.id.ip_dst, R.id.signature_name,
                   R.id.number_of , R.id.timestamp });

           setListAdapter(adapter);
       }else{
           db.closeDB();
           Toast.makeText(getApplicationContext(), "Not found" , Toast.LENGTH_SHORT).show();
       }

    }

    /**
     * Runs one step per call. For example, with the refresh queue [15, 12, 11, 14, 6], code 15
     * starts DownloadEvents and the queue drops to [12, 11, 14, 6]; that task's onPostExecute
     * calls back here to start UpdateSignatures, and so on. After favourites the queue is empty,
     * so the else branch shows the toast and rebuilds the list.
     */
    public void DownloadMisc(List<Integer> what){
        if (!what.isEmpty()){
           switch (what.get(0)){
             // download_events_bar and update_events_bar both start DownloadEvents, which always
             // shows the download_events_bar dialog. Only a task's onPostExecute calls back here,
             // so an offline toast in any case ends the run with the remaining steps left unrun.
             case download_events_bar: if(isInternet){ new DownloadEvents().execute();} else {
                Toast.makeText(getApplicationContext(), "No Internet Connection! Please connect to internet to get data." , Toast.LENGTH_SHORT).show();
             } break;
             case update_events_bar: if(isInternet){ new DownloadEvents().execute();} else {
                Toast.makeText(getApplicationContext(), "No Internet Connection! Please connect to internet to get data." , Toast.LENGTH_SHORT).show();
             }
             break;
             case update_signatures_bar: if(isInternet){ new UpdateSignatures().execute();} else {
                Toast.makeText(getApplicationContext(), "No Internet Connection! Please connect to internet to get data." , Toast.LENGTH_SHORT).show();
             }
             break;
             case update_classifications_bar: if(isInternet){ new UpdateClassifications().execute();} else {
                 Toast.makeText(getApplicationContext(), "No Internet Connection! \nPlease connect to internet to get data." , Toast.LENGTH_SHORT).show();
             }
             break;
             case update_sig_class_bar: if(isInternet){ new UpdateSig_class().execute();} else {
                 Toast.makeText(getApplicationContext(), "No Internet Connection! \nPlease connect to internet to get data." , Toast.LENGTH_SHORT).show();
             }
             break;
             case download_myqueue_bar: if(isInternet){ new DownloadFav().execute();} else {
                Toast.makeText(getApplicationContext(), "No Internet Connection! Please connect to internet to get data." , Toast.LENGTH_SHORT).show();
             }
             break;
            }
            // The head is removed right after execute returns, while the task is still running, so
            // by the time that task's onPostExecute calls back here, the queue already starts at
            // the next step.
            what.remove(0);

        }else{
            Toast.makeText(getApplicationContext(), "Update finished!",Toast.LENGTH_SHORT).show();
            // UpdateList(true) only reads the database, so ending the queue does not start another
            // one.
            UpdateList(true);
        }
    }

    /**
     * Replaces the local favourites table with the list the server returns for the current user.
     */
    class DownloadFav extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(download_myqueue_bar);
        }
        @Override
        protected String doInBackground(String... args) {
            int count = 0;
            int total;
            try {
                params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("o", "getfav"));
                params.add(new BasicNameValuePair(TAG_FAVORITES_USER_ID, user_id));
                // Sends o=getfav and the user id to the events endpoint.
                json = jParser.makeHttpRequest(url_events, "POST", params);
                if (json.getInt(TAG_SUCCESS) == 1) {
                    datatable = json.getJSONArray(TAG_EVENT_LIST);
                    db = new DatabaseHelper(getApplicationContext());
                    // The table is cleared only after a successful reply, so a failed request
                    // leaves the old favourites in place.
                    db.deleteAll(TABLE_FAVORITES);
                    // Progress is count*100/total in integer division: the 3rd of 8 rows gives
                    // 300/8 = 37, and the last row gives 100. An empty array skips the loop, so no
                    // division by zero occurs.
                    total = datatable.length();
                    for (int i = 0; i < total ; i++) {
                        count++;
                        JSONObject c = datatable.getJSONObject(i);
                        String event_id = c.getString(TAG_EVENT_ID);
                        String ip_src = c.getString(TAG_EVENT_IP_SRC);
                        String ip_dst = c.getString(TAG_EVENT_IP_DST);
                        String signature = c.getString(TAG_EVENT_SIGNATURE);
                        String signature_name = c.getString(TAG_EVENT_SIGNATURE_NAME);
                        String priority = c.getString(TAG_EVENT_PRIORITY);
                        String classification_id = c.getString(TAG_EVENT_CLASSIFICATION_ID);
                        String timestamp = c.getString(TAG_EVENT_TIMESTAMP);
                        String number_of = c.getString(TAG_EVENT_NUMBER_OF);
                        String event_sid = c.getString(TAG_EVENT_SID);
                        String event_cid = c.getString(TAG_EVENT_CID);
                        // Numeric fields go through Integer.parseInt; a non-numeric value throws
                        // and ends the loop in the generic catch, keeping the rows inserted so
                        // far.
                        EventModel tmp = new EventModel(
                                Integer.parseInt(event_id),
                                ip_src,
                                ip_dst,
                                Integer.parseInt(signature),
                                signature_name,
                                Integer.parseInt(priority),
                                Integer.parseInt(classification_id),
                                timestamp,
                                Integer.parseInt(number_of),
                                Integer.parseInt(event_sid),
                                Integer.parseInt(event_cid)
                        );
                        // Each row is stored together with user_id, the same value sent in the
                        // request.
                        db.addFavEvent(tmp,user_id);
                        publishProgress("" + (int) ((count * 100) / total));
                    }
                    db.closeDB();
                }
                // The message is logged whether or not success was 1; a reply without it throws
                // JSONException.
                Log.d("RemoteDB", json.getString(TAG_MESSAGE));
            } catch (JSONException e) {
                e.printStackTrace();
            }catch(Exception e){
                Log.e("Error: ", e.getMessage());
            }
            return null;
        }
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread and parses the percentage string produced in doInBackground
            // back into an int.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }
        @Override
        protected void onPostExecute(String file_url) {
            // Dismisses by the same id that onPreExecute showed, so the managed dialog can be
            // reused for this step later.
            dismissDialog(download_myqueue_bar);
            DownloadMisc(downList);
        }
    }

    /**
     * Incremental sync of signature classes: it fetches rows from the last local update stamp
     * onward and merges each one into the table, never clearing it.
     */
    class UpdateSig_class extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(update_sig_class_bar);
        }
        @Override
        protected String doInBackground(String... args) {
            String last_local;
            int count = 0;
            int total;
            db = new DatabaseHelper(getApplicationContext());
            // The helper is opened just to read the stamp and closed again before the network
            // call, so no database stays open during the request.
            last_local = db.getLastUpdate(TABLE_SIG_CLASS);
            db.closeDB();
                try {
                    params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("o", "update"));
                    // The stamp read above is sent as start.
                    params.add(new BasicNameValuePair("start",last_local));
                    json = jParser.makeHttpRequest(url_sig_class, "POST", params);
                    if (json.getInt(TAG_SUCCESS) == 1) {
                        // The helper is reopened only when the reply reports success, and closed
                        // after the loop.
                        db = new DatabaseHelper(getApplicationContext());
                        datatable = json.getJSONArray(TAG_SIG_CLASS_LIST);
                        total = datatable.length();
                        for (int i = 0; i < total ; i++) {
                            count++;
                            JSONObject c = datatable.getJSONObject(i);
                            // The id comes from the sig_class_id key, the same key signature rows
                            // use for their class reference.
                            String id = c.getString(TAG_SIG_CLASS_ID);
                            String name = c.getString(TAG_SIG_CLASS_NAME);
                            Sig_classModel tmp = new Sig_classModel(
                                    Integer.parseInt(id),
                                    name);
                            // syncSig_class is used rather than an insert, because this step never
                            // clears the table first.
                            db.syncSig_class(tmp);
                            // Same percentage as in the other tasks: 2 of 4 rows gives 50.
                            publishProgress("" + (int) ((count * 100) / total));
                        }
                        db.closeDB();
                    }
                    Log.d("RemoteDB", json.getString(TAG_MESSAGE));
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch(Exception e){
                    Log.e("Error: ", e.getMessage());
                }
            return null;
        }
        protected void onProgressUpdate(String... progress) {
            // Writes to whichever bar pDialog points at, which is this step's bar because
            // onPreExecute showed it last.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }
        @Override
        protected void onPostExecute(String file_url) {
            // Dismissing this step's bar and then calling DownloadMisc hands control to the next
            // queued step.
            dismissDialog(update_sig_class_bar);
            DownloadMisc(downList);
        }
    }

    /**
     * Incremental sync of signatures in the same shape as UpdateSig_class: it reads the stamp,
     * posts o=update with start, then merges each row through syncSignature.
     */
    class UpdateSignatures extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(update_signatures_bar);
        }
        @Override
        protected String doInBackground(String... args) {
            String last_local;
            int count = 0;
            int total;
            db = new DatabaseHelper(getApplicationContext());
            // The last update stamp for the signature table is sent as start in the request below.
            last_local = db.getLastUpdate(TABLE_SIGNATURE);
            db.closeDB();
            try {
                params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("o", "update"));
                params.add(new BasicNameValuePair("start",last_local));
                json = jParser.makeHttpRequest(url_signatures, "POST", params);
                if (json.getInt(TAG_SUCCESS) == 1) {
                    db = new DatabaseHelper(getApplicationContext());
                    // Rows are read from the sig_list array.
                    datatable = json.getJSONArray(TAG_SIG_LIST);
                    total = datatable.length();
                    for (int i = 0; i < total ; i++) {
                        count++;
                        JSONObject c = datatable.getJSONObject(i);
                        String id = c.getString(TAG_SIG_ID);
                        String class_id = c.getString(TAG_SIG_CLASS_ID);
                        String name = c.getString(TAG_SIG_NAME);
                        String priority = c.getString(TAG_SIG_PRIORITY);
                        String rev = c.getString(TAG_SIG_REV);
                        String sid = c.getString(TAG_SIG_SID);
                        String gid = c.getString(TAG_SIG_GID);
                        // The event count uses the events_count key, which is shared with
                        // classification rows.
                        String events = c.getString(TAG_EVENTS_COUNT);
                        // Every numeric field is parsed with Integer.parseInt; a bad value ends
                        // the loop in the generic catch, and the rows already synced are kept.
                        SignatureModel tmp = new SignatureModel(
                                Integer.parseInt(id),
                                Integer.parseInt(class_id),
                                name,
                                Integer.parseInt(priority),
                                Integer.parseInt(rev),
                                Integer.parseInt(sid),
                                Integer.parseInt(gid),
                                Integer.parseInt(events)
                        );
                        db.syncSignature(tmp);
                        publishProgress("" + (int) ((count * 100) / total));
                    }
                    db.closeDB();
                }
                Log.d("RemoteDB", json.getString(TAG_MESSAGE));
            } catch (JSONException e) {
                e.printStackTrace();
            }catch(Exception e){
                Log.e("Error: ", e.getMessage());
            }
            return null;
        }
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread and moves this step's bar to the percentage sent from
            // doInBackground.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }
        @Override
        protected void onPostExecute(String file_url) {
            // Dismisses this step's bar and continues the queue.
            dismissDialog(update_signatures_bar);
            DownloadMisc(downList);
        }
    }

    /**
     * Incremental sync of classifications, again reading the stamp, posting o=update with start,
     * and merging through syncClass without clearing the table.
     */
    class UpdateClassifications extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(update_classifications_bar);
        }
        @Override
        protected String doInBackground(String... args) {
            String last_local;
            int count = 0;
            int total;
            db = new DatabaseHelper(getApplicationContext());
            // The classifications table's last update stamp becomes the start value sent to the
            // server.
            last_local = db.getLastUpdate(TABLE_CLASS);
            db.closeDB();
            try {
                params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("o", "update"));
                params.add(new BasicNameValuePair("start", last_local));
                json = jParser.makeHttpRequest(url_classifications, "POST", params);
                if (json.getInt(TAG_SUCCESS) == 1) {
                    db = new DatabaseHelper(getApplicationContext());
                    // Rows are read from the class_list array, whose keys are plain id, name,
                    // description, locked and events_count.
                    datatable = json.getJSONArray(TAG_CLASS_LIST);
                    total = datatable.length();
                    for (int i = 0; i < total ; i++) {
                        count++;
                        JSONObject c = datatable.getJSONObject(i);
                        String id = c.getString(TAG_CLASS_ID);
                        String name = c.getString(TAG_CLASS_NAME);
                        String desc = c.getString(TAG_CLASS_DESCRIPTION);
                        // locked arrives as a string and is parsed to an int for ClassModel; a
                        // non-numeric value ends the loop in the generic catch.
                        String locked = c.getString(TAG_CLASS_LOCKED);
                        String events = c.getString(TAG_CLASS_EVENT);
                        ClassModel tmp = new ClassModel(
                                Integer.parseInt(id),
                                name,
                                desc,
                                Integer.parseInt(locked),
                                Integer.parseInt(events)
                        );
                        // syncClass merges each row into the existing table.
                        db.syncClass(tmp);
                        publishProgress("" + (int) ((count * 100) / total));
                    }
                    db.closeDB();
                }
                Log.d("RemoteDB", json.getString(TAG_MESSAGE));
            } catch (JSONException e) {
                e.printStackTrace();
            }catch(Exception e){
                Log.e("Error: ", e.getMessage());
            }
            return null;
        }
        protected void onProgressUpdate(String... progress) {
            // Updates whichever bar pDialog holds, on the UI thread.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }
        @Override
        protected void onPostExecute(String file_url) {
            // Dismisses the classifications bar and moves on to the next queued step.
            dismissDialog(update_classifications_bar);
            DownloadMisc(downList);
        }
    }

    /**
     * Fetches the whole event list and replaces the local events table with it; both the download
     * and the update step codes lead here.
     */
    class DownloadEvents extends AsyncTask<String, String, String> {
        /**
         * Before starting background thread, Show Progress Bar Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(download_events_bar);
        }
        /**
         * Downloading data in background thread
         * */
        @Override
        protected String doInBackground(String... args) {
            int count = 0;
            int total;
            try {
                    params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("o", "download"));
                    // o=download is sent without a start value, so this request always asks for
                    // the full list rather than a range.
                    json = jParser.makeHttpRequest(url_events, "POST", params);
                    if (json.getInt(TAG_SUCCESS) == 1) {
                        datatable = json.getJSONArray(TAG_EVENT_LIST);
                        db = new DatabaseHelper(getApplicationContext());
                        // Every local event is deleted once the reply reports success, so the loop
                        // below rebuilds the table from the reply alone.
                        db.deleteAll(TABLE_EVENTS);
                        total = datatable.length();
                        for (int i = 0; i < total ; i++) {
                            count++;
                            JSONObject c = datatable.getJSONObject(i);
                            String event_id = c.getString(TAG_EVENT_ID);
                            String ip_src = c.getString(TAG_EVENT_IP_SRC);
                            String ip_dst = c.getString(TAG_EVENT_IP_DST);
                            String signature = c.getString(TAG_EVENT_SIGNATURE);
                            String signature_name = c.getString(TAG_EVENT_SIGNATURE_NAME);
                            String priority = c.getString(TAG_EVENT_PRIORITY);
                            String classification_id = c.getString(TAG_EVENT_CLASSIFICATION_ID);
                            String timestamp = c.getString(TAG_EVENT_TIMESTAMP);
                            String number_of = c.getString(TAG_EVENT_NUMBER_OF);
                            String event_sid = c.getString(TAG_EVENT_SID);
                            String event_cid = c.getString(TAG_EVENT_CID);
                            EventModel tmp = new EventModel(
                                    Integer.parseInt(event_id),
                                    ip_src,
                                    ip_dst,
                                    Integer.parseInt(signature),
                                    signature_name,
                                    Integer.parseInt(priority),
                                    Integer.parseInt(classification_id),
                                    timestamp,
                                    Integer.parseInt(number_of),
                                    Integer.parseInt(event_sid),
                                    Integer.parseInt(event_cid)
                            );
                            // addEvent inserts each row; because the table was just cleared, no
                            // merge is needed.
                            db.addEvent(tmp);
                            // The percentage climbs to 100 on the last row; an empty list leaves
                            // the bar at the 0 set by onPrepareDialog.
                            publishProgress("" + (int) ((count * 100) / total));
                        }
                        db.closeDB();
                    }
                    Log.d("RemoteDB", json.getString(TAG_MESSAGE));
                }catch (JSONException e) {
                    e.printStackTrace();
                }catch(Exception e){
                    // Any failure is only logged, and onPostExecute still continues the queue.
                    Log.e("Error: ", e.getMessage());
                    }
                return null;
            }
        protected void onProgressUpdate(String... progress) {
            // Parses the percentage string on the UI thread and applies it to the shown bar.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }
        @Override
        protected void onPostExecute(String file_url) {
            // This id matches the dialog onPreExecute showed, even when the step code was
            // update_events_bar.
            dismissDialog(download_events_bar);
            DownloadMisc(downList);
        }
    }
}
