/*
 * Receives the outcome of a request, with the caller's tag, body and status code.
 */
package in.garvolin.network.client;

public interface ResponseCallback {

    public void onResponse(String tag, String response, int statusCode);

}
