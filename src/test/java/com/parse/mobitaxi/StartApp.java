/*
 * Starts WelcomeActivity under Robolectric and records what it shows, then starts the first
 * activity it launched and records that screen too. For each screen, show walks the visible view
 * tree with collect and adds the texts of a dialog that is still showing. It prints the result and
 * writes it to a .txt file, then draws the root view into a bitmap saved as a .png beside it.
 * Native graphics mode makes that draw render real pixels.
 */
package com.parse.mobitaxi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The README's start command (mvn test -Dtest=StartApp): runs WelcomeActivity as a new user's phone
 * starts it and writes what each screen shows, texts and a PNG, into target/start/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        File dir = new File("target/start");
        // mkdirs returns false when the directory already exists, which is not an error here; the
        // writers below fail only if the directory cannot be made.
        dir.mkdirs();
        WelcomeActivity welcome = start(WelcomeActivity.class);
        show(welcome, new File(dir, "1-welcome"));
        Intent next = nextStarted(welcome);
        // The next screen's class is read from the intent's component name, so whichever activity
        // the welcome screen chose is started, and its simple name becomes the file prefix after
        // "2-".
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        show(start(next, screen), new File(dir, "2-" + screen.getSimpleName()));
    }

    private void show(Activity activity, File name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName() + "\n");
        collect(root, texts);
        // getLatestDialog can return a dialog from earlier, so its texts are added only while it
        // is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("dialog:\n");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println(texts);
        PrintWriter writer = new PrintWriter(name.getPath() + ".txt", "UTF-8");
        writer.print(texts);
        writer.close();
        // createBitmap rejects a zero width or height, so a root that has not been laid out still
        // gets a 1x1 image instead of failing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(name.getPath() + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + name.getPath() + ".png");
    }

    private void collect(View view, StringBuilder texts) {
        // A view that is not shown, whether hidden itself or through an ancestor, is skipped with
        // its whole subtree, so gone panels add no text.
        if (!view.isShown()) {
            return;
        }
        // Each TextView with text, including buttons since they extend TextView, adds one line
        // indented by two spaces; children are visited in child order, which gives a depth-first
        // listing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
