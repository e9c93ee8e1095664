/*
 * Callback contract through which a received SMS body is handed on for OTP extraction.
 */
package in.garvolin.pigmycollection.agent.activation;

public interface ActivationOtpListener {
    public void onOtpReceived(String messageBody);
}
