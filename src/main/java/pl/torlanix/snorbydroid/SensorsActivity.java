/*
 * Lists the sensors stored in the local database and filters them as the user types. SearchList is
 * the single path that fills the list: it opens a DatabaseHelper, queries, closes it, turns each
 * SensorModel into a map of four strings, and binds a new SimpleAdapter. Tapping a row opens
 * SensorsEditActivity with that row's sid. When that screen returns result code 100, the list is
 * reloaded with the current search text.
 */
package pl.torlanix.snorbydroid;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import pl.torlanix.snorbydroid.model.SensorModel;

public class SensorsActivity extends ListActivity {

    // sensor row keys
    private static final String TAG_SENSOR_SID = "sid";
    private static final String TAG_SENSOR_NAME = "name";
    private static final String TAG_SENSOR_HOSTNAME = "hostname";
    private static final String TAG_SENSOR_EVENT_COUNT = "events_count";

    private ListView lv;
    private ListAdapter adapter;
    private EditText inputSearch;
    private ArrayList<HashMap<String, String>> showList;
    private DatabaseHelper db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensors);

        lv = getListView();
        inputSearch = (EditText) findViewById(R.id.inputSearch);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // the sid comes from the row's hidden sensor_id view
                String ids = ((TextView) view.findViewById(R.id.sensor_id))
                        .getText().toString();
                Intent in = new Intent(getApplicationContext(), SensorsEditActivity.class);
                in.putExtra("id", ids);
                // Request code 100 is sent, but onActivityResult tests only the result code.
                startActivityForResult(in, 100);
            }
        });
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchString = inputSearch.getText().toString();
                // Every text change runs a new database query and replaces the adapter.
                SearchList(searchString);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // An empty search shows all sensors when the screen opens.
        SearchList("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // sensor renamed: reload the list, keeping the search text
        if(resultCode == 100) {
            SearchList(inputSearch.getText().toString());
        }
    }

    // Lists the local sensors: all of them, or those whose name or hostname contains req
    public void SearchList(String req){
        db = new DatabaseHelper(getApplicationContext());
        showList = new ArrayList<HashMap<String, String>>();
        // Only an exactly empty string selects getAllSensors, so whitespace alone goes to
        // getSensors.
        List<SensorModel> list = req.isEmpty() ? db.getAllSensors() : db.getSensors(req);
        // The returned list is already in memory, so the database can be closed before the rows
        // are built.
        db.closeDB();
        // With no matches an empty adapter is still set, which clears the old rows.
        if(list.isEmpty()){
            Toast.makeText(getApplicationContext(), "Not found" , Toast.LENGTH_SHORT).show();
        }
        for(SensorModel tmp : list){
            HashMap<String, String> mapa = new HashMap<String, String>();
            // The sid is stored as text so the hidden sensor_id view holds it for the click
            // listener.
            mapa.put(TAG_SENSOR_SID, String.valueOf(tmp.getSid()));
            mapa.put(TAG_SENSOR_NAME, tmp.getName());
            mapa.put(TAG_SENSOR_HOSTNAME, tmp.getHostname());
            mapa.put(TAG_SENSOR_EVENT_COUNT, String.valueOf(tmp.getEvents_count()));
            showList.add(mapa);
        }
        adapter = new SimpleAdapter(SensorsActivity.this, showList,
                R.layout.activity_sensors_list, new String[] {
                TAG_SENSOR_SID, TAG_SENSOR_NAME, TAG_SENSOR_HOSTNAME, TAG_SENSOR_EVENT_COUNT },
                new int[] { R.id.sensor_id, R.id.sensor_name, R.id.sensor_hostname, R.id.sensor_events });

        setListAdapter(adapter);
    }
}
