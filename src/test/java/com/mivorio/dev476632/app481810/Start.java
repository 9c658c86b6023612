/*
 * Runs the app's start screen as a single Robolectric test and reports what it shows. start first
 * picks the intent, then binds the services through AppHost before the activity is built, so the
 * screen's binds find binders. It drives the activity to resumed with setup, drains posted work
 * with AppHost.idle, and only then reads and draws the view tree. printTexts walks that tree depth
 * first.
 */
package com.mivorio.dev476632.app481810;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (see README): launches the launcher activity,
 * or the one named by -Dstart.activity, through its manifest intent to resumed, prints the texts
 * on screen and writes a PNG screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // An empty property and the name Podcast13122 both mean the package's launcher activity.
        String name = System.getProperty("start.activity", "");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent;
        if (name.isEmpty() || name.equals("Podcast13122")) {
            intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        } else {
            // A name without a dot is taken as relative to the app package, so Foo becomes the
            // package name plus ".Foo". A name with a dot is used as a full class name.
            intent = new Intent().setComponent(new ComponentName(pkg, name.contains(".") ? name : pkg + "." + name));
        }
        // As Android would, the screen's binds reach the services' binders.
        AppHost.bind();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work posted while the activity started, so the texts and the drawing show the
        // settled screen.
        AppHost.idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + " ==");
        printTexts(root);

        // Fixed EXACTLY specs of 1080 by 1920 make the layout match the bitmap below, whatever
        // window size Robolectric gave.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist for the stream to open; each run overwrites the
        // file named after the activity class.
        File file = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so only lines with content are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
