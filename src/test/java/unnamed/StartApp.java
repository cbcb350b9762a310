/*
 * Not a check but a manual run that asserts nothing: it builds MainActivity from the chosen
 * intent, lets 3 s of main-looper work run, then prints the visible texts and draws the window
 * into a 1080x1920 bitmap.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import mdmt.sabp.free.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app as the system starts it on an arm64 device with its permissions, optionally
 * opening a file or folder (-Dopen=PATH). Prints the screen's texts and writes target/screen.png.
 * Run: mvn test -Dtest=StartApp [-Dopen=PATH]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestApp.device(true);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String open = System.getProperty("open");
        // An empty property counts as unset, so the plain main intent is used.
        if (open != null && !open.isEmpty()) intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open)));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Three seconds of the main looper, so delayed start-up work has run before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View root = a.getWindow().getDecorView();
        print(root);
        // Size OR EXACTLY forms an exact measure spec; measure, layout and bitmap all use
        // 1080x1920, so the drawing fills the image.
        root.measure(1080 | View.MeasureSpec.EXACTLY, 1920 | View.MeasureSpec.EXACTLY);
        root.layout(0, 0, 1080, 1920);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        // The path is relative to the working directory, so the target folder must exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    /**
     * Depth-first: prints only TextViews that are shown and not empty, each on its own line
     * prefixed with "| ".
     */
    static void print(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() != 0) {
            System.out.println("| " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
