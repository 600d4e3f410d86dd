package app.install;

import b.b.b.j;

public class SharedHolder {
    /**
     * Created once when the class loads and shared by every caller.
     */
    public static j shared = new j();
}
