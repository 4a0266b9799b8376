/*
 * Shows the ten IP header fields of one event as text. newInstance stores each value as a string
 * in the argument Bundle under a fixed key, and onCreateView inflates the IP layout and copies
 * each stored string into its TextView. The Bundle is the only state the two methods share, so the
 * fragment has to be created through newInstance; a fragment built with the bare constructor has
 * no arguments and cannot fill its view.
 */
package pl.torlanix.snorbydroid;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EventIpFragment extends Fragment {

    //Tags
    private static final String TAG_IP_VER = "ip_ver";
    /**
     * Each key here and above must be the same in newInstance and onCreateView; a value written
     * under one key and read under another leaves that field unfilled.
     */
    private static final String TAG_IP_HLEN = "ip_hlen";
    private static final String TAG_IP_TOS = "ip_tos";
    private static final String TAG_IP_LEN = "ip_len";
    private static final String TAG_IP_ID = "ip_id";
    private static final String TAG_IP_FLAGS = "ip_flags";
    private static final String TAG_IP_OFF = "ip_off";
    private static final String TAG_IP_TTL = "ip_ttl";
    private static final String TAG_IP_PROTO = "ip_proto";
    private static final String TAG_IP_CSUM = "ip_csum";

    /**
     * All ten parameters are String, so two swapped arguments still compile and show each value in
     * the other's field; callers must keep this order. A null value is stored as null.
     */
    static EventIpFragment newInstance(String ip_ver, String ip_hlen, String ip_tos,
                                     String ip_len, String ip_id, String ip_flags,
                                     String ip_off, String ip_ttl, String ip_proto, String ip_csum)
    {
        EventIpFragment f = new EventIpFragment();

        // Supply the IP header fields as arguments.
        Bundle b = new Bundle();
        b.putString(TAG_IP_VER, ip_ver);
        b.putString(TAG_IP_HLEN, ip_hlen);
        b.putString(TAG_IP_TOS, ip_tos);
        b.putString(TAG_IP_LEN, ip_len);
        b.putString(TAG_IP_ID, ip_id);
        b.putString(TAG_IP_FLAGS, ip_flags);
        b.putString(TAG_IP_OFF, ip_off);
        b.putString(TAG_IP_TTL, ip_ttl);
        b.putString(TAG_IP_PROTO, ip_proto);
        b.putString(TAG_IP_CSUM, ip_csum);

        // The fragment manager keeps these arguments and returns them after the fragment is
        // re-created, so rotating the screen does not lose the fields.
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
        // Inflate layout, fill in the IP fields and return View
        View v = inflater.inflate(R.layout.fragment_event_ip, container, false);

        // Each id must exist in fragment_event_ip, since findViewById returns null for a missing
        // one and its setText call below then throws.
        TextView txtIpVer = (TextView) v.findViewById(R.id.ip_ver);
        TextView txtIpHlen = (TextView) v.findViewById(R.id.ip_hlen);
        TextView txtIpTos = (TextView) v.findViewById(R.id.ip_tos);
        TextView txtIpLen = (TextView) v.findViewById(R.id.ip_len);
        TextView txtIpId = (TextView) v.findViewById(R.id.ip_id);
        TextView txtIpFlags = (TextView) v.findViewById(R.id.ip_flags);
        TextView txtIpOff = (TextView) v.findViewById(R.id.ip_off);
        TextView txtIpTtl = (TextView) v.findViewById(R.id.ip_ttl);
        TextView txtIpProto = (TextView) v.findViewById(R.id.ip_proto);
        TextView txtIpCsum = (TextView) v.findViewById(R.id.ip_csum);

        // getString returns null only for a key whose value was passed as null to newInstance.
        txtIpVer.setText(getArguments().getString(TAG_IP_VER));
        txtIpHlen.setText(getArguments().getString(TAG_IP_HLEN));
        txtIpTos.setText(getArguments().getString(TAG_IP_TOS));
        txtIpLen.setText(getArguments().getString(TAG_IP_LEN));
        txtIpId.setText(getArguments().getString(TAG_IP_ID));
        txtIpFlags.setText(getArguments().getString(TAG_IP_FLAGS));
        txtIpOff.setText(getArguments().getString(TAG_IP_OFF));
        txtIpTtl.setText(getArguments().getString(TAG_IP_TTL));
        txtIpProto.setText(getArguments().getString(TAG_IP_PROTO));
        txtIpCsum.setText(getArguments().getString(TAG_IP_CSUM));

        return v;
    }
}
