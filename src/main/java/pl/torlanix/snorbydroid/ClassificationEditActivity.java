/*
 * Shows one classification record loaded from the local database by the "id" extra, and lets an
 * admin edit its name and description or delete it. Each change is applied to the local database
 * first and then posted to the remote script. If the remote reply does not carry success 1, the
 * local change is rolled back so both stores match. Save and delete can be started from the
 * buttons or the action-bar items, and each is gated by the connectivity flag read once in
 * onCreate and by the admin flag. Each background task reports through a two-step progress dialog;
 * on full success it returns result code 100 and closes the screen.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;
import pl.torlanix.snorbydroid.model.ClassModel;
import pl.torlanix.snorbydroid.utils.ConnectionDetector;
import pl.torlanix.snorbydroid.utils.JSONParser;
import pl.torlanix.snorbydroid.utils.SessionManager;

public class ClassificationEditActivity extends Activity {
	
	Button btnSave;
	Button btnDelete;
	Button btnBack;
	
	EditText txtName;
	EditText txtDesc;
	TextView txtId;
	TextView txtEvents;
	TextView txtCratedAt;
	/**
	 * Record loaded in onCreate; both tasks read its id and old values from here, and these are
	 * the values restored when the remote call fails.
	 */
	ClassModel tmp;
	
	ConnectionDetector cd;
	
	
	String id;
    /**
     * Set once in onCreate from ConnectionDetector and never refreshed, so the save and delete
     * handlers do not see a connection change made after the screen opens.
     */
    Boolean isInternet = false;
    /**
     * admin and locked are set in onCreate and read later by onCreateOptionsMenu to decide which
     * action items appear.
     */
    Boolean admin = false;
    Boolean locked = false;
    /**
     * Outcome flags written by the background tasks and read in onPostExecute; the local flag is
     * forced to false after a rollback, so a partial success still reports an error.
     */
    Boolean successlocal = false;
    Boolean successremote = false;
    SessionManager session;
	
	// Progress Dialog
	private ProgressDialog pDialog;
	ActionBar actionBar;

	// JSON parser class
	JSONParser jParser = new JSONParser();
    JSONObject json;
	private static String url_classifications = "http://db.app.example/classifications.php";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_CLASS_ID = "id";
	private static final String TAG_CLASS_NAME = "name";
	private static final String TAG_CLASS_DESCRIPTION = "description";
	
	/**
	 * Dialog ids passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	public final static int save_bar_type = 0; 
	public final static int delete_bar_type = 1;

	DatabaseHelper db;
	List<NameValuePair> params;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classifications_edit);
		
		cd = new ConnectionDetector(getApplicationContext());
		isInternet = cd.isConnectingToInternet();
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		Intent i = getIntent();
		
		// The extra must hold a decimal integer: it is parsed with Integer.parseInt below and also
		// sent unchanged in the edit request.
		id = i.getStringExtra("id");
		
		db = new DatabaseHelper(getApplicationContext());
		// parseInt throws NumberFormatException on a missing or non-numeric id, which ends
		// onCreate.
		tmp = db.getClass(Integer.parseInt(id));
		session = new SessionManager(getApplicationContext());
		HashMap<String, String> user = session.getUserDetails();
		
		txtId = (TextView) findViewById(R.id.class_id);
		txtName = (EditText) findViewById(R.id.class_name);
		txtDesc = (EditText) findViewById(R.id.class_desc);
		txtEvents = (TextView) findViewById(R.id.class_events);
		txtCratedAt = (TextView) findViewById(R.id.class_createdat);
		
		btnSave = (Button) findViewById(R.id.button_save);
		btnDelete = (Button) findViewById(R.id.button_delete);
		btnBack = (Button) findViewById(R.id.button_back);
					
		txtId.setText(String.valueOf(tmp.getId()));
		txtName.setText(tmp.getName());
		txtDesc.setText(tmp.getDescription());
		txtEvents.setText(String.valueOf(tmp.getEvents_count()));
		txtCratedAt.setText(tmp.getCreated_at());
		
		//disable items
		txtName.setEnabled(false);
		txtDesc.setEnabled(false);
		
		// Admin is recognised only when the session value is exactly "1"; if the "admin" key is
		// missing, get returns null and the equals call throws.
		if(user.get("admin").equals("1")){
			btnSave.setVisibility(View.VISIBLE);
			btnDelete.setVisibility(View.VISIBLE);
			
			txtName.setEnabled(true);
			txtDesc.setEnabled(true);
			
			admin = true;
			// A locked record (locked == 1) stays read-only even for admins: the buttons and
			// fields enabled just above are disabled again.
			if(tmp.getLocked() == 1){
				btnDelete.setEnabled(false);
				btnSave.setEnabled(false);
				txtName.setEnabled(false);
				txtDesc.setEnabled(false);
				locked = true;
			}
		}
		
		// Rebuilds the action-bar menu now that admin and locked are known, so onCreateOptionsMenu
		// sees their final values.
		invalidateOptionsMenu();
		
		// The connection is closed after the read; each background task opens its own
		// DatabaseHelper.
		db.closeDB();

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
					if(admin){
						new SaveDetails().execute();	
					}else{
						Toast.makeText(getApplicationContext(),"ONLY FOR ADMIN!", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(getApplicationContext(),"NO INTERNET CONNECTION!", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isInternet){
					if(admin){
						new DeleteItem().execute();	
					}else{
						Toast.makeText(getApplicationContext(),"ONLY FOR ADMIN!", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(getApplicationContext(),"NO INTERNET CONNECTION!", Toast.LENGTH_LONG).show();
				}
			}
		});		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // inflate menu
	    getMenuInflater().inflate(R.menu.activity_classifications_edit_actions, menu);

	    MenuItem item_save = menu.findItem(R.id.action_save);
	    MenuItem item_delete = menu.findItem(R.id.action_delete);

	    // Save and delete items are shown only for an admin on an unlocked record; otherwise they
	    // keep the visibility the menu resource gives them.
	    if(admin){
	    	if(!locked){
		    	item_save.setVisible(true);
		    	item_delete.setVisible(true);
	    	}
	    }
	    
		return super.onCreateOptionsMenu(menu);
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		// Same checks as the save and delete buttons: connectivity first, then admin, with a toast
		// for each refusal.
		case R.id.action_save:					
			if(isInternet){
				if(admin){ new SaveDetails().execute();	
				}else{ Toast.makeText(getApplicationContext(),"ONLY FOR ADMIN!", Toast.LENGTH_LONG).show(); }			
			} else { Toast.makeText(getApplicationContext(),"NO INTERNET CONNECTION!", Toast.LENGTH_LONG).show(); }				    		    
	    return true;
	    
		case R.id.action_delete:					
			if(isInternet){
				if(admin){ new DeleteItem().execute();	
				}else{ Toast.makeText(getApplicationContext(),"ONLY FOR ADMIN!", Toast.LENGTH_LONG).show(); }			
			} else { Toast.makeText(getApplicationContext(),"NO INTERNET CONNECTION!", Toast.LENGTH_LONG).show(); }				    	
	    return true;
	    
		case R.id.action_share:
			Toast.makeText(getApplicationContext(),"Share (not implemented)!", Toast.LENGTH_LONG).show();
		return true;
		
		default:					
	    return super.onOptionsItemSelected(item);
		}	
	}
	
    /**
     * Managed-dialog factory that the Activity calls through showDialog; the dialog built here is
     * kept in pDialog, which both tasks' onProgressUpdate drive.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
    	case save_bar_type:
    		pDialog = new ProgressDialog(this);
    		pDialog.setMessage("Saving changes.\n Please wait...");
    		pDialog.setIndeterminate(false);
    		// Max 2 matches the two steps the tasks publish: 1 after the local change and 2 after
    		// the remote confirms.
    		pDialog.setMax(2);
    		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		pDialog.setCancelable(false);
    		pDialog.show();
    	return pDialog;
    	case delete_bar_type:
    		pDialog = new ProgressDialog(this);
    		pDialog.setMessage("Delete item.\n Please wait...");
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
    
    /**
     * Deletes the record locally, then remotely, and re-adds the local row if the server does not
     * confirm.
     */
    class DeleteItem extends AsyncTask<String, String, String> {
		  @Override
		  protected void onPreExecute() {
		    super.onPreExecute();
		    showDialog(delete_bar_type);
		  }
		  protected String doInBackground(String... args) {
			  
		    	// Keeps a reference to the loaded record so it can be re-added with addClass if
		    	// the remote delete fails.
		    	ClassModel old_tmp = tmp;
		    	String del_id = String.valueOf(tmp.getId());
		    		
		    try {			    		    
		        db = new DatabaseHelper(getApplicationContext());
		        successlocal = db.deleteClass(del_id);	
                publishProgress("1");
		        
		        params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("o", "delete"));
		        params.add(new BasicNameValuePair(TAG_CLASS_ID, del_id));
		        
		        json = jParser.makeHttpRequest(url_classifications, "POST", params);
		        // optInt yields 0 when "success" is missing, so only an explicit 1 counts as
		        // remote success; for example {"success":0} triggers the rollback.
		        if (json.optInt(TAG_SUCCESS) == 1) {
		            	publishProgress("2");
		            	successremote = true;
		        	}else{
	            		// remote delete failed: restore the local copy
	            		if(successlocal){ 
	            		db.addClass(old_tmp);
	            		// Inside this branch successlocal is true, so this sets it to false, which
	            		// makes onPostExecute show the error toast after the restore.
	            		successlocal = successlocal ? false : true;
	            		}
		        		successremote = false;
	            	}
		        Log.d("RemoteDB", json.getString(TAG_MESSAGE));      		 			        
		    } catch (JSONException e) {
		        e.printStackTrace();
		    } catch (Exception e) {
		        // Any other exception, including a null json from the parser, lands here; the
		        // database is still closed below and the flags keep their current values.
		        Log.e("Error: ", e.getMessage());
		    }	           
		    db.closeDB();
		    return null;
		    }
		  
		  protected void onProgressUpdate(String... progress) {
			     pDialog.setProgress(Integer.parseInt(progress[0]));
			}
    
		  @Override
		  protected void onPostExecute(String file_url) {
		    dismissDialog(delete_bar_type);
		    // Both stores must have succeeded; for example, local true and remote false gives the
		    // error toast and the screen stays open.
		    if(!successlocal || !successremote){
            	Toast.makeText(getApplicationContext(),"Error. Please try again..", Toast.LENGTH_SHORT).show();
        	} else {
    	        Intent i = getIntent();
    	        // send result code 100 to notify about item deletion
    	        setResult(100, i);
    	        finish();
            }
		   }
		  }// End class DeleteItem 
	

    /**
     * Writes the edited name and description locally, then remotely, and restores the old values
     * locally if the server does not confirm.
     */
    class SaveDetails extends AsyncTask<String, String, String> {
    	 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(save_bar_type);
        }
 
        protected String doInBackground(String... args) {
                
        // Old values come from tmp, loaded in onCreate, and the new ones come from the edit
        // fields, so a rollback can put the row back exactly.
        String old_name = tmp.getName();
        String new_name = txtName.getText().toString();
        String old_desc = tmp.getDescription();
        String new_desc = txtDesc.getText().toString();
        
            try {

                db = new DatabaseHelper(getApplicationContext());
                successlocal = db.updateClass(id, new_name,	new_desc);                
                publishProgress("1");
                
        	params = new ArrayList<NameValuePair>();
        	params.add(new BasicNameValuePair("o", "edit"));
            params.add(new BasicNameValuePair(TAG_CLASS_ID, id));
            params.add(new BasicNameValuePair(TAG_CLASS_NAME, new_name));
            params.add(new BasicNameValuePair(TAG_CLASS_DESCRIPTION, new_desc));
        	
            // getting JSON Object
            json = jParser.makeHttpRequest(url_classifications,
                    "POST", params);
            
            if (json.optInt(TAG_SUCCESS) == 1) {
            	publishProgress("2");
            	successremote = true;
        	}else{
        		// remote update failed: restore the old local values
        		if(successlocal){ 
        			// Rolls the local row back to the values captured before the update.
        			db.updateClass(id, old_name, old_desc);
        			successlocal = successlocal ? false : true;
        		}
        		successremote = false;
        	}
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
		     pDialog.setProgress(Integer.parseInt(progress[0]));
		}
 
        @Override
        protected void onPostExecute(String file_url) {
            dismissDialog(save_bar_type);
            // Finishes with result 100 only when both the local update and the remote call
            // succeeded.
            if(successlocal && successremote){
            	Intent i = getIntent();
                //send result code 100 to notify about item update
                setResult(100, i);
            	finish();   
            }else{
               	Toast.makeText(getApplicationContext(),"Error. Please try again..", Toast.LENGTH_SHORT).show();
            }        	        	   
        }
    }

}
