/*
 * Runs the signed-in user's home screen. It shows the session's name, email and avatar, opens the
 * browsing screens from its buttons, draws a three-bar alert chart from the stats endpoint, and
 * registers the device for push messages. Local tables are filled by a chain of background tasks:
 * a menu action puts step ids into downList, DownloadMisc starts the task for the head and removes
 * it, and each task's onPostExecute calls DownloadMisc again, so the steps run one after another.
 * Each step id also names the managed progress dialog its task shows, and onPrepareDialog points
 * pDialog at that dialog so onProgressUpdate moves the right bar. Download tasks clear a table and
 * refill it, while update tasks send the table's last local update and sync the rows that come
 * back.
 */
package pl.torlanix.snorbydroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
import pl.torlanix.snorbydroid.model.SensorModel;
import pl.torlanix.snorbydroid.model.Sig_classModel;
import pl.torlanix.snorbydroid.model.SignatureModel;
import pl.torlanix.snorbydroid.utils.ConnectionDetector;
import pl.torlanix.snorbydroid.utils.ImageLoader;
import pl.torlanix.snorbydroid.utils.JSONParser;
import pl.torlanix.snorbydroid.utils.SessionManager;

/**
 * The fields below are shared by the UI thread and every background task. params, json, datatable
 * and db are overwritten at the start of each doInBackground and are used only within that task.
 * stat_*, notify, regid and downList carry results from a background step to the UI callbacks that
 * follow it.
 */
public class MainActivity extends Activity {
    
	// Preferences
	SharedPreferences prefs;
	
	// Internet Connection detector
	ConnectionDetector cd;
	
	// JSON parser class
	JSONParser jParser = new JSONParser();
	/**
	 * Holds the row array of whichever task parsed a reply last; each task reads it only between
	 * its own assignment and the end of its loop.
	 */
	JSONArray datatable = null;
	
	// Database helper
	DatabaseHelper db;
	/**
	 * These are rebuilt by every background task before its own request rather than kept per task,
	 * so after a task ends they hold whatever the most recent request used and returned.
	 */
	List<NameValuePair> params;
	JSONObject json;
	
	// Stats Bars
	BarGraph g;
	/**
	 * Counts drawn by Stats.onPostExecute. Each one is overwritten only when its key parses, so a
	 * failed or partial reply leaves the earlier counts in place, and these start at zero.
	 */
	int stat_h=0;
	int stat_m=0;
	int stat_l=0;
	
	// Session Manager Class
    SessionManager session;
    /**
     * Copied from the session map in onCreate, and any of them may be null. user_id keeps the raw
     * id string and is posted as the owner of My Queue rows; name and email also go to Settings
     * and to the register request.
     */
    String name, email, user_id;
    /**
     * Both stay 0 unless the session holds admin and id together; with either value absent, the
     * name label shows (0) and no administrator mark.
     */
    int admin=0;
    int id=0;
    
    // Progress Dialog
    private ProgressDialog pDialog;
 	
 	// Status flags
 	List<Integer> downList;
 	/**
 	 * Each id serves twice: as the managed dialog id in onCreateDialog and as a step in downList
 	 * read by DownloadMisc, so values must stay distinct across both switches. Each update step is
 	 * its download value plus ten; download_myqueue_bar has no update twin and is used by both
 	 * menu chains.
 	 */
 	public static final int download_sig_class_bar=1;
 	public static final int update_sig_class_bar=11;
 	public static final int download_signatures_bar=2;
 	public static final int update_signatures_bar=12;
 	public static final int download_sensors_bar=3;
 	public static final int update_sensors_bar=13;
 	public static final int download_classifications_bar=4;
 	public static final int update_classifications_bar=14;
 	public static final int download_events_bar=5;
 	public static final int update_events_bar=15;
 	public static final int download_myqueue_bar=6;
 	public static final int update_stats = 66;
 	public static final int notify_status = 67;
 	public static final int registering_type = 85;
 	/**
 	 * Stays null until a status reply parses, which lets NotifyStatus.onPostExecute tell "no
 	 * answer yet" apart from false.
 	 */
 	Boolean notify;
    
 	// Flags
 	Boolean isInternet=false;
 	
 	/**
 	 * The data endpoints read an "o" form field naming the operation: "download" for a full table,
 	 * "update" together with a "start" value, "getfav" with user_id for My Queue, and "get" for
 	 * stats. The two register endpoints take regId, plus name and email for registration.
 	 */
 	private static String url_stats = "http://db.snorby.example/stats.php";
    private static String url_events = "http://db.snorby.example/events.php";
    private static String url_sig_class = "http://db.snorby.example/sig_class.php";
    private static String url_signatures = "http://db.snorby.example/signatures.php";
    private static String url_sensors = "http://db.snorby.example/sensors.php";
    private static String url_classifications = "http://db.snorby.example/classifications.php";
    private static String url_register = "http://db.snorby.example/register.php";
    private static String url_register_status = "http://db.snorby.example/register_status.php";
    
    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    /**
     * Stats reads these three with getInt in this order, so a missing or non-numeric value throws
     * JSONException after the earlier counts were already stored.
     */
    private static final String TAG_STAT_HIGH = "high";
    private static final String TAG_STAT_MEDIUM = "medium";
    private static final String TAG_STAT_LOW = "low";
    /**
     * events_count is read for signature, sensor and class rows alike, and "name" is shared by
     * sensor and class rows; each list is read from its own array, so equal key values don't
     * clash.
     */
    private static final String TAG_EVENTS_COUNT = "events_count";
    private static final String TAG_EVENT_LIST = "event_list";
    private static final String TAG_EVENT_ID = "event_id";
    private static final String TAG_EVENT_IP_SRC = "ip_src";
    private static final String TAG_EVENT_IP_DST = "ip_dst";
    private static final String TAG_EVENT_SIGNATURE = "signature";
    private static final String TAG_EVENT_SIGNATURE_NAME = "signature_name";
    private static final String TAG_EVENT_PRIORITY = "priority";
    private static final String TAG_EVENT_CLASSIFICATION_ID= "classification_id";
    private static final String TAG_EVENT_TIMESTAMP = "timestamp";
    private static final String TAG_EVENT_NUMBER_OF = "number_of_events";
    private static final String TAG_EVENT_SID = "event_sid";
    private static final String TAG_EVENT_CID = "event_cid";
    private static final String TAG_SIG_CLASS_LIST = "sig_class_list";
    private static final String TAG_SIG_CLASS_ID = "sig_class_id";
    private static final String TAG_SIG_CLASS_NAME = "sig_class_name";
    private static final String TAG_SIG_LIST = "sig_list";
    private static final String TAG_SIG_ID = "sig_id";
    private static final String TAG_SIG_NAME = "sig_name";
    private static final String TAG_SIG_PRIORITY = "sig_priority";
    private static final String TAG_SIG_SID="sig_sid";
    private static final String TAG_SIG_GID="sig_gid";
    private static final String TAG_SIG_REV="sig_rev";
    private static final String TAG_SENSOR_LIST="sensor_list";
    private static final String TAG_SENSOR_NAME = "name";
    private static final String TAG_SENSOR_HOSTNAME = "hostname";
    private static final String TAG_SENSOR_SID="sid";
    private static final String TAG_SENSOR_EVENT_COUNT="events_count";
    private static final String TAG_CLASS_LIST ="class_list";
    private static final String TAG_CLASS_ID = "id";
    private static final String TAG_CLASS_NAME = "name";
    private static final String TAG_CLASS_DESCRIPTION ="description";
    private static final String TAG_CLASS_LOCKED="locked";
    private static final String TAG_CLASS_EVENT="events_count";
    private static final String TAG_MESSAGE="message";
    private static final String TAG_FAVORITES_USER_ID="user_id";
    
