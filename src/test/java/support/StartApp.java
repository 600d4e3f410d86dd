/*
 * Starts MainActivity with a launcher intent on a device of the brand named by the brand property,
 * then lets the main looper run, draws the window to a PNG and prints the action bar title and the
 * visible texts of the screen and of any showing dialog. Screens.brand runs before the activity is
 * built, so vendor state worked out for another brand is cleared.
 */
package support;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalrevex.hybrid.game.debugger.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the app in its host (Robolectric) as the launcher does, on a
 * device of the brand given by -Dbrand (vivo, honor, oppo, xiaomi or another) with the engine
 * stand-in installed at -Dplatform (1105; 0 for none), writes the first screen to -Dpng
 * (target/first-screen.png) and prints the texts it shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String brand = System.getProperty("brand", "vivo");
        int platform = Integer.getInteger("platform", 1105);
        Application app = RuntimeEnvironment.getApplication();
        Screens.brand(brand);
        // Brands outside Screens.ENGINES get "" from enginePackage and start with no engine, as
        // does a platform of 0.
        if (platform > 0 && !Screens.enginePackage(brand).isEmpty()) {
            Screens.installEngine(brand, platform);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs the main looper for about two seconds of real time (200 × 10 ms), so work from
        // background threads that posts back to it lands before the screen is drawn.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            Screens.idle();
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which for w360dp at xhdpi (2x) is 720
        // pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/first-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== first screen on a " + brand + " device: " + png.getAbsolutePath());
        System.out.println(activity.getSupportActionBar().getTitle());
        print(screen);
        // A dialog has its own window outside the activity's decor view, so it is printed
        // separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Walks the tree depth-first, printing each non-empty text; switches and check boxes get [on]
     * or [off], other disabled text views "(off)".
     */
    private static void print(View view) {
        // A view that is not VISIBLE hides its children too, so the whole branch is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]")
                    : view.isEnabled() ? "" : " (off)";
            System.out.println(((TextView) view).getText() + state);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
