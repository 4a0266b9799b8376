/*
 * Shows an event's payload as hex and as decoded text in two text views, taken from the fragment's
 * arguments. Create it only through newInstance, because onCreateView reads getArguments() without
 * checking for null.
 */
package pl.torlanix.snorbydroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EventPayloadFragment extends Fragment {

    //Tags
    private static final String TAG_HEX = "hex";
    /**
     * The same keys must be used to write the values in newInstance and to read them in
     * onCreateView.
     */
    private static final String TAG_ASCII = "ascii";

    /**
     * The payload as hex and its decoded text (DataActivity decodes it) travel in the arguments
     * Bundle, like the other two fragments.
     */
    static EventPayloadFragment newInstance(String hex, String ascii)
    {
        EventPayloadFragment f = new EventPayloadFragment();

        // Supply the payload as arguments.
        Bundle b = new Bundle();
        b.putString(TAG_HEX, hex);
        b.putString(TAG_ASCII, ascii);

        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate layout, fill in the payload and return View
        View v = inflater.inflate(R.layout.fragment_event_payload, container, false);

        TextView txtHex = (TextView) v.findViewById(R.id.payload_hex);
        TextView txtAscii = (TextView) v.findViewById(R.id.payload_ascii);

        // A missing key gives null, which leaves the text view empty.
        txtHex.setText(getArguments().getString(TAG_HEX));
        txtAscii.setText(getArguments().getString(TAG_ASCII));

        return v;
    }
}
