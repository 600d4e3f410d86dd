/*
 * X509Certificate subclass that forwards each overridden method to a wrapped certificate. It can
 * stand wherever an X509Certificate is accepted and reports the wrapped certificate's data.
 * Validity checks, extensions, names, keys, signature data, encoding and verification come
 * straight from delegate, and the delegate's exceptions pass through. Methods not overridden here
 * use X509Certificate's own defaults, not the delegate. equals and hashCode are inherited from
 * Certificate, which compares encoded forms, and those come from the delegate.
 */
package security.cert;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

public class CertificateWrapper extends X509Certificate {
    /**
     * Every override reads from this on each call, so nothing is cached in the wrapper.
     */
    public final X509Certificate delegate;

    /**
     * The superclass constructor fixes the type as X.509; no field of the certificate is copied.
     */
    public CertificateWrapper(X509Certificate certificate) {
        this.delegate = certificate;
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        // Checks against the current time, throwing the delegate's expired or not-yet-valid
        // exception.
        delegate.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        delegate.checkValidity(date);
    }

    @Override
    public int getBasicConstraints() {
        // Per X.509, -1 means the certificate is not a CA; otherwise this is the allowed path
        // length, with Integer.MAX_VALUE for no limit.
        return delegate.getBasicConstraints();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return delegate.getCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        // Returns the extension's DER-encoded OCTET STRING, or null if absent, as the delegate
        // gives it.
        return delegate.getExtensionValue(oid);
    }

    @Override
    public Principal getIssuerDN() {
        return delegate.getIssuerDN();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return delegate.getIssuerUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return delegate.getKeyUsage();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return delegate.getNonCriticalExtensionOIDs();
    }

    @Override
    public Date getNotAfter() {
        return delegate.getNotAfter();
    }

    @Override
    public Date getNotBefore() {
        return delegate.getNotBefore();
    }

    @Override
    public PublicKey getPublicKey() {
        return delegate.getPublicKey();
    }

    @Override
    public BigInteger getSerialNumber() {
        return delegate.getSerialNumber();
    }

    @Override
    public String getSigAlgName() {
        return delegate.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return delegate.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return delegate.getSigAlgParams();
    }

    @Override
    public byte[] getSignature() {
        return delegate.getSignature();
    }

    @Override
    public Principal getSubjectDN() {
        return delegate.getSubjectDN();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return delegate.getSubjectUniqueID();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        // The DER-encoded to-be-signed part, which is the data the signature covers.
        return delegate.getTBSCertificate();
    }

    @Override
    public int getVersion() {
        return delegate.getVersion();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return delegate.hasUnsupportedCriticalExtension();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        // The full DER encoding; the inherited equals and hashCode compare certificates through
        // this.
        return delegate.getEncoded();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public void verify(PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        // Verification uses the delegate's signature and provider lookup; the wrapper adds no
        // checks of its own.
        delegate.verify(publicKey);
    }

    @Override
    public void verify(PublicKey publicKey, String sigProvider) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        delegate.verify(publicKey, sigProvider);
    }
}
