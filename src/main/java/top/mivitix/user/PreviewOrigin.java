/*
 * Decides whether a candidate URL is HTTPS on the same host and port as the configured endpoint.
 */
package top.mivitix.user;

import java.net.URI;
import java.net.URISyntaxException;

final class PreviewOrigin {
    private final URI endpoint;

    PreviewOrigin(String url) { endpoint = URI.create(url); }

    /**
     * Unparseable candidates and any with user info return false; only the candidate's scheme is
     * checked, not the endpoint's.
     */
    boolean contains(String candidate) {
        try {
            URI other = new URI(candidate);
            return "https".equalsIgnoreCase(other.getScheme())
                && other.getRawUserInfo() == null
                && endpoint.getHost().equalsIgnoreCase(other.getHost())
                && port(endpoint) == port(other);
        } catch (URISyntaxException ignored) { return false; }
    }

    private static int port(URI value) {
        return value.getPort() < 0 ? 443 : value.getPort();
    }
}
