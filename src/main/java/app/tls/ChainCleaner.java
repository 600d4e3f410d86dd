package app.tls;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Removes certificates that are irrelevant to the TLS handshake from a certificate chain.
 */
public abstract class ChainCleaner {
    /**
     * Returns a cleaned up list of certificates, where each element is signed by the next one.
     * The last element is not necessarily signed by itself, but is a trusted certificate.
     *
     * @throws SSLPeerUnverifiedException if the trusted certificate couldn't be found.
     */
    public abstract List<Certificate> clean(List<Certificate> chain, String hostname)
            throws SSLPeerUnverifiedException;
}
