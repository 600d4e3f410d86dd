package game.debugger.sdk.client.core.rpk;

import model.SubpackageInfo;

import java.io.Serializable;
import java.util.List;

/**
 * What the manifest.json of a package file says of it.
 */
public class RpkInfo implements Serializable {
    public String packageName;
    public int versionCode;
    public String type;
    /**
     * SHA-256 of the package's META-INF/CERT, null for an unsigned package.
     */
    public String signature;
    public List<SubpackageInfo> subpackages;
}
