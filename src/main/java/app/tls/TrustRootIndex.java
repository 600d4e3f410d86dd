package app.tls;

import java.security.cert.X509Certificate;

/**
 * Finds the trusted certificate that issued a given certificate.
 */
public interface TrustRootIndex {
    /**
     * Returns the trusted CA certificate that signed cert, or null if none is trusted.
     */
    X509Certificate findIssuer(X509Certificate cert);
}
