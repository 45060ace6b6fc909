/*
 * The start: runs FManageActivity under Robolectric as the launcher would, prints the text of
 * every view on the screen and saves a PNG of it to target/launch.png.
 * Run with: mvn -q test -Dtest=Launch
 */
package example;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evverio.owner.FManageActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.AndroidKeyStoreStandIn;

/**
 * Native graphics mode is needed so that screen.draw paints real pixels into the bitmap saved
 * below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        FManageActivity activity = Robolectric.buildActivity(FManageActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // Lays the tree out again at its current size so every child has its bounds before
        // drawing; a zero width or height would make createBitmap throw.
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The target folder must already exist, or opening the stream throws before anything is
        // written.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/launch.png");
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Unlike Screen.text, an EditText here prints its typed text, not its hint, and empty text
        // prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