    // Database Table fields
    private static final String TABLE_SENSOR = "sensor";
    /**
     * Table names handed to DatabaseHelper for deleteAll and getLastUpdate. ClearMemory wipes all
     * six, while each download task wipes only its own table before refilling it.
     */
    private static final String TABLE_EVENTS = "events";
    private static final String TABLE_FAVORITES = "favorites";
    private static final String TABLE_SIGNATURE = "signature";
    private static final String TABLE_CLASS = "classifications";
    private static final String TABLE_SIG_CLASS = "sig_class";
    
    // GCM variables
    GoogleCloudMessaging gcm;
	/**
	 * Application context saved in onCreate before registration can start; registerInBackground
	 * uses it to get the GCM instance and to reach the stored registration preferences.
	 */
	Context context;
	/**
	 * Null when the Play Services check fails and empty when no usable registration is stored.
	 * registerInBackground sets it on success, and NotifyStatus, Register and Settings read
	 * whatever value it holds when they run.
	 */
	String regid;
 
	/**
	 * Reads the session first, then starts GCM registration, fills the labels and avatar, wires
	 * the buttons and, when connected, asks for the notification status and the stats. The bar
	 * graph must be found before Stats.onPostExecute draws into g.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Settings
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Session class instance
        session = new SessionManager(getApplicationContext());
        
        // Get Views
        TextView lblName = (TextView) findViewById(R.id.lblName);
        TextView lblEmail = (TextView) findViewById(R.id.lblEmail);
        TextView lblAdmin = (TextView) findViewById(R.id.lblAdmin);
        // Kept in a field because Stats.onPostExecute replaces its bars on every refresh,
        // including those started from onRestart and the menu.
        g = (BarGraph) findViewById(R.id.bargraph);   
         
        // Check if user is already logged in or not
        session.checkLogin();
        
        // Get user data from session
        HashMap<String, String> user = session.getUserDetails();
         
        // Gather name and email
        name = user.get("name");
        // Either may be null when the session lacks the key; both go into the HTML labels below,
        // and the avatar branch tests email for null before hashing it.
        email = user.get("email");
        
        // Get application's context
        context = getApplicationContext();
        
        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (checkPlayServices()) {
            // Only reached when the check passes; otherwise gcm and regid stay null, and later
            // requests send a null regId.
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);
            Log.d("NOTIFY",regid);
            // An empty id means nothing is stored or the app version changed. Registration then
            // runs off the main thread because gcm.register blocks on the network.
            if (regid.isEmpty()) {
                new registerInBackground().execute();
            }
        } 
        else {
            // By this point checkPlayServices has already shown a resolution dialog or called
            // finish(), and onCreate still runs to its end.
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
        
        // Gather Admin status and ID
        String admins = user.get("admin");
        // user_id is copied before the null check, so it can be null while id stays 0.
        String ids = user.get("id");
        user_id=ids;
        
        // Parsing to variable
        if(admins!=null && ids!=null){
        // parseInt throws NumberFormatException on a non-numeric session value, and nothing here
        // catches it.
        admin = Integer.parseInt(admins);
        id = Integer.parseInt(ids);
        
        // Set Views
        if(admin==1)
        	lblAdmin.setText(Html.fromHtml("<b>Administrator</b>"));
        }
        // id reads 0 when the session had no id; name and email are inserted into the HTML string
        // exactly as stored.
        lblName.setText(Html.fromHtml("Name: <b>" + name + "</b> (" + id + ")"));
        lblEmail.setText(Html.fromHtml("Email: <b>" + email + "</b>"));
        
        // Check for internet connection
        cd = new ConnectionDetector(getApplicationContext());
        // Checked once per creation. onRestart, the menu chains and DownloadMisc all reuse this
        // cached flag rather than testing the connection again.
        isInternet = cd.isConnectingToInternet();
        
        // Set gravatar image
        ImageView image = (ImageView) findViewById(R.id.imageView_avatar);
        // The launcher icon stays as the avatar whenever email is null or there is no connection,
        // because the loader is only used inside the branch below.
        image.setImageResource(R.drawable.ic_launcher);
        if(email!=null && isInternet){
        	int loader = R.drawable.ic_launcher;
        	// The avatar address is keyed by the lowercase hex MD5 of email from md5 below,
        	// followed by fixed query parameters.
        	String image_url = "http://www.gravatar.com/avatar/" + md5(email) + ".jpg?s=150&d=http%3A%2F%2Fwaw.snorby.example%3A444%2Fpublic%2Fsnorby.png";
	        ImageLoader imgLoader = new ImageLoader(getApplicationContext());
	        imgLoader.DisplayImage(image_url, loader, image);
        }
        
        // Fetch buttons from View
        Button btnSensors = (Button) findViewById(R.id.button_sensors);
        Button btnClassifications = (Button) findViewById(R.id.button_classification);
        Button btnSignatures = (Button) findViewById(R.id.button_signatures);
        Button btnEvents = (Button) findViewById(R.id.button_events);
        Button btnMyQueue = (Button) findViewById(R.id.button_myqueue);
        
        // Set button onclick handlers
        btnSensors.setOnClickListener(
    		new View.OnClickListener() {	 
    			@Override
    			public void onClick(View arg0) {    	        	
    				// Each button starts one activity with no extras attached; the five listeners
    				// differ only in the activity class they open.
    				Intent nextScreen = new Intent(getApplicationContext(), SensorsActivity.class);  
    				startActivity(nextScreen);
    			}
    		}
        );
        
        btnClassifications.setOnClickListener(
    		new View.OnClickListener() {	 
    			@Override
    			public void onClick(View arg0) {    	        	
    				Intent nextScreen = new Intent(getApplicationContext(), ClassificationActivity.class);
    				startActivity(nextScreen);
    			}
    		}
        );
        
        btnSignatures.setOnClickListener(
    		new View.OnClickListener() {	 
    			@Override
    			public void onClick(View arg0) {    	        	
    					Intent nextScreen = new Intent(getApplicationContext(), SignaturesActivity.class);
    					startActivity(nextScreen);
    			}
    		}
        );
        
        btnEvents.setOnClickListener(
    		new View.OnClickListener() {	 
    			@Override
    			public void onClick(View arg0) {    	        	
    					Intent nextScreen = new Intent(getApplicationContext(), EventsActivity.class);
    					startActivity(nextScreen);
    			}
    		}
        );
        
        btnMyQueue.setOnClickListener(
    		new View.OnClickListener() {	 
    			@Override
    			public void onClick(View arg0) {    	        	
    					Intent nextScreen = new Intent(getApplicationContext(), MyQueueActivity.class);
    					startActivity(nextScreen);
    			}
    		}
        );
        
        // Get critical data if internet present
        if(isInternet){
        	// Both start right after registration may have been queued, so NotifyStatus can send
        	// regid before registerInBackground has set it. Register.onPostExecute runs
        	// NotifyStatus again once the id has been sent.
        	new NotifyStatus().execute();
        	new Stats().execute();
        }
	}
	
	@Override
    public void onRestart() {
        // Refreshes the chart when returning from another screen, using the connection flag cached
        // in onCreate.
        super.onRestart(); 
        
        // Refresh stats if internet present
        if(isInternet)
        	new Stats().execute();
    }
    
	/**
	 * Returns the MD5 digest of the given string as lowercase hex.
	 * */
	public static String md5(String s) {
	    // Stays empty when MD5 is unavailable, so callers get an empty string rather than an
	    // exception.
	    String digest = "";
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset, so non-ASCII input is hashed as its
	        // bytes in that encoding.
	        md.update(s.getBytes());
	        byte[] hash = md.digest();

	        //converting byte array to Hexadecimal String
	        StringBuilder sb = new StringBuilder();
	        for (byte aHash : hash) {
	            // OR-ing 0x100 forces three hex digits, so substring(1, 3) keeps a leading zero:
	            // byte 0x0A becomes 0x10A, then "10a", then "0a"; byte -1 masks to 0xFF, then
	            // "1ff", then "ff". A 16-byte digest yields 32 characters.
	            sb.append(Integer.toHexString((aHash & 0xFF) | 0x100).substring(1, 3));
	        }

	        digest = sb.toString();
	    } catch (NoSuchAlgorithmException ex) {
	        ex.printStackTrace();
	    }
	    return digest;

	}
	
	@Override
	protected void onResume() {
		// The result is ignored here. Only the check's side effects matter: an error dialog for
		// recoverable cases, or finish() for unsupported devices.
		super.onResume();
		// Check device for Play Services APK, 
		// for instance in case user uninstalled it while saved in memory
		checkPlayServices();
	}
	
	// GCM sender (project number)
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	// Log tag
	static final String TAG = "GCMDemo";
 
	// Properties for GCM package
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play Services error dialog so its result can be told apart from
	 * other activity results.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 * --------------------------------------------------------------------------
	 */
	private boolean checkPlayServices() {
	    // Any code other than SUCCESS returns false. Recoverable errors show the library's dialog
	    // and leave the activity open; the rest log and call finish(), which does not stop the
	    // current onCreate from continuing.
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Gets the current registration ID for application on GCM service.
	 *
	 * @return registration ID, or empty string if there is no existing
	 * registration ID.
	 */
	private String getRegistrationId(Context context) {
	    // Reads from the class-named private preferences file, not the default one that holds the
	    // settings checkbox.
	    SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if it was, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    // Integer.MIN_VALUE as the default makes an absent stored version differ from any real
	    // versionCode, so an id saved without a version is treated as absent.
	    int currentVersion = getAppVersion(context);
	    // Example: an id stored at versionCode 3 is reported as empty once the app runs as 4,
	    // which makes onCreate register again and store the new pair.
	    if (registeredVersion != currentVersion) {
	        Log.i(TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	
	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
	    // Opened through this activity under the class's simple name, so registration data stays
	    // apart from the default settings file written by NotifyStatus.
	    return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	/**
	 *
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        // Flag 0 asks for basic package info only; versionCode is the value that
	        // getRegistrationId and storeRegistrationId compare.
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	class registerInBackground extends AsyncTask<String, String, String> {
	    /**
	     * Order matters here: the id is handed to the server before it is stored. An IOException
	     * from register skips both steps, so nothing is saved and the next onCreate tries again.
	     */
	    @Override
	    protected String doInBackground(String... params) {
	        String msg = "";
	        try {
	            // Re-created from the application context when onCreate did not set it.
	            if (gcm == null) {
	                gcm = GoogleCloudMessaging.getInstance(context);
	            }
	            // gcm.register blocks until the service answers, which is why this runs in
	            // doInBackground; regid changes only when the call returns normally.
	            regid = gcm.register(SENDER_ID);
	            msg = "Device registered, registration ID=" + regid;
	 
	            // Send the registration ID to the server
	            sendRegistrationIdToBackend();
	 
	            // Persist the regID - no need to register again.
	            storeRegistrationId(context, regid);
	        } catch (IOException ex) {
	            // msg only feeds the log line below; onPostExecute does nothing with it.
	            msg = "Error :" + ex.getMessage();
	        }
	        Log.d("STATUS",msg);
	        return msg;
	    }
	 
	    /**
	     * Nothing runs on the main thread after registration itself. Register's own onPostExecute
	     * shows the toast and refreshes the notification status.
	     */
	    @Override
	    protected void onPostExecute(String msg) {
	    }
	}
	
	/**
	 * Async task class to get json by making HTTP call
	 * */
	class NotifyStatus extends AsyncTask<String, String, String> {
			
		/**
		 * Asking the server whether notifications are enabled for this device
		 * */
		@Override
		protected String doInBackground(String... args) {
			
			// The reply's boolean "status" becomes notify. A reply without it throws JSONException
			// and leaves notify as it was, null on a first run.
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				// regid may still be null or empty if registration has not finished; it is sent as
				// it is.
				params.add(new BasicNameValuePair("regId", regid));
			
				// Send HTTP request
				json = jParser.makeHttpRequest(url_register_status, "POST", params);
			
				// Set notification with reply
				notify = json.getBoolean("status");		
			}catch (JSONException e) {
				// Only JSONException is caught here; the task returns null either way, and
				// onPostExecute relies on notify alone.
				e.printStackTrace();
			}
			// The return value is unused; onPostExecute reads the notify field instead.
			return null;
		}
		
		/**
		 * Setting Checkbox state in Settings
		 * */
		@Override
		protected void onPostExecute(String file_url) {
			// No status in the reply: the checkbox keeps its state
			if (notify == null) return;
			// Editor open for settings
			SharedPreferences.Editor editor = prefs.edit();
			// Saving to prefs
			editor.putBoolean("notify_checkBox", notify);
			// Save
			editor.commit();
	    }
	}
	
	/**
	 * Async task class to get json by making HTTP call
	 * */
	public class Register extends AsyncTask<String, String, String> {
			
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
			
		/**
		 * Sending user data and registration ID to the server
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Polls name in 100 ms steps; the post-increment in waited++ < 10 allows at most ten
			// sleeps. An interrupt ends the wait early, but the request is still sent because it
			// sits in a separate try.
			try{
				// wait until the user name is known, at most a second: an empty name is sent as it is
				int waited = 0;
				while(name.equals("") && waited++ < 10){
					Thread.sleep(100);
					Log.d("REG","WAIT..");
				}
			} catch (InterruptedException e) {
			        e.printStackTrace();
			}
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				// name, email and regId go as form fields to the register endpoint; the reply
				// lands in json, and nothing in this task reads it.
				params.add(new BasicNameValuePair("name", name));
	            params.add(new BasicNameValuePair("email", email));
				params.add(new BasicNameValuePair("regId", regid));
				
				// getting JSON string from URL
	            json = jParser.makeHttpRequest(url_register, "POST", params);
	            Log.d("NOTIFY","Register "+name+" - "+email+" -- "+regid);
	        
			} catch (Exception e){
	            // Any failure, network or parse, is only logged; onPostExecute still runs and
	            // shows its toast.
	            Log.e("Error gmc: ", e.getMessage());
	            
	        }
	            
			return null;
		}
		
		/**
		 * After completing background task refresh the notification status
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// The toast appears whether or not the request succeeded.
			Toast.makeText(getApplicationContext(),"Adding device to Cloud!",Toast.LENGTH_SHORT).show();
			// Asks the server again for the notification flag, so the settings checkbox reflects
			// the new registration.
			new NotifyStatus().execute();
	    }
	}
	
	/**
	 * Sends the registration ID to application server
	 * so the server can send push notifications to this device.
	 */
	private void sendRegistrationIdToBackend() {
		// Starts Register, which makes the request in its own doInBackground. This returns at
		// once, so storeRegistrationId runs without waiting for the server's reply.
		Log.d("NOTIFY","before reg");
		new Register().execute();
	}
	
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
	    // Stores the id together with the current versionCode, so getRegistrationId can reject it
	    // after an upgrade.
	    SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.i(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // commit writes synchronously before returning; this call runs from registerInBackground's
	    // background thread.
	    editor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Each chain option replaces downList with a fresh list and hands it to DownloadMisc, which
	 * consumes it from the front; the order of the adds is the order the tables are fetched.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.action_refresh:
            // Set what is needed to refresh
            downList = new ArrayList<Integer>();
            // Refresh order: signature classes, sensors, signatures, classifications, events, My
            // Queue, then stats. My Queue has no incremental form, so its download step is used
            // here too.
            downList.add(update_sig_class_bar);
            downList.add(update_sensors_bar);
            downList.add(update_signatures_bar);
            downList.add(update_classifications_bar);
            downList.add(update_events_bar);
            downList.add(download_myqueue_bar);
            downList.add(update_stats);
            // Start update chain
            DownloadMisc(downList);
            return true;
        case R.id.action_download:
            // Set what is needed to download
            downList = new ArrayList<Integer>();
            // Same order as refresh, but each table is cleared and refilled in full.
            downList.add(download_sig_class_bar);
            downList.add(download_sensors_bar);
            downList.add(download_signatures_bar);
            downList.add(download_classifications_bar);
            downList.add(download_events_bar);
            downList.add(download_myqueue_bar);
            downList.add(update_stats);
            // Start download chain
            DownloadMisc(downList);
            return true;
        case R.id.action_about:
            // About menu
            Intent i = new Intent(this, About.class);
	        startActivity(i);
            return true;
        // A one-step chain. Stats does not call DownloadMisc when it ends, so the list simply
        // stays empty afterwards.
        case R.id.action_stats:
            // Refresh stats
            downList = new ArrayList<Integer>();
            downList.add(update_stats);
            // Refresh
            DownloadMisc(downList);
            return true;
        case R.id.action_settings:
            // Settings menu
            Intent intent = new Intent(this, Settings.class);
            // Settings receives name, email and the current regid, and any of these may be null;
            // regid may also be empty.
            intent.putExtra("name", name);
            intent.putExtra("email",email);
            intent.putExtra("regId", regid);
	        startActivity(intent);
            return true;
        // Local tables are wiped before the session is ended, so no cached data is left for the
        // next login.
        case R.id.action_logout:
            // Clear data
            ClearMemory();
            // Logout from session
            session.logoutUser();
            return true;
        default:
            // Items not handled above go to the platform's default handling.
            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * On back button action.
	 * -------------------------------------------
	 */
	 @Override
     public void onBackPressed(){
         // Asks before leaving. The "No" label sits on the positive button and only closes the
         // dialog.
         AlertDialog.Builder builder = new AlertDialog.Builder(this);         
         builder.setTitle("Exit SnorbyDroid?");
         builder.setMessage("Are You Sure want to Exit?");
         builder.setPositiveButton("No",new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();     
             }
         });
         // "Yes" moves the task to the back instead of finishing, so the activity and its state
         // stay alive for the next return.
         builder.setNegativeButton("Yes",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
               moveTaskToBack(true);         
            }
        });          
        AlertDialog alert = builder.create();
        alert.show(); 
      }
	 
	/**
     * Show Dialog with progress.
     * @param id
     *            -------------------------------------------
     */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only the first time each id is shown; later shows reuse that
		// dialog and pass through onPrepareDialog. Chain ids get a horizontal bar with a maximum
		// of 100, matching the percentages sent by onProgressUpdate.
		switch (id) {
        case download_sig_class_bar:
            // pDialog is pointed at the new dialog here, because onPrepareDialog runs after this
            // and progress updates go through the field.
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Downloading classes.\n Please wait...");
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
        case download_signatures_bar:
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Downloading signatures.\n Please wait...");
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
        case download_sensors_bar:
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Downloading sensors.\n Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.show();
            return pDialog;
        case update_sensors_bar:
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Updating sensors.\n Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.show();
            return pDialog;
        case download_classifications_bar:
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Downloading classifications.\n Please wait...");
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
        case download_myqueue_bar:
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Downloading My Queue.\n Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.show();
            return pDialog;
        // Stats reports no progress, so its dialog keeps the default spinner style and has no
        // maximum set.
        case update_stats:
        	pDialog = new ProgressDialog(this);
            pDialog.setMessage("Updating stats.\n Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            return pDialog;
        case notify_status:
        	pDialog = new ProgressDialog(this);
            pDialog.setMessage("Adding device to cloud...");
            pDialog.setCancelable(false);
            pDialog.show();
            return pDialog;
        case registering_type:
        	pDialog = new ProgressDialog(this);
            pDialog.setMessage("Registering device.\n Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.show();
            return pDialog;
        default:
            // An id not handled here yields no dialog.
            return null;
		}
	}

	// A managed dialog is built once per id: progress goes to the one shown now, from zero
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Only progress dialogs are taken over, and every dialog built above is one. pDialog then
		// points at the dialog about to appear, whichever id it belongs to.
		if (dialog instanceof ProgressDialog) {
			pDialog = (ProgressDialog) dialog;
			pDialog.setProgress(0);
		}
	}
	
	/**
     * Function to perform downloading needed data
     * @param what
     *            List containing what to download/update
     * -------------------------------------------
     */
	public void DownloadMisc(List<Integer> what){
		// Starts at most one task per call and then removes its id. execute() returns after
		// onPreExecute, and onPostExecute is posted to the main thread later, so the head is gone
		// before the next call reads the list. The chain moves on only when that task's
		// onPostExecute calls back in, so steps never overlap.
		if(!what.isEmpty()){
			// Only the head is read. An id not listed falls to default and is dropped without
			// starting anything, and the chain stops there because no task calls back.
			switch (what.get(0))
			{
				case download_sig_class_bar:
					// Without a connection a toast replaces the task, so no onPostExecute follows,
					// and the rest of downList waits until a menu action replaces it; every case
					// below works the same way.
					if(isInternet){
						// Download signatures classes
						new DownloadSig_class().execute();
					}
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection! \nPlease connect to internet to get data.",Toast.LENGTH_SHORT).show();
					break;
				case update_sig_class_bar:
					if(isInternet){
						// Update signatures classes
						new UpdateSig_class().execute();
					}
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection! \nPlease connect to internet to get data.",Toast.LENGTH_SHORT).show();
					break;
				case download_signatures_bar:
					if(isInternet){
						// Download signatures
						new DownloadSignatures().execute();
					}
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection! \nPlease connect to internet to get data.",Toast.LENGTH_SHORT).show();
					break;
				case update_signatures_bar:
					if(isInternet){
						// Update signatures
						new UpdateSignatures().execute();
					}
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection! \nPlease connect to internet to get data.",Toast.LENGTH_SHORT).show();
					break;
				case download_sensors_bar:
					if(isInternet){
						// Download sensors
						new DownloadSensors().execute();
					}
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection! \nPlease connect to internet to get data.",Toast.LENGTH_SHORT).show();
					break;
				case update_sensors_bar:
					if(isInternet){
						// update sensors
						new UpdateSensors().execute();
					}
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection! \nPlease connect to internet to get data.",Toast.LENGTH_SHORT).show();
					break;
				case download_classifications_bar:
					if(isInternet){
						// Download classifications
						new DownloadClassifications().execute();
					}
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection! \nPlease connect to internet to get data.",Toast.LENGTH_SHORT).show();
					break;
				case update_classifications_bar:
					if(isInternet){
						// Update classifications
						new UpdateClassifications().execute();
					}
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection! \nPlease connect to internet to get data.",Toast.LENGTH_SHORT).show();
					break;
				case download_events_bar:
					if(isInternet){
						// Download events
						new DownloadEvents().execute();
					}
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection! \nPlease connect to internet to get data.",Toast.LENGTH_SHORT).show();
					break;
				case update_events_bar:
					// The events step has the same effect in either chain, and the dialog shown is
					// download_events_bar in both.
					if(isInternet){
						// Events are always downloaded in full
						new DownloadEvents().execute();
					}
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection! \nPlease connect to internet to get data.",Toast.LENGTH_SHORT).show();
					break;
				case download_myqueue_bar:
					if(isInternet){
						// Download myqueue
						new DownloadFav().execute();
					}
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection! \nPlease connect to internet to get data.",Toast.LENGTH_SHORT).show();
					break;
				// Stats ends any chain: its onPostExecute does not call DownloadMisc, so steps
				// placed after it never run.
				case update_stats:
					// Stats update
					if(isInternet){
						// Download stats
						new Stats().execute();
					}
					else
						Toast.makeText(getApplicationContext(),"No Internet Connection! \nPlease connect to internet to get data.",Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
			// Remove first loaded item
			what.remove(0);
		}
		else{
			// Runs when this is called with an empty list. It draws fresh stats if connected, and
			// the toast shows either way.
			if(isInternet){
				// Update stats
				new Stats().execute();
			}
			// Update Done
			Toast.makeText(getApplicationContext(),"Update finished!",Toast.LENGTH_SHORT).show();
		}
    }
	
	/**
     * Delete all locally saved data.
     * -------------------------------------------
     */
	public void ClearMemory() {
		// Opens its own helper and closes it after the six deletes; favorites are wiped as well,
		// which clears My Queue for the next user.
		db = new DatabaseHelper(getApplicationContext());
        db.deleteAll(TABLE_SIG_CLASS);
        db.deleteAll(TABLE_SIGNATURE);
        db.deleteAll(TABLE_SENSOR);
        db.deleteAll(TABLE_CLASS);
        db.deleteAll(TABLE_EVENTS);
        db.deleteAll(TABLE_FAVORITES);
        db.closeDB();
        Toast.makeText(getApplicationContext(),"All data wiped",Toast.LENGTH_LONG).show();
    }
	
	/**
	 * Async task class downloading remote stats and drawing the bar graph.
	 * -------------------------------------------
	 * */
	class Stats extends AsyncTask<String, String, String> {
			
		/**
		 * Before starting background thread. Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows a spinner while the request runs; onPostExecute dismisses it by the same id.
			showDialog(update_stats);
			
		}
			
		/**
		 * Downloading remote stats
		 * */
		@Override
		protected String doInBackground(String... args) {
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "get"));
		
				// getting JSON string from URL
				json = jParser.makeHttpRequest(url_stats, "POST", params);
	            
				// Gather stats
				stat_h = json.getInt(TAG_STAT_HIGH);
				stat_m = json.getInt(TAG_STAT_MEDIUM);
				stat_l = json.getInt(TAG_STAT_LOW);
				
				// message is read last, so a reply without it still keeps the three counts just
				// parsed.
				Log.d("RemoteDB",json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
	            // Any other exception logs only a fixed text, and the chart then draws the
	            // previous counts.
	            Log.d("RemoteDB","ERROR");
	        }
			return null;
		}
 
		/**
		 * After completing background task show the stats
		 * and dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// List to add bars
			ArrayList<Bar> points = new ArrayList<Bar>();
			// Components
			Bar d = new Bar();
			// Bars are added High, Medium, Low in that order. setValue carries the number for the
			// bar, and setValueString passes the same number as text.
			d.setColor(Color.parseColor("#ff4400"));
			d.setName("High");
			d.setValue(stat_h);
			d.setValueString(String.valueOf(stat_h));
			Bar d2 = new Bar();
			d2.setColor(Color.parseColor("#FFBB33"));
			d2.setName("Medium");
			d2.setValue(stat_m);
			d2.setValueString(String.valueOf(stat_m));
			Bar d3 = new Bar();
			d3.setColor(Color.parseColor("#99CC00"));
			d3.setName("Low");
			d3.setValue(stat_l);
			d3.setValueString(String.valueOf(stat_l));
			// Adding
			points.add(d);
			points.add(d2);
			points.add(d3);
			
			// Setting object
			g.setBars(points);
	            
			// Dismissed after drawing; this task does not continue any chain.
			dismissDialog(update_stats);
		}
	}
	
	/**
	 * Async task class downloading the user's favorite events (My Queue).
	 * -------------------------------------------
	 * */
	class DownloadFav extends AsyncTask<String, String, String> {
		/**
		 * Rows stored so far. It belongs to each task instance, so every execution counts from
		 * zero.
		 */
		int count=0;
		
		/**
		 * Before starting background thread. Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPrepareDialog resets this dialog to zero before it appears, even when it was shown
			// in an earlier chain.
			showDialog(download_myqueue_bar);
		}
			
		/**
		 * Downloading remote favorite events
		 * */
		@Override
		protected String doInBackground(String... args) {
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "getfav"));
				// user_id comes from the session as a string and may be null.
				params.add(new BasicNameValuePair("user_id", user_id));
		
				// getting JSON string from URL
				json = jParser.makeHttpRequest(url_events, "POST", params);
				
				// Success
				int success=json.getInt(TAG_SUCCESS);
				// Downloading
				if(success==1){
		        	// Get 'Table' array
		            datatable = json.getJSONArray(TAG_EVENT_LIST);
		            // Added local db
		            db = new DatabaseHelper(getApplicationContext());
		            // clear DB
		            db.deleteAll(TABLE_FAVORITES);
		            // for each into 'Table' array
		            int total=datatable.length();
		            // total is read once. With an empty list the loop never runs and no percentage
		            // is computed, so there is no division by zero.
		            for (int i = 0; i < total; i++) {
		            	count++;
		                JSONObject c = datatable.getJSONObject(i);
		             
		                // Storing each json item in variable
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
		                
		                // Numeric fields arrive as strings and are parsed here. A non-numeric
		                // value throws, the generic catch logs it, and rows stored before it stay
		                // in a table that was already cleared.
		                EventModel tmp = new EventModel(Integer.parseInt(event_id),ip_src,ip_dst,Integer.parseInt(signature),signature_name,Integer.parseInt(priority),Integer.parseInt(classification_id),timestamp,Integer.parseInt(number_of),Integer.parseInt(event_sid),Integer.parseInt(event_cid));
		                // Each row is saved together with the requesting user's id.
		                db.addFavEvent(tmp, user_id);
		                // Integer percentage: with 3 rows the bar shows 33, 66, then 100.
		                // count*100 stays within int for arrays below about 21 million rows.
		                publishProgress(""+(count*100/total));
		            }
		            // Closing db
		            db.closeDB();
		        }
				// Read whether or not success was 1, so the server's message is logged in both
				// cases; a reply without it throws and skips only this log.
				Log.d("RemoteDB",json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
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
		 * After completing background task dismiss the progress dialog
		 * and continue with the next item in the chain
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			dismissDialog(download_myqueue_bar);
			// Passes the shared list on, and its new head decides what runs after My Queue.
			DownloadMisc(downList);
		}
	}
	
	/**
	 * Async task class downloading remote events data.
	 * -------------------------------------------
	 * */
	class DownloadEvents extends AsyncTask<String, String, String> {
		int count=0;
		
		/**
		 * Before starting background thread. Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(download_events_bar);
		}
			
		/**
		 * Downloading remote events
		 * */
		@Override
		protected String doInBackground(String... args) {
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				// Unlike My Queue, the full event list is requested with no user attached.
				params.add(new BasicNameValuePair("o", "download"));
		
				// getting JSON string from URL
				json = jParser.makeHttpRequest(url_events, "POST", params);
				
				// Success
				int success=json.getInt(TAG_SUCCESS);
				// Downloading
				if(success==1){
		        	// Get 'Table' array
		            datatable = json.getJSONArray(TAG_EVENT_LIST);
		            // Added local db
		            db = new DatabaseHelper(getApplicationContext());
		            // clear DB
		            db.deleteAll(TABLE_EVENTS);
		            // for each into 'Table' array
		            int total=datatable.length();
		            for (int i = 0; i < total; i++) {
		            	count++;
		                JSONObject c = datatable.getJSONObject(i);
		             
		                // Storing each json item in variable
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
		                
		                EventModel tmp = new EventModel(Integer.parseInt(event_id),ip_src,ip_dst,Integer.parseInt(signature),signature_name,Integer.parseInt(priority),Integer.parseInt(classification_id),timestamp,Integer.parseInt(number_of),Integer.parseInt(event_sid),Integer.parseInt(event_cid));
		                // Rows go into the events table cleared above, so when every row parses
		                // the table matches the reply exactly.
		                db.addEvent(tmp);
		                publishProgress(""+(count*100/total));
		            }
		            // Closing db
		            db.closeDB();
		        }
				Log.d("RemoteDB",json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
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
		 * After completing background task dismiss the progress dialog
		 * and continue with the next item in the chain
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// The dialog id names this task even when the chain step was update_events_bar, since
			// that step starts this same task.
			dismissDialog(download_events_bar);
			DownloadMisc(downList);
		}
	}
	
	/**
	 * Async task class updating local classifications from remote data.
	 * -------------------------------------------
	 * */
	class UpdateClassifications extends AsyncTask<String, String, String> {
		/**
		 * Same counter as the download tasks: one per instance, reaching total when the loop
		 * completes.
		 */
		int count=0;
		
		/**
		 * Before starting background thread. Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(update_classifications_bar);
		}
			
		/**
		 * Updating classifications changed since the last local update
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Database helper
			db = new DatabaseHelper(getApplicationContext());
			// Getting local lastupdate
			String last_local=db.getLastUpdate(TABLE_CLASS);
			// The helper is closed before the network call and reopened only when the reply
			// succeeds, so no database connection is held during the request.
			db.closeDB();
			
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "update"));
				// start carries the value getLastUpdate returned for this table, sent exactly as
				// returned.
				params.add(new BasicNameValuePair("start", last_local));
		
				// getting JSON string from URL
				json = jParser.makeHttpRequest(url_classifications, "POST", params);
				
				// Success
				int success=json.getInt(TAG_SUCCESS);
				// Downloading/Updating
				if(success==1){
					// There is no deleteAll here. Rows are merged with syncClass, so local rows
					// absent from the reply stay as they were.
					db = new DatabaseHelper(getApplicationContext());
		        	// Get 'Table' array
		            datatable = json.getJSONArray(TAG_CLASS_LIST);
		            // for each into 'Table' array
		            int total=datatable.length();
		            for (int i = 0; i < total; i++) {
		            	count++;
		                JSONObject c = datatable.getJSONObject(i);
		             
		                // Storing each json item in variable
		                String id = c.getString(TAG_CLASS_ID);
		                String name = c.getString(TAG_CLASS_NAME);
		                String desc=c.getString(TAG_CLASS_DESCRIPTION);
		                String locked=c.getString(TAG_CLASS_LOCKED);
		                String events=c.getString(TAG_CLASS_EVENT);
		                
		                ClassModel tmp = new ClassModel(Integer.parseInt(id),name,desc,Integer.parseInt(locked),Integer.parseInt(events));
		                // Percent progress as in the download tasks; an empty reply leaves the bar
		                // at zero.
		                db.syncClass(tmp);
		                publishProgress(""+(count*100/total));
		            }
		            // Closing db
		            db.closeDB();
		        }
				Log.d("RemoteDB",json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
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
		 * After completing background task dismiss the progress dialog
		 * and continue with the next item in the chain
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Continues the chain whether or not the update succeeded.
			dismissDialog(update_classifications_bar);
			DownloadMisc(downList);
		}
	}
	
	/**
	 * Async task class downloading remote classifications data.
	 * -------------------------------------------
	 * */
	class DownloadClassifications extends AsyncTask<String, String, String> {
		int count=0;
		
		/**
		 * Before starting background thread. Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(download_classifications_bar);
		}
			
		/**
		 * Downloading remote classifications
		 * */
		@Override
		protected String doInBackground(String... args) {
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				// Asks for the whole table; the rows replace the local ones after deleteAll below.
				params.add(new BasicNameValuePair("o", "download"));
		
				// getting JSON string from URL
				json = jParser.makeHttpRequest(url_classifications, "POST", params);
				
				// Success
				int success=json.getInt(TAG_SUCCESS);
				// Downloading
				if(success==1){
		        	// Get 'Table' array
		            datatable = json.getJSONArray(TAG_CLASS_LIST);
		            // Added local db
		            db = new DatabaseHelper(getApplicationContext());
		            // clear DB
		            db.deleteAll(TABLE_CLASS);
		            // for each into 'Table' array
		            int total=datatable.length();
		            for (int i = 0; i < total; i++) {
		            	count++;
		                JSONObject c = datatable.getJSONObject(i);
		             
		                // Storing each json item in variable
		                String id = c.getString(TAG_CLASS_ID);
		                String name = c.getString(TAG_CLASS_NAME);
		                String desc=c.getString(TAG_CLASS_DESCRIPTION);
		                String locked=c.getString(TAG_CLASS_LOCKED);
		                String events=c.getString(TAG_CLASS_EVENT);
		                
		                ClassModel tmp = new ClassModel(Integer.parseInt(id),name,desc,Integer.parseInt(locked),Integer.parseInt(events));
		                // addClass inserts into the freshly cleared table, unlike syncClass in the
		                // update task.
		                db.addClass(tmp);
		                publishProgress(""+(count*100/total));
		            }
		            // Closing db
		            db.closeDB();
		        }
				Log.d("RemoteDB",json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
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
		 * After completing background task dismiss the progress dialog
		 * and continue with the next item in the chain
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Hands the list back to DownloadMisc even after a failed download, so later steps
			// still run.
			dismissDialog(download_classifications_bar);
			DownloadMisc(downList);
		}
	}
	
	/**
	 * Async task class updating local sensors from remote data.
	 * -------------------------------------------
	 * */
	class UpdateSensors extends AsyncTask<String, String, String> {
		int count=0;
		
		/**
		 * Before starting background thread. Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(update_sensors_bar);
		}
			
		/**
		 * Updating sensors changed since the last local update
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Database helper
			db = new DatabaseHelper(getApplicationContext());
			// Getting local lastupdate
			String last_local=db.getLastUpdate(TABLE_SENSOR);
			// The helper is closed before the request, and the update reopens it only on success.
			db.closeDB();
			
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "update"));
				// start is the sensor table's last local update, as DatabaseHelper reports it.
				params.add(new BasicNameValuePair("start", last_local));
		
				// getting JSON string from URL
				json = jParser.makeHttpRequest(url_sensors, "POST", params);
				
				// Success
				int success=json.getInt(TAG_SUCCESS);
				// Downloading
				if(success==1){
		        	// The reply is merged into the existing sensor rows; nothing is deleted first.
		        	db = new DatabaseHelper(getApplicationContext());
		        	// Get 'Table' array
		            datatable = json.getJSONArray(TAG_SENSOR_LIST);
		            // for each into 'Table' array
		            int total=datatable.length();
		            for (int i = 0; i < total; i++) {
		            	count++;
		                JSONObject c = datatable.getJSONObject(i);
		             
		                // Storing each json item in variable
		                String id = c.getString(TAG_SENSOR_SID);
		                String name = c.getString(TAG_SENSOR_NAME);
		                String hostname=c.getString(TAG_SENSOR_HOSTNAME);
		                String events=c.getString(TAG_SENSOR_EVENT_COUNT);
		                
		                SensorModel tmp = new SensorModel(Integer.parseInt(id),name,hostname,Integer.parseInt(events));
		                // A sensor's id is read from the "sid" key and merged by syncSensor.
		                db.syncSensor(tmp);
		                publishProgress(""+(count*100/total));
		            }
		         // Closing db
		            db.closeDB();
				}
				Log.d("RemoteDB",json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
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
		 * After completing background task dismiss the progress dialog
		 * and continue with the next item in the chain
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Continues the chain with the next step in downList.
			dismissDialog(update_sensors_bar);
			DownloadMisc(downList);
		}
	}
	
	/**
	 * Async task class downloading remote sensors data.
	 * -------------------------------------------
	 * */
	class DownloadSensors extends AsyncTask<String, String, String> {
		int count=0;
		
		/**
		 * Before starting background thread. Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(download_sensors_bar);
		}
			
		/**
		 * Downloading remote sensors
		 * */
		@Override
		protected String doInBackground(String... args) {
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				// Full sensor list; the local table is emptied below before any row is added.
				params.add(new BasicNameValuePair("o", "download"));
		
				// getting JSON string from URL
				json = jParser.makeHttpRequest(url_sensors, "POST", params);
				
				// Success
				int success=json.getInt(TAG_SUCCESS);
				// Downloading
				if(success==1){
					
		        	// Get 'Table' array
		            datatable = json.getJSONArray(TAG_SENSOR_LIST);
		            // Added local db
		            db = new DatabaseHelper(getApplicationContext());
		            // clear DB
		            db.deleteAll(TABLE_SENSOR);
		            // for each into 'Table' array
		            int total=datatable.length();
		            for (int i = 0; i < total; i++) {
		            	count++;
		                JSONObject c = datatable.getJSONObject(i);
		             
		                // Storing each json item in variable
		                
		                String id = c.getString(TAG_SENSOR_SID);
		                String name = c.getString(TAG_SENSOR_NAME);
		                String hostname=c.getString(TAG_SENSOR_HOSTNAME);
		                String events=c.getString(TAG_SENSOR_EVENT_COUNT);
		                
		                SensorModel tmp = new SensorModel(Integer.parseInt(id),name,hostname,Integer.parseInt(events));
		                // addSensor fills the cleared table one row at a time, while the percent
		                // progress tracks the rows added.
		                db.addSensor(tmp);
		                publishProgress(""+(count*100/total));
		            }
		            // Closing db
		            db.closeDB();
		        }
				Log.d("RemoteDB",json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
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
		 * After completing background task dismiss the progress dialog
		 * and continue with the next item in the chain
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			dismissDialog(download_sensors_bar);
			// After the sensors step, the menu chains move on to signatures.
			DownloadMisc(downList);
		}
	}
	
	/**
	 * Async task class updating local signatures from remote data.
	 * -------------------------------------------
	 * */
	class UpdateSignatures extends AsyncTask<String, String, String> {
		int count=0;
		
		/**
		 * Before starting background thread. Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(update_signatures_bar);
		}
			
		/**
		 * Updating signatures changed since the last local update
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Database helper
			db = new DatabaseHelper(getApplicationContext());
			// Getting local lastupdate
			String last_local=db.getLastUpdate(TABLE_SIGNATURE);
			// The helper is closed before the request and reopened only if the reply reports
			// success.
			db.closeDB();
			
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "update"));
				// start is the signature table's last local update, sent as returned.
				params.add(new BasicNameValuePair("start", last_local));
		
				// getting JSON string from URL
				json = jParser.makeHttpRequest(url_signatures, "POST", params);
				
				// Success
				int success=json.getInt(TAG_SUCCESS);
				// Downloading
				if(success==1){
		        	// Get 'Table' array
		            db = new DatabaseHelper(getApplicationContext());
		            // Rows are merged into the existing signatures without clearing the table.
		            datatable = json.getJSONArray(TAG_SIG_LIST);	            
		            // for each into 'Table' array
		            int total=datatable.length();
		            for (int i = 0; i < total; i++) {
		            	count++;
		                JSONObject c = datatable.getJSONObject(i);
		             
		                // Storing each json item in variable
		                String id = c.getString(TAG_SIG_ID);
		                String class_id = c.getString(TAG_SIG_CLASS_ID);
		                String name = c.getString(TAG_SIG_NAME);
		                String priority=c.getString(TAG_SIG_PRIORITY);
		                String rev=c.getString(TAG_SIG_REV);
		                String sid=c.getString(TAG_SIG_SID);
		                String gid=c.getString(TAG_SIG_GID);
		                String events=c.getString(TAG_EVENTS_COUNT);
		                
		                SignatureModel tmp = new SignatureModel(Integer.parseInt(id),Integer.parseInt(class_id),name,Integer.parseInt(priority),Integer.parseInt(rev),Integer.parseInt(sid),Integer.parseInt(gid),Integer.parseInt(events));
		                // All eight numeric fields must parse before syncSignature runs; one bad
		                // value ends the loop, and the rows synced before it stay.
		                db.syncSignature(tmp);
		                publishProgress(""+(count*100/total));
		            }
		         // Closing db
		            db.closeDB();
				}
				Log.d("RemoteDB",json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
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
		 * After completing background task dismiss the progress dialog
		 * and continue with the next item in the chain
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			dismissDialog(update_signatures_bar);
			// Continues the chain; classifications come next in both menu chains.
			DownloadMisc(downList);
		}
	}
	
	/**
	 * Async task class downloading remote signatures data.
	 * -------------------------------------------
	 * */
	class DownloadSignatures extends AsyncTask<String, String, String> {
		int count=0;
		
		/**
		 * Before starting background thread. Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(download_signatures_bar);
		}
			
		/**
		 * Downloading remote signatures
		 * */
		@Override
		protected String doInBackground(String... args) {
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				// Full signature list; the table is emptied below before the rows are added.
				params.add(new BasicNameValuePair("o", "download"));
		
				// getting JSON string from URL
				json = jParser.makeHttpRequest(url_signatures, "POST", params);
				
				// Success
				int success=json.getInt(TAG_SUCCESS);
				// Downloading
				if(success==1){
		        	// Get 'Table' array
		            datatable = json.getJSONArray(TAG_SIG_LIST);
		            // Added local db
		            db = new DatabaseHelper(getApplicationContext());
		            // clear DB
		            db.deleteAll(TABLE_SIGNATURE);
		            // for each into 'Table' array
		            int total=datatable.length();
		            for (int i = 0; i < total; i++) {
		            	count++;
		                JSONObject c = datatable.getJSONObject(i);
		             
		                // Storing each json item in variable
		                String id = c.getString(TAG_SIG_ID);
		                String class_id = c.getString(TAG_SIG_CLASS_ID);
		                String name = c.getString(TAG_SIG_NAME);
		                String priority=c.getString(TAG_SIG_PRIORITY);
		                String rev=c.getString(TAG_SIG_REV);
		                String sid=c.getString(TAG_SIG_SID);
		                String gid=c.getString(TAG_SIG_GID);
		                String events=c.getString(TAG_EVENTS_COUNT);
		                
		                SignatureModel tmp = new SignatureModel(Integer.parseInt(id),Integer.parseInt(class_id),name,Integer.parseInt(priority),Integer.parseInt(rev),Integer.parseInt(sid),Integer.parseInt(gid),Integer.parseInt(events));
		                // addSignature inserts into the emptied table, keeping the same
		                // eight-integer layout as the update path.
		                db.addSignature(tmp);
		                publishProgress(""+(count*100/total));
		            }
		            // Closing db
		            db.closeDB();
		        }
				Log.d("RemoteDB",json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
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
		 * After completing background task dismiss the progress dialog
		 * and continue with the next item in the chain
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			dismissDialog(download_signatures_bar);
			// Hands the shared list back to DownloadMisc for the next step.
			DownloadMisc(downList);
		}
	}
    
    /**
	 * Async task class updating local sig_classes from remote data.
	 * -------------------------------------------
	 * */
	class UpdateSig_class extends AsyncTask<String, String, String> {
		int count=0;
		
		/**
		 * Before starting background thread. Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(update_sig_class_bar);
		}
			
		/**
		 * Updating classes changed since the last local update
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Database helper
			db = new DatabaseHelper(getApplicationContext());
			// Getting local lastupdate
			String last_local=db.getLastUpdate(TABLE_SIG_CLASS);
			// Closed before the request and reopened only for a successful reply.
			db.closeDB();
			
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("o", "update"));
				// start is the signature-class table's last local update.
				params.add(new BasicNameValuePair("start", last_local));
		
				// getting JSON string from URL
				json = jParser.makeHttpRequest(url_sig_class, "POST", params);
				
				// Success
				int success=json.getInt(TAG_SUCCESS);
				// Downloading
				if(success==1){
		        	// Get 'Table' array
		            db = new DatabaseHelper(getApplicationContext());
		            // Classes are merged by id and name only; the existing rows are not removed.
		            datatable = json.getJSONArray(TAG_SIG_CLASS_LIST);
		            
		            // for each into 'Table' array
		            int total=datatable.length();
		            for (int i = 0; i < total; i++) {
		            	count++;
		                JSONObject c = datatable.getJSONObject(i);
		             
		                // Storing each json item in variable
		                String id = c.getString(TAG_SIG_CLASS_ID);
		                String name = c.getString(TAG_SIG_CLASS_NAME);
		                
		                Sig_classModel tmp = new Sig_classModel(Integer.parseInt(id),name);
		                // syncSig_class receives just the id and name parsed from each row.
		                db.syncSig_class(tmp);
		                publishProgress(""+(count*100/total));
		            }
		         // Closing db
		            db.closeDB();
				}
				Log.d("RemoteDB",json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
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
		 * After completing background task dismiss the progress dialog
		 * and continue with the next item in the chain
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			dismissDialog(update_sig_class_bar);
			// This is the first step of the refresh chain, so sensors usually run next.
			DownloadMisc(downList);
		}
	}
	
	/**
	 * Async task class downloading remote sig_classes data.
	 * -------------------------------------------
	 * */
	class DownloadSig_class extends AsyncTask<String, String, String> {
		int count=0;
		
		/**
		 * Before starting background thread. Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(download_sig_class_bar);
		}
			
		/**
		 * Downloading remote classes
		 * */
		@Override
		protected String doInBackground(String... args) {
			try{
				// Building Parameters
				params = new ArrayList<NameValuePair>();
				// Full class list; the table is cleared below before refilling.
				params.add(new BasicNameValuePair("o", "download"));
		
				// getting JSON string from URL
				json = jParser.makeHttpRequest(url_sig_class, "POST", params);
				
				// Success
				int success=json.getInt(TAG_SUCCESS);
				// Downloading
				if(success==1){
		        	// Get 'Table' array
		            datatable = json.getJSONArray(TAG_SIG_CLASS_LIST);
		            // Added local db
		            db = new DatabaseHelper(getApplicationContext());
		            // clear DB
		            db.deleteAll(TABLE_SIG_CLASS);
		            // for each into 'Table' array
		            int total=datatable.length();
		            for (int i = 0; i < total; i++) {
		            	count++;
		                JSONObject c = datatable.getJSONObject(i);
		             
		                // Storing each json item in variable
		                String id = c.getString(TAG_SIG_CLASS_ID);
		                String name = c.getString(TAG_SIG_CLASS_NAME);
		                
		                Sig_classModel tmp = new Sig_classModel(Integer.parseInt(id),name);
		                // addSig_class inserts into the freshly cleared table.
		                db.addSig_class(tmp);
		                publishProgress(""+(count*100/total));
		            }
		            // Closing db
		            db.closeDB();
		        }
				Log.d("RemoteDB",json.getString(TAG_MESSAGE));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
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
		 * After completing background task dismiss the progress dialog
		 * and continue with the next item in the chain
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// The signature-class download is the first step of the download chain, so this call
			// usually starts the sensors download.
			dismissDialog(download_sig_class_bar);
			DownloadMisc(downList);
		}
	}
}
