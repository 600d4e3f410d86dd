/*
 * Stand-in for the vendor's game engine app, another program on a device, for runs of this app
 * under Robolectric. It is not the engine: install() puts a package of the given name on the
 * device with its platformVersion meta-data, a debug service for the bind actions and a launch
 * activity for the launch actions. Its debug service really opens each package file it is sent
 * (through the content URI and the read permission it is given), reads its manifest.json and
 * takes the package when it is the one named and needs no newer engine (minPlatformVersion).
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;

public class EngineStub {
    public static final String[] BIND_ACTIONS = {
            "org.hapjs.intent.action.UNION_BIND_DEBUG_SERVICE",
            "com.vivo.hybrid.game.intent.action.BIND_DEBUG_SERVICE",
            "com.nearme.instant.platform.action.UNION_BIND_DEBUG_SERVICE"};
    public static final String[] LAUNCH_ACTIONS = {
            "com.hihonor.quickgame.action.LAUNCH", "com.vivo.hybrid.action.LAUNCH",
            "com.nearme.instant.union.action.LAUNCH", "com.miui.hybrid.action.LAUNCH"};

    public final Application app;
    public final String packageName;
    /** Packages the engine took, in order. */
    public final List<String> installed = new ArrayList<>();
    /** Package files it could not take. */
    public final List<String> refused = new ArrayList<>();
    /** What the last package sent came with. */
    public Bundle lastInstall;
    public final int platformVersion;
    /** The last debug parameters it was sent. */
    public Bundle debugParams;
    public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            answer(msg);
        }
    });

    private EngineStub(Application app, String packageName, int platformVersion) {
        this.app = app;
        this.packageName = packageName;
        this.platformVersion = platformVersion;
    }

    public static EngineStub install(Application app, String packageName, int platformVersion) {
        EngineStub engine = new EngineStub(app, packageName, platformVersion);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0." + platformVersion;
        info.versionCode = platformVersion;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("platformVersion", platformVersion);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        ComponentName service = new ComponentName(packageName, "engine.DebugService");
        ComponentName launcher = new ComponentName(packageName, "engine.LaunchActivity");
        packages.addServiceIfNotPresent(service);
        packages.addActivityIfNotPresent(launcher);
        for (String action : BIND_ACTIONS) {
            packages.addIntentFilterForService(service, new IntentFilter(action));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setPackage(packageName), service, engine.messenger.getBinder());
        }
        for (String action : LAUNCH_ACTIONS) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(launcher, filter);
        }
        return engine;
    }

    private void answer(Message msg) {
        Bundle data = msg.getData();
        Bundle reply = new Bundle();
        String expected = data.getString("package");
        reply.putString("package", expected);
        boolean result;
        if (msg.what == 1) {
            lastInstall = data;
            Uri file = data.getParcelable("file");
            JSONObject manifest = readManifest(file);
            String actual = manifest == null ? null : manifest.optString("package");
            result = expected != null && expected.equals(actual)
                    && manifest.optInt("minPlatformVersion") <= platformVersion;
            (result ? installed : refused).add(result ? actual : String.valueOf(file));
        } else {
            debugParams = data;
            result = true;
        }
        reply.putBoolean("result", result);
        reply.putInt("code", result ? 0 : 2);
        Message answer = Message.obtain(null, msg.what);
        answer.setData(reply);
        try {
            msg.replyTo.send(answer);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject readManifest(Uri file) {
        try (InputStream in = app.getContentResolver().openInputStream(file);
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if ("manifest.json".equals(entry.getName())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    zip.transferTo(out);
                    return new JSONObject(out.toString("UTF-8"));
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
