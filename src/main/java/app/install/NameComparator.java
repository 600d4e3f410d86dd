/*
 * Raw-typed Comparator that orders AppInfo objects by getLabel() through the supplied Collator. A
 * null label sorts before any non-null label, and two nulls compare equal. Any argument that is
 * not an AppInfo throws ClassCastException.
 */
package app.install;

import app.info.AppInfo;

import java.text.Collator;
import java.util.Comparator;

public class NameComparator implements Comparator {
    public final Collator collator;

    public NameComparator(Collator collator) {
        this.collator = collator;
    }

    @Override
    public int compare(Object o1, Object o2) {
        AppInfo app1 = (AppInfo) o1;
        AppInfo app2 = (AppInfo) o2;
        String n1 = app1.getLabel();
        String n2 = app2.getLabel();
        if (n1 == null && n2 == null) {
            return 0;
        } else if (n1 != null && n2 != null) {
            return collator.compare(n1, n2);
        } else if (n1 == null) {
            return -1;
        } else {
            return 1;
        }
    }
}
