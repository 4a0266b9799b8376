/*
 * Downloads one event's packet data (IP header fields, ICMP header fields and a hex payload) for
 * the event sid and cid passed in the intent, then shows it in three swipeable tabs. GetData posts
 * the request and fills the v_ fields, decodes the hex payload in onPostExecute, and sets
 * downloaded last. SetData runs alongside it, holding a progress dialog and polling downloaded;
 * once it sees true it dismisses the dialog and calls CreateTab, so the pager adapter reads the
 * fields only after they are filled. The action-bar tabs and the ViewPager keep each other in step
 * through the tab listener and the page-change listener.
 */
package pl.torlanix.snorbydroid;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pl.torlanix.snorbydroid.utils.ConnectionDetector;
import pl.torlanix.snorbydroid.utils.JSONParser;

public class DataActivity extends FragmentActivity implements ActionBar.TabListener {
	
    ConnectionDetector cd;
	private ActionBar actionBar;
	Boolean isInternet = false;
    /**
     * Handshake flag: set to true only in GetData.onPostExecute on the UI thread, and polled by
     * SetData's background loop to know when to build the tabs.
     */
    Boolean downloaded = false;
    
    String sid;
    String cid;
	
	// JSON parser class
	JSONParser jParser = new JSONParser();
    JSONObject json;
	private static String url_data = "http://db.app.example/hexdata.php";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_EVENT_SID = "event_sid";
	private static final String TAG_EVENT_CID = "event_cid";
	private static final String TAG_IP_VER = "ip_ver";
	private static final String TAG_IP_HLEN = "ip_hlen";
	private static final String TAG_IP_TOS = "ip_tos";
	private static final String TAG_IP_LEN = "ip_len";
	private static final String TAG_IP_ID = "ip_id";
	private static final String TAG_IP_FLAGS = "ip_flags";
	private static final String TAG_IP_OFF = "ip_off";
	private static final String TAG_IP_TTL = "ip_ttl";
	private static final String TAG_IP_PROTO = "ip_proto";
	private static final String TAG_IP_CSUM = "ip_csum";
	private static final String TAG_ICMP_TYPE = "icmp_type";
	private static final String TAG_ICMP_CODE = "icmp_code";
	private static final String TAG_ICMP_CSUM = "icmp_csum";
	private static final String TAG_ICMP_ID = "icmp_id";
	private static final String TAG_ICMP_SEQ = "icmp_seq";
	private static final String TAG_HEX = "hex";
	
	private String v_ip_ver;
	private String v_ip_hlen;
	private String v_ip_tos;
	private String v_ip_len;
	private String v_ip_id;
	private String v_ip_flags;
	private String v_ip_off;
	private String v_ip_ttl;
	private String v_ip_proto;
	private String v_ip_csum;
	private String v_icmp_type;
	private String v_icmp_code;
	private String v_icmp_csum;
	private String v_icmp_id;
	private String v_icmp_seq;
	private String v_hex;
	/**
	 * Not sent by the server; it is built from v_hex in GetData.onPostExecute.
	 */
	private String v_ascii;
	
	/**
	 * Dialog id used by showDialog, dismissDialog and onCreateDialog.
	 */
	public final static int get_data_type = 97; 

	List<NameValuePair> params;
	private ProgressDialog pDialog;
	
	// Declare Variable    
    private ViewPager viewPager;
    private TabsPagerAdapter mAdapter;    
    /**
     * Tab order must match the indexes in TabsPagerAdapter.getItem: 0 is IP, 1 is ICMP, 2 is
     * Payload.
     */
    private String[] tabs = { "IP", "ICMP", "Payload"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);
		
		// get event_sid, event_cid from intent
		Intent i = getIntent();
		// Either may be null if the extra is absent; both are sent unchanged as request
		// parameters.
		sid = i.getStringExtra(TAG_EVENT_SID);
		cid = i.getStringExtra(TAG_EVENT_CID);
		
		Log.d("DETAILS", sid + " ++++ " + cid);
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
	 
