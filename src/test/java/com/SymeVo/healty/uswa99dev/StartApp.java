/*
 * Runs one screen of the app inside Robolectric as a single test, with the stub server running for
 * the whole test and stopped in the finally block. The activity is taken through setup and the
 * host settles it. Its decor view is then measured, laid out, printed and drawn into a bitmap
 * saved as PNG. Native graphics mode is what makes the drawing produce real pixels.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import localserver.StubServer;

/**
 * The start command (see README): starts the stub server, opens the screen named by -Dscreen
 * (Audio568514 unless given) as a user does, prints the texts it shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            DeviceHost host = new DeviceHost();
            // The -Dscreen value is a simple class name in this test's package; a name that is not
            // an Activity fails at asSubclass.
            Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "."
                    + System.getProperty("screen", "Audio568514")).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            host.settle();
            View root = activity.getWindow().getDecorView();
            // 720 by 1280 pixels is the configured 360dp by 640dp at xhdpi's factor of two.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target directory has to exist
            // or opening the stream throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first; an invisible view is skipped together with its whole subtree,
     * and only TextViews with non-empty text are printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); ++k) {
                print(((ViewGroup) view).getChildAt(k));
            }
        }
    }
}
