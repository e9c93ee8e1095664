package in.garvolin.network;

/**
 * Request settings shared by the screens that post JSON bodies.
 */
public class NetworkConfig {

    public static int requestMethod = HttpMethod.POST;
}
