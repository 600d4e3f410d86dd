package app.tls;

import app.internal.HostnamePatterns;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Verifies that a hostname matches the subject alternative names of the peer certificate.
 */
public final class CertificateHostnameVerifier implements HostnameVerifier {
    public static final CertificateHostnameVerifier INSTANCE = new CertificateHostnameVerifier();

    public boolean verifyHostname(String hostName, X509Certificate certificate) {
        // IP literals are matched only against iPAddress entries (X.509 GeneralName tag 7), by
        // plain case-insensitive equality with no wildcards. Every other host is matched against
        // dNSName entries (tag 2).
        if (HostnamePatterns.verifyAsIpAddress.matcher(hostName).matches()) {
            for (String altName : getSubjectAltNamesOfType(certificate, 7)) {
                if (hostName.equalsIgnoreCase(altName)) {
                    return true;
                }
            }
        } else {
            // Locale.US keeps lower-casing independent of the device locale, for example Turkish
            // dotted and dotless i.
            String normalizedHostName = hostName.toLowerCase(Locale.US);
            for (String altName : getSubjectAltNamesOfType(certificate, 2)) {
                if (verifyDnsNameMatch(normalizedHostName, altName)) return true;
            }
        }
        return false;
    }

    // Returns true if the hostname matches the DNS name, which may contain a leading wildcard.
    private boolean verifyDnsNameMatch(String hostName, String dnsName) {
        // Ensure they both aren't empty, don't start with a dot, and don't end with two dots.
        if (hostName == null || hostName.isEmpty() || hostName.startsWith(".") || hostName.endsWith("..")
                || dnsName == null || dnsName.isEmpty() || dnsName.startsWith(".") || dnsName.endsWith("..")) {
            return false;
        }

        // Add absolute dot, then lower-case.
        if (!hostName.endsWith(".")) hostName += ".";
        // With an absolute dot appended to both, "example.com" and "example.com." compare equal.
        if (!dnsName.endsWith(".")) dnsName += ".";
        dnsName = dnsName.toLowerCase(Locale.US);

        // If dnsName doesn't have wildcard, just compare them as strings.
        if (!dnsName.contains("*")) return hostName.equals(dnsName);

        // Only a single leading "*." wildcard is supported, and it must not be the whole name.
        if (!dnsName.startsWith("*.")
                || dnsName.indexOf('*', 1) != -1
                || hostName.length() < dnsName.length()
                || "*.".equals(dnsName)) {
            return false;
        }

        // The wildcard matches exactly one label: no dot may come before the matched suffix.
        // For example, dnsName *.example.com should match against host foo.example.com
        // but not against host foo.bar.example.com.
        String suffix = dnsName.substring(1);
        if (!hostName.endsWith(suffix)) return false;

        // Example: host "foo.example.com." and suffix ".example.com." give index 3.
        // lastIndexOf('.', 2) is -1, so it matches. "a.foo.example.com." gives index 5 and finds a
        // dot at 1, so it does not match.
        int suffixStartIndexInHostname = hostName.length() - suffix.length();
        if (suffixStartIndexInHostname > 0) {
            int dot = hostName.lastIndexOf('.', suffixStartIndexInHostname - 1);
            return dot == -1;
        } else {
            return true;
        }
    }

    /**
     * Returns a copy of the subject alternative names of the {@code certificate} that are of
     * {@code type}, or an empty list if there are no such values.
     */
    public static List<String> getSubjectAltNamesOfType(X509Certificate certificate, int type) {
        List<String> result = new ArrayList<>();
        try {
            Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) return Collections.emptyList();
            for (Object subjectAltName : subjectAltNames) {
                // Each entry is a list whose first item is the Integer type and whose second is
                // the value. Entries that are null or shorter than two items are skipped.
                List<?> entry = (List<?>) subjectAltName;
                if (entry == null || entry.size() < 2) continue;

                Integer altNameType = (Integer) entry.get(0);
                if (altNameType == null || altNameType != type) continue;

                String altName = (String) entry.get(1);
                if (altName != null) result.add(altName);
            }
            return result;
        } catch (CertificateParsingException ignore) {
            // An extension that cannot be parsed is treated as having no names, so hostname checks
            // fail instead of throwing.
            return Collections.emptyList();
        }
    }

    /**
     * Returns {@code true} if the peer certificate of {@code session} matches {@code hostName}.
     */
    @Override
    public boolean verify(String hostName, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            // The first peer certificate is the server's own. An unverified session throws
            // SSLPeerUnverifiedException, an SSLException, and so yields false.
            X509Certificate x509 = (X509Certificate) certificates[0];
            return verifyHostname(hostName, x509);
        } catch (SSLException ignored) {
            return false;
        }
    }

    /**
     * Returns the IP address and DNS subject alternative names of the given certificate.
     */
    public static List<String> getSubjectAltNames(final X509Certificate cert) {
        // IP address entries come before DNS entries in the returned list.
        List<String> ipAddresses = getSubjectAltNamesOfType(cert, 7);
        List<String> dnsNames = getSubjectAltNamesOfType(cert, 2);
        final int subjectAltCount = ipAddresses.size() + dnsNames.size();
        final List<String> subjectAltList = new ArrayList<>(subjectAltCount);
        subjectAltList.addAll(ipAddresses);
        subjectAltList.addAll(dnsNames);
        return subjectAltList;
    }
}
