/*
 * Lists the classifications stored in the local database and filters them as the user types in the
 * search box. SearchList is the single path that fills the list: it opens a DatabaseHelper, runs
 * the query, closes it, turns each ClassModel into a map of strings, and binds a new
 * SimpleAdapter. Tapping a row opens ClassificationEditActivity with that row's id. When that
 * screen returns result code 100, the list is rebuilt with the current search text.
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
import pl.torlanix.snorbydroid.model.ClassModel;

public class ClassificationActivity extends ListActivity {

    // classification row keys
    private static final String TAG_CLASS_ID = "id";
    private static final String TAG_CLASS_NAME = "name";
    private static final String TAG_CLASS_EVENT = "events_count";

    private ListView lv;
    private ListAdapter adapter;
    private EditText inputSearch;
    private ArrayList<HashMap<String, String>> showList;
    private DatabaseHelper db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classifications);

        lv = getListView();
        inputSearch = (EditText) findViewById(R.id.inputSearch);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // the id comes from the row's hidden class_id view
                String ids = ((TextView) view.findViewById(R.id.class_id))
                        .getText().toString();
                Intent in = new Intent(getApplicationContext(), ClassificationEditActivity.class);
                in.putExtra("id", ids);
                // Request code 100 is sent, but onActivityResult tests only the result code.
                startActivityForResult(in, 100);
            }
        });
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke runs a full database query and replaces the adapter.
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
        // An empty search loads every classification when the screen opens.
        SearchList("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // class saved or deleted: reload the list, keeping the search text
        if(resultCode == 100) {
            SearchList(inputSearch.getText().toString());
        }
    }

    // Lists the local classifications: all of them, or those whose name contains req
    public void SearchList(String req){
        db = new DatabaseHelper(getApplicationContext());
        showList = new ArrayList<HashMap<String, String>>();
        // Only an exactly empty string selects getAllClass, so a search of a single space goes to
        // getClass.
        List<ClassModel> list = req.isEmpty() ? db.getAllClass() : db.getClass(req);
        // The database is closed before the rows are built, because the returned list is already
        // fully read.
        db.closeDB();
        // With no matches the adapter is still replaced by an empty one, so the old rows disappear
        // along with the toast.
        if(list.isEmpty()){
            Toast.makeText(getApplicationContext(), "Not found" , Toast.LENGTH_SHORT).show();
        }
        for(ClassModel tmp : list){
            HashMap<String, String> mapa = new HashMap<String, String>();
            // The id is stored as text so the hidden class_id view can show it and the click
            // listener can read it back.
            mapa.put(TAG_CLASS_ID, String.valueOf(tmp.getId()));
            mapa.put(TAG_CLASS_NAME, tmp.getName());
            mapa.put(TAG_CLASS_EVENT, String.valueOf(tmp.getEvents_count()));
            showList.add(mapa);
        }
        adapter = new SimpleAdapter(ClassificationActivity.this, showList,
                R.layout.activity_classifications_list, new String[] {
                TAG_CLASS_ID, TAG_CLASS_NAME, TAG_CLASS_EVENT },
                new int[] { R.id.class_id, R.id.class_name, R.id.class_events });

        setListAdapter(adapter);
    }
}
