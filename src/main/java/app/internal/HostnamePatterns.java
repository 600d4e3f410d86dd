package app.internal;

import java.util.regex.Pattern;

public class HostnamePatterns {
    /**
     * Matches an IPv4 literal, or a host made only of hex digits, dots and colons (an IPv6
     * literal).
     */
    public static final Pattern verifyAsIpAddress =
            Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");
}
