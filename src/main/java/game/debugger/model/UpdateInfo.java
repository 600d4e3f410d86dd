package game.debugger.model;

/**
 * What the vendor's server says of the newest debugger: its version, where to download it
 * (name), what changed (content) and a notice to show.
 */
public class UpdateInfo {
    public String version;
    public int versionCode;
    public String name;
    public String content;
    public String notice;
}
