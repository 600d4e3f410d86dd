/*
 * Used as a listFiles filter, deletes each entry, emptying directories first; accept returns
 * false, so the listing stays empty.
 */
package app.install;

import java.io.File;
import java.io.FileFilter;

public class FileDeleter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        if (pathname.isDirectory()) {
            pathname.listFiles(new FileDeleter());
            pathname.delete();
        } else {
            pathname.delete();
        }
        return false;
    }

}