		// on swiping the viewPager make respective tab selected
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	 
			@Override
			public void onPageSelected(int position) {
				// on changing the page make respective tab selected
				actionBar.setSelectedNavigationItem(position);
			}
	 
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
	 
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
	 
		});
		
		// call download data event on background
		new GetData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		
		// call set data in layout - creating tabs with selected category
		new SetData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					
		}
	
	
	/**
	 * Called only from SetData.onPostExecute after the download has ended; attaching the adapter
	 * here means the fragments are built from the filled fields.
	 */
	private void CreateTab(){
		
		viewPager.setAdapter(mAdapter);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);	
		
		// Adding Tabs
		for (String tab_name : tabs) {
			// Each tab's index equals its position in tabs, and onTabSelected passes that position
			// to the pager.
			actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
		}				
		
	}
	
	
	/*****************************************************************************
	 * Tabs
	 */
	
	private class TabsPagerAdapter extends FragmentPagerAdapter {
		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
	 
		@Override
		public Fragment getItem(int index) {
			// Each fragment receives the field values as they are when the pager first asks for
			// it; if the download failed, those values are null.
			Fragment fragment = null;
			switch (index) {
			case 0:
				fragment = EventIpFragment.newInstance(v_ip_ver, v_ip_hlen, v_ip_tos, v_ip_len, v_ip_id, v_ip_flags, v_ip_off, v_ip_ttl, v_ip_proto, v_ip_csum);
				break;
			case 1:
				fragment = EventIcmpFragment.newInstance(v_icmp_type, v_icmp_code, v_icmp_csum, v_icmp_id, v_icmp_seq);
				break;
			case 2:
				fragment = EventPayloadFragment.newInstance(v_hex, v_ascii);
				break;
			default:
				fragment = null;
				break;
			}
						
			return fragment;
		}
	 
		@Override
		public int getCount() {
			// get item count - equal to number of tabs
			return 3;
		}
	}	
	
	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// on tab selected
		// show respected fragment view
		viewPager.setCurrentItem(tab.getPosition());
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
	}
	
	//--------------------------------------------------------------------
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
    	case get_data_type:
    		pDialog = new ProgressDialog(this);
    		pDialog.setMessage("Downloading.\n Please wait...");
    		pDialog.setIndeterminate(false);
    		// Max 100 matches SetData's counter, which rises by 10 on each poll.
    		pDialog.setMax(100);
    		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		pDialog.setCancelable(false);
    		pDialog.show();
    	return pDialog;
    	default:
    	return null;
    	}
    }
	
    class SetData extends AsyncTask<String, String, String> {
    	  @Override
    	  protected void onPreExecute() {
    	    super.onPreExecute();
    	    showDialog(get_data_type);
    	  }
    	  protected String doInBackground(String... args) {
    		  
    		int i = 0;
    		  
    		// wait until GetData has finished, advancing the progress bar
    		while(!downloaded){
    			i += 10;
    			try{ 
    				Thread.sleep(10);
    				publishProgress(""+ i);
    			} catch (InterruptedException e) { e.printStackTrace(); }    			
    		}
    		
    	    return null;
    	    }
    	  
    	  protected void onProgressUpdate(String... progress) {
    		     pDialog.setProgress(Integer.parseInt(progress[0]));
    		}
        
    	  @Override
    	  protected void onPostExecute(String file_url) {
    	    dismissDialog(get_data_type);
    	    // Builds the tabs only after the download has finished, since the loop above ends only
    	    // when downloaded is true.
    	    CreateTab();
    	   }
    	  } // End CLass   
        
	
	/**
	 * Posts the download request and fills the v_ fields; it shows no dialog of its own, because
	 * SetData shows it.
	 */
	class GetData extends AsyncTask<String, String, String> {
		 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
        protected String doInBackground(String... args) {
   
            int success;
 
            try {
                // Building Parameters
            	params = new ArrayList<NameValuePair>();
            	params.add(new BasicNameValuePair("o", "download"));
            	params.add(new BasicNameValuePair(TAG_EVENT_SID, sid));
                params.add(new BasicNameValuePair(TAG_EVENT_CID, cid));
                
                json = jParser.makeHttpRequest(url_data, "POST", params);
 
                // json success tag
                success = json.getInt(TAG_SUCCESS);
                
                // Only success 1 fills the fields; any other value leaves them null, and the tabs
                // then show nulls.
                if (success == 1) {
                	                	
                	v_ip_ver = json.getString(TAG_IP_VER);
                	v_ip_hlen = json.getString(TAG_IP_HLEN);
                	v_ip_tos = json.getString(TAG_IP_TOS);
                	v_ip_len = json.getString(TAG_IP_LEN);
                	v_ip_id = json.getString(TAG_IP_ID);
                	v_ip_flags = json.getString(TAG_IP_FLAGS);
                	v_ip_off = json.getString(TAG_IP_OFF);
                	v_ip_ttl = json.getString(TAG_IP_TTL);
                	v_ip_proto = json.getString(TAG_IP_PROTO);
                	v_ip_csum = json.getString(TAG_IP_CSUM);
                	v_icmp_type = json.getString(TAG_ICMP_TYPE);
                	v_icmp_code = json.getString(TAG_ICMP_CODE);
                	v_icmp_csum = json.getString(TAG_ICMP_CSUM);
                	v_icmp_id = json.getString(TAG_ICMP_ID);
                	v_icmp_seq = json.getString(TAG_ICMP_SEQ);
                	v_hex = json.getString(TAG_HEX);
                    
            	}
                Log.d("RemoteDB", json.getString(TAG_MESSAGE));
            	            
            } catch (JSONException e) {
 	            e.printStackTrace();
 	        } catch (Exception e) {
 	            // A null json from the parser ends up here; downloaded is still set in
 	            // onPostExecute, so the tabs are built regardless.
 	            Log.e("Error: ", e.getMessage());
 	        }
		    return null;         
        }
        
        protected void onPostExecute(String file_url) {
        	// decode the hex payload into characters
        	try {
        		StringBuilder output = new StringBuilder();
                // Reads two hex digits per character: for example "4869" becomes the character
                // codes 72 and 105.
                for (int i = 0; i < v_hex.length(); i+=2) {
                    String str = v_hex.substring(i, i+2);
                    output.append((char)Integer.parseInt(str, 16));
                }
                v_ascii = output.toString();
            } catch (Exception e){
            	v_ascii = "NOT RECIVED";
            }
        	// Set last, after v_ascii, so SetData builds the tabs with the payload text already in
        	// place.
        	downloaded = true;
        }
    }
}
