package app.tls;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A trust root index that relies on a static set of root certificates that we trust. It finds trusted
 * certificates by looking up the name of the issuer to see if it matches the name of a known, trusted certificate.
 */
public final class BasicTrustRootIndex implements TrustRootIndex {
    /**
     * Several roots may share one subject name, so each name maps to a set. Insertion order is
     * kept, so lookups try candidates in constructor order.
     */
    public final Map<X500Principal, Set<X509Certificate>> certificatesBySubject = new LinkedHashMap<>();

    public BasicTrustRootIndex(X509Certificate... caCerts) {
        for (X509Certificate caCert : caCerts) {
            X500Principal subject = caCert.getSubjectX500Principal();
            Set<X509Certificate> subjectCerts = certificatesBySubject.get(subject);
            if (subjectCerts == null) {
                subjectCerts = new LinkedHashSet<>(1);
                certificatesBySubject.put(subject, subjectCerts);
            }
            // Adding an equal certificate twice keeps a single entry.
            subjectCerts.add(caCert);
        }
    }

    @Override
    public X509Certificate findIssuer(X509Certificate cert) {
        X500Principal issuer = cert.getIssuerX500Principal();
        Set<X509Certificate> issuerCandidates = certificatesBySubject.get(issuer);
        // The name lookup comes first; a certificate whose issuer name matches no root returns
        // null without any signature check.
        if (issuerCandidates == null) return null;

        for (X509Certificate c : issuerCandidates) {
            PublicKey publicKey = c.getPublicKey();
            // Any exception, runtime ones included, just moves on to the next candidate. The first
            // root whose key verifies the signature wins.
            try {
                cert.verify(publicKey);
                return c;
            } catch (Exception ignored) {}
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        return other instanceof BasicTrustRootIndex
                && ((BasicTrustRootIndex) other).certificatesBySubject.equals(this.certificatesBySubject);
    }

    @Override
    public int hashCode() {
        return certificatesBySubject.hashCode();
    }
}
