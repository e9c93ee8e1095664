/*
 * Receives a print outcome as a status code and a readable message.
 */
package in.garvolin.pigmycollection.comm;

public interface PrintCallback {
    void onResult(int status, String message);
}
