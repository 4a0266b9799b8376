/*
 * Shows one signature in detail. onCreate reads the sig_id string extra from the launching Intent,
 * parses it to an int and loads that SignatureModel through DatabaseHelper. It then fetches the
 * class name using the signature's sig_class_id. Seven TextViews are filled from the two results,
 * and the helper is closed before the back button's listener is set, so no later callback touches
 * the database.
 */
package pl.torlanix.snorbydroid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import pl.torlanix.snorbydroid.helper.DatabaseHelper;
import pl.torlanix.snorbydroid.model.SignatureModel;

public class SignaturesDetailsActivity extends Activity  {

    /**
     * Intent extra key. The starting activity must store the signature id under this same name, as
     * a decimal string.
     */
    private static final String TAG_SIG_ID = "sig_id";
    DatabaseHelper db;
    TextView txtName, txtId, txtRev, txtCat, txtPrio, txtEvents, txtCratedAt;
    ActionBar actionBar;
    Button btnBack;
    String id;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signatures_details);

        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        //Database class instantiation
        Intent i = getIntent();
        // If the extra is missing this gives null, and Integer.parseInt then throws
        // NumberFormatException. A value of "17" becomes 17.
        id = i.getStringExtra(TAG_SIG_ID);
        db = new DatabaseHelper(getApplicationContext());

        //getting data from database
        SignatureModel tmp = db.getSignature(Integer.parseInt(id));
        // The class name is not part of the signature row, so it needs a second lookup keyed by
        // this id.
        int class_id = tmp.getSig_class_id();
        String class_name = db.getSig_class_name(class_id);

        //TextViews
        txtName = (TextView) findViewById(R.id.sig_name);
        txtId = (TextView) findViewById(R.id.sig_sid);
        txtRev = (TextView) findViewById(R.id.sig_rev);
        txtCat = (TextView) findViewById(R.id.sig_class);
        txtPrio = (TextView) findViewById(R.id.sig_priority);
        txtEvents = (TextView) findViewById(R.id.sig_events);
        txtCratedAt = (TextView) findViewById(R.id.sig_createdat);

        //Buttons
        btnBack = (Button) findViewById(R.id.button_back);

        //Populate it, with data from database
        txtName.setText(tmp.getSig_name());
        // An int passed to setText would be read as a string resource id, so each numeric field
        // goes through String.valueOf first.
        txtId.setText(String.valueOf(tmp.getSig_sid()));
        txtRev.setText(String.valueOf(tmp.getSig_rev()));
        txtCat.setText(class_name);
        txtPrio.setText(tmp.getSig_priority_label());
        txtEvents.setText(String.valueOf(tmp.getEvents_count()));
        txtCratedAt.setText(tmp.getCreated_at());

        // Every read this screen needs is done above, so closing here leaves nothing pending.
        db.closeDB();

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_signatures_details_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        boolean result;

        // Only the share item is handled here, and it reports true. Every other id, the up button
        // included, is left to the superclass.
        switch (item.getItemId()) {
            case (R.id.action_share):
                Toast.makeText(getApplicationContext(), "Share (not implemented yet)", Toast.LENGTH_SHORT).show();

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
