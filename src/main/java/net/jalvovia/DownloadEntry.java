/*
 * Holds one download's URL, file name, folder, size, status and etag, with a field-by-field copy
 * and an equality test that matches on URL first and falls back to the file location.
 */
package net.jalvovia;

import android.text.TextUtils;

public class DownloadEntry implements Cloneable {


    // 下载URL
    public String url;
    // 文件名称
    public String name;
    // 文件存放的文件夹路径
    public String path;
    // 文件的大小
    public int size;
    public int status = 0;
    public String etag;


    @Override
    public DownloadEntry clone() {
        // A new entry is built rather than calling super.clone(), and all six fields are copied;
        // the strings are shared, since String is immutable.
        DownloadEntry entry = new DownloadEntry();
        entry.url = this.url;
        entry.name = this.name;
        entry.path = this.path;
        entry.size = this.size;
        entry.status = this.status;
        entry.etag = this.etag;
        return entry;
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DownloadEntry)) {
            return false;
        }
        // Entries with the same non-empty url are equal whatever their names. Otherwise name and
        // path must both be non-empty and match, and sizes must be equal; status and etag are
        // never compared.
        String objUId = ((DownloadEntry) obj).url;
        if (!TextUtils.isEmpty(url) && url.equals(objUId)) {
            return true;
        }
        String objFileName = ((DownloadEntry) obj).name;
        String objPath = ((DownloadEntry) obj).path;

        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(path) && name.equals(objFileName)
                && path.equals(objPath) && size == ((DownloadEntry) obj).size) {
            return true;
        }

        return false;
    }
}
