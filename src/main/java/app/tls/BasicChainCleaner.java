package app.tls;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/** A chain cleaner that uses a set of trusted root certificates. */
public final class BasicChainCleaner extends ChainCleaner {
    /**
     * Index of the trusted root certificates.
     */
    public final TrustRootIndex trustRootIndex;

    public BasicChainCleaner(TrustRootIndex trustRootIndex) {
        this.trustRootIndex = trustRootIndex;
    }

    @Override
    public List<Certificate> clean(List<Certificate> chain, String hostname)
            throws SSLPeerUnverifiedException {
        // Works on a copy so the caller's list is never changed. Signers are removed from the copy
        // once used, so each is matched at most once. The first element is taken as the leaf; an
        // empty chain makes removeFirst throw NoSuchElementException.
        Deque<Certificate> queue = new ArrayDeque<>(chain);
        List<Certificate> result = new ArrayList<>();
        result.add(queue.removeFirst());
        boolean foundTrustedCertificate = false;

        // Build a chain where each certificate is signed by the next one, ending at a trusted
        // certificate.
        search:
        for (int c = 0; c < 9; c++) {
            // Each pass extends the chain from its last element and adds at most one certificate.
            // After 9 passes the loop gives up, so a returned result holds at most 10
            // certificates.
            X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);

            // If this cert has been signed by a trusted cert, use that. Add the trusted certificate
            // to the end of the chain unless that certificate is redundant.
            X509Certificate trustedCert = trustRootIndex.findIssuer(toVerify);
            if (trustedCert != null) {
                // When the leaf itself is the trusted certificate, it is not appended a second
                // time.
                if (result.size() > 1 || !toVerify.equals(trustedCert)) {
                    result.add(trustedCert);
                }
                if (isSignedBy(trustedCert, trustedCert)) {
                    return result; // The self-signed cert is a root CA. Done.
                }
                // A trusted certificate that is not self-signed keeps the search climbing. From
                // here on, a dead end returns the chain instead of throwing.
                foundTrustedCertificate = true;
                continue;
            }

            // Search for a certificate in the chain that signed this cert.
            for (Iterator<Certificate> i = queue.iterator(); i.hasNext(); ) {
                X509Certificate signingCert = (X509Certificate) i.next();
                if (isSignedBy(toVerify, signingCert)) {
                    // Removing the match keeps a certificate from being reused, which stops loops
                    // between certificates that sign each other.
                    i.remove();
                    result.add(signingCert);
                    continue search;
                }
            }

            // This is either a trusted cert without a self-signed certificate, or an untrusted cert.
            // Either way stop pursuing a chain from here.
            if (!foundTrustedCertificate) {
                throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify);
            }

            return result;
        }

        // Reached only when all 9 passes added a link without reaching a self-signed trusted root
        // or a dead end.
        throw new SSLPeerUnverifiedException("Certificate chain too long: " + result);
    }

    /**
     * Returns true if {@code cert} was signed by {@code issuer}.
     */
    public final boolean isSignedBy(X509Certificate cert, X509Certificate issuer) {
        // Quickly double-check if subject and issuer match
        if (!cert.getIssuerDN().equals(issuer.getSubjectDN())) {
            return false;
        }

        // Any verification failure, including an unsupported algorithm or key, counts as "not
        // signed" instead of propagating.
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException verifyFailed) {
            return false;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Equality and hashCode depend only on the trust index.
        return other instanceof BasicChainCleaner
                && ((BasicChainCleaner) other).trustRootIndex.equals(trustRootIndex);
    }

    @Override
    public int hashCode() {
        return trustRootIndex.hashCode();
    }
}
