/*
 * Inflates the MPIN layout and labels its two input fields, new MPIN and confirmation; it reads no
 * values and keeps no state.
 */
package in.garvolin.pigmycollection.agent.otp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.garvolin.pigmycollection.R;

/**
 * The new MPIN and its confirmation on the verification screen.
 */
public class SetMpinFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both fields contain a view with the id input_text, so each label lookup goes through its
        // own container first.
        View view = inflater.inflate(R.layout.mpin_fragment, container, false);
        ((TextView) view.findViewById(R.id.enter_mpin).findViewById(R.id.input_text)).setText(R.string.new_mpin);
        ((TextView) view.findViewById(R.id.confirm_mpin).findViewById(R.id.input_text)).setText(R.string.confirm_mpin);
        return view;
    }
}
