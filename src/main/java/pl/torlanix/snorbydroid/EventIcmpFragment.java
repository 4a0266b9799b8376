/*
 * Shows the five ICMP header fields of one event as text. newInstance stores each value in the
 * argument Bundle under its own key, and onCreateView later inflates the ICMP layout and copies
 * each stored string into its TextView. That Bundle is the only state the two methods share, so
 * the fragment must be built through newInstance; otherwise getArguments returns null and filling
 * the view fails.
 */
package pl.torlanix.snorbydroid;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EventIcmpFragment extends Fragment {

    //Tags
    private static final String TAG_ICMP_TYPE = "icmp_type";
    /**
     * These keys, with the one above, link newInstance to onCreateView: a value is read back only
     * under the key it was written with.
     */
    private static final String TAG_ICMP_CODE = "icmp_code";
    private static final String TAG_ICMP_CSUM = "icmp_csum";
    private static final String TAG_ICMP_ID = "icmp_id";
    private static final String TAG_ICMP_SEQ = "icmp_seq";

    /**
     * Values are stored unchecked, so a null field stays null in the Bundle.
     */
    static EventIcmpFragment newInstance(String icmp_type, String icmp_code, String icmp_csum,
                                                String icmp_id, String icmp_seq)
    {
        EventIcmpFragment f = new EventIcmpFragment();

        // Supply the ICMP header fields as arguments.
        Bundle b = new Bundle();
        b.putString(TAG_ICMP_TYPE, icmp_type);
        b.putString(TAG_ICMP_CODE, icmp_code);
        b.putString(TAG_ICMP_CSUM, icmp_csum);
        b.putString(TAG_ICMP_ID, icmp_id);
        b.putString(TAG_ICMP_SEQ, icmp_seq);

        // The fragment manager keeps the arguments and hands them back when the fragment is
        // re-created, so the view can be rebuilt without the caller.
        f.setArguments(b);

        return f;
    }

    /**
     * These overrides only defer to Fragment; the system calls onAttach, onCreate, onCreateView,
     * onActivityCreated, onStart and onResume in that order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // At this point, the container activity's
        // onCreate method has already been called.
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart () {
        super.onStart();
        // All of the fragment's visible UI is on screen
    }

    @Override
    public void onResume () {
        super.onResume();
        // Fragment is now active
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate layout, fill in the ICMP fields and return View
        View v = inflater.inflate(R.layout.fragment_event_icmp, container, false);

        // findViewById returns null for an id missing from the inflated layout, so each id must
        // exist there or the setText calls below throw.
        TextView txtIcmpType = (TextView) v.findViewById(R.id.icmp_type);
        TextView txtIcmpCode = (TextView) v.findViewById(R.id.icmp_code);
        TextView txtIcmpCsum = (TextView) v.findViewById(R.id.icmp_csum);
        TextView txtIcmpId = (TextView) v.findViewById(R.id.icmp_id);
        TextView txtIcmpSeq = (TextView) v.findViewById(R.id.icmp_seq);

        txtIcmpType.setText(getArguments().getString(TAG_ICMP_TYPE));
        txtIcmpCode.setText(getArguments().getString(TAG_ICMP_CODE));
        txtIcmpCsum.setText(getArguments().getString(TAG_ICMP_CSUM));
        txtIcmpId.setText(getArguments().getString(TAG_ICMP_ID));
        txtIcmpSeq.setText(getArguments().getString(TAG_ICMP_SEQ));

        return v;
    }
}
