package app.config;

/**
 * One debug core: built for engine version, usable up to maxVersion, itself at coreVersion.
 */
public class DebugCoreItem {
    public int version;
    public int maxVersion;
    public int coreVersion;
}
