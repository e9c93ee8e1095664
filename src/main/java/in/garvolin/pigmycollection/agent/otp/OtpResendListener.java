/*
 * The callback a host activity implements so EnterOtpFragment can ask for a new OTP.
 */
package in.garvolin.pigmycollection.agent.otp;

public interface OtpResendListener {
    public void onResend();
}
