/*
 * Builds the OTP entry view: it labels the shared input field and passes a tap on the resend
 * button to the hosting activity's onResend.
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
 * The OTP input of the verification screen, with a button that asks the activity to resend it.
 */
public class EnterOtpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.otp_fragment, container, false);
        ((TextView) view.findViewById(R.id.enter_otp).findViewById(R.id.input_text)).setText(R.string.otp);
        // The cast means the host activity must implement OtpResendListener; any other host fails
        // with ClassCastException on the tap, not when the view is inflated.
        view.findViewById(R.id.resend_otp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OtpResendListener) getActivity()).onResend();
            }
        });
        return view;
    }
}
