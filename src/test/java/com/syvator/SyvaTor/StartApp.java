package com.syvator.SyvaTor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.syvator.SyvaTor.activities.LoadingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test): runs the app under Robolectric with the backend stand-in, signed in as
 * the sign-in screens leave it. -Dcarwash=APP_ID/LOCATION_ID starts with that car wash chosen, as
 * a later start does; without it this is a first start, which shows the car wash list. It follows
 * LoadingActivity to the screen it opens, prints that screen's texts and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        signIn();
        // The value has the form APP_ID/LOCATION_ID, and anything without a slash means a first
        // start.
        String carWash = System.getProperty("carwash", "");
        if (carWash.contains("/")) {
            chooseCarWash(carWash.split("/")[0], carWash.split("/")[1]);
        }
        Activity screen = start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
        // Each activity started by the one before is followed until none is waiting, so screen
        // ends as the last one opened.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
            screen = followStartedActivity();
        }

        View decorView = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts(decorView)) {
            System.out.println("  " + text.replace("\n", " / "));
        }
        // NATIVE graphics mode makes draw produce real pixels. The size is the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
