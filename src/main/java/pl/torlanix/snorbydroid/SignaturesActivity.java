/*
 * Shows the signatures stored in the local database as a list, narrowed by the text typed in the
 * search box and by a menu toggle that keeps only signatures with events. SearchList is the single
 * path that fills the list. onCreate calls it with an empty string, the text watcher calls it on
 * every change, and the filter menu calls it after flipping the shared used flag. Each call
 * queries DatabaseHelper again and installs a new SimpleAdapter. Tapping a row reads the hidden
 * sig_id view of that row and opens SignaturesDetailsActivity with that value as an extra.
 */
package pl.torlanix.snorbydroid;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import pl.torlanix.snorbydroid.helper.DatabaseHelper;
import pl.torlanix.snorbydroid.model.SignatureModel;

public class SignaturesActivity extends ListActivity {

    // signature row keys
    private static final String TAG_SIG_ID = "sig_id";
    /**
     * These keys are used both as the HashMap keys in SearchList and as the adapter's "from"
     * names. Each one must match its partner in both places.
     */
    private static final String TAG_SIG_NAME = "sig_name";
    private static final String TAG_SIG_SID = "sig_sid";
    private static final String TAG_SIG_EVENTS = "events_count";

    private ListView lv;
    private ListAdapter adapter;
    private EditText inputSearch;
    private ArrayList<HashMap<String, String>> showList;
    private DatabaseHelper db;
    private ActionBar actionBar;

    // true: only signatures with events
    boolean used = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signatures);
        actionBar = getActionBar();

        lv = getListView();
        inputSearch = (EditText) findViewById(R.id.inputSearch);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // the sig_id comes from the row's hidden sig_id view
                String ids = ((TextView) view.findViewById(R.id.sig_id))
                        .getText().toString();
                Intent in = new Intent(getApplicationContext(), SignaturesDetailsActivity.class);
                // The extra is the id as a String, taken from the row text, so the receiving
                // screen must read it as a String extra.
                in.putExtra(TAG_SIG_ID, ids);
                startActivity(in);
            }
        });
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is read back from the EditText rather than from s; both hold the same
                // text. Every keystroke runs a full database query and rebuilds the adapter.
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
        // An empty request lists every signature, because used starts false.
        SearchList("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_signatures_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                // The title follows the flag. Re-running the current search keeps the typed text
                // applied under the new filter.
                used = !used;
                if(used){
                    actionBar.setTitle("SnorbyDroid :: Used signatures");
                }else{
                    actionBar.setTitle("SnorbyDroid :: All signatures");
                }
                SearchList(inputSearch.getText().toString());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the filter item as handled so it is not passed on.
        return true;
    }

    // Lists the local signatures (only used ones when filtered), all or those whose name contains req
    public void SearchList(String req){
        // A helper is opened on each call and closed before the rows are built; the returned list
        // is already in memory by then.
        db = new DatabaseHelper(getApplicationContext());
        showList = new ArrayList<HashMap<String, String>>();
        List<SignatureModel> list;
        if(used){
            // An empty req chooses the "all" query and any other text chooses the name search. For
            // example, used=true with req="" calls getAllUSignatures.
            list = req.isEmpty() ? db.getAllUSignatures() : db.getUSignatures(req);
        }else{
            list = req.isEmpty() ? db.getAllSignatures() : db.getSignatures(req);
        }
        db.closeDB();
        // An empty result still falls through and installs an empty adapter, which clears the old
        // rows. The toast also shows on the first load when the table is empty.
        if(list.isEmpty()){
            Toast.makeText(getApplicationContext(), "Not found" , Toast.LENGTH_SHORT).show();
        }
        for(SignatureModel tmp : list){
            HashMap<String, String> mapa = new HashMap<String, String>();
            // Every value becomes a String because SimpleAdapter binds these fields as text into
            // TextViews.
            mapa.put(TAG_SIG_ID, String.valueOf(tmp.getSig_id()));
            mapa.put(TAG_SIG_NAME, tmp.getSig_name());
            mapa.put(TAG_SIG_SID, String.valueOf(tmp.getSig_sid()));
            mapa.put(TAG_SIG_EVENTS, String.valueOf(tmp.getEvents_count()));
            showList.add(mapa);
        }
        // The "from" keys and "to" ids pair by position, so sig_id goes to R.id.sig_id and so on.
        // Reordering one array without the other would put values in the wrong views and break the
        // item click, which reads R.id.sig_id.
        adapter = new SimpleAdapter(SignaturesActivity.this, showList,
                R.layout.activity_signatures_list, new String[] {
                TAG_SIG_ID, TAG_SIG_NAME, TAG_SIG_SID, TAG_SIG_EVENTS },
                new int[] { R.id.sig_id, R.id.sig_name, R.id.sig_sid, R.id.sig_events });

        setListAdapter(adapter);
    }
}
