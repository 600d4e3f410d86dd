/*
 * Builds package files on disk for tests and returns the file written, so calls can be chained.
 * apk writes a one-line AndroidManifest.xml into a folder named after the package and version,
 * then has the external aapt tool package it against the framework resources. zip writes its
 * name/content arguments as zip entries.
 */
package support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Package files for tests: apks made with aapt, rpks as zips with a manifest.json.
 */
public class Apks {
    public static File apk(File dir, String packageName, int versionCode) throws Exception {
        // The folder and the apk share the name "package-version", e.g. "com.a-3" and
        // "com.a-3.apk", so several versions of one package can sit in one dir.
        File src = new File(dir, packageName + "-" + versionCode);
        src.mkdirs();
        File manifest = new File(src, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\"/>")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, packageName + "-" + versionCode + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // aapt's output is read to the end before waitFor, so a full pipe cannot stall it; stderr
        // is merged in, so the failure text reaches the exception.
        String output = new String(aapt.getInputStream().readAllBytes());
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed: " + output);
        }
        return apk;
    }

    /**
     * A zip of name/content pairs; a content is a String or a byte[].
     */
    public static File zip(File file, Object... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in name/content pairs; with an odd count the last name's entry is
            // opened and then entries[i + 1] throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                // Any content that is not a byte[] is cast to String, so another type throws
                // ClassCastException.
                out.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1]
                        : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }
}
