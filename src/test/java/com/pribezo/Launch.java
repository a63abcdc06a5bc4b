/*
 * Resolves the launcher activity from the package's launch intent, loads its class by name and
 * builds it with Robolectric. It walks the decor view's tree to print what is visible, then draws
 * that tree into a bitmap and writes it out as a PNG.
 */
package com.pribezo;

import android.app.Activity;
import android.content.Context;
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

import java.io.FileOutputStream;

/**
 * The start: launches the manifest's launcher activity under Robolectric with the real App, brings it
 * to resumed, prints the texts on screen and saves a screenshot to target/screenshot.png.
 * Run it with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null when no launcher activity is declared, and the next line would then fail.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // setup() has already measured and laid out the decor view, so its size gives the bitmap's
        // dimensions; a zero size would make createBitmap throw.
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // isShown also requires every ancestor to be visible, so text inside a hidden group is
        // skipped; an empty visible field prints its hint in brackets instead.
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            System.out.println(textView.getText().length() > 0 ? textView.getText() : "[" + textView.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
