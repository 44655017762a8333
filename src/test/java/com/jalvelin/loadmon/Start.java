/*
 * Finds the launcher activity from the package manager's launch intent instead of naming a class,
 * and builds it with that intent through resume. It then advances the paused main looper 7 seconds
 * so delayed refreshes and toasts happen. Finally it walks the window's view tree, printing each
 * TextView's text, followed by each shown toast's text.
 */
package com.jalvelin.loadmon;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as the phone would, its launcher activity for a few 3-second refreshes,
 * and prints what the screen shows. Not one of the tests; run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A phone always holds "0" or "1" here; Robolectric holds nothing.
        Settings.Secure.putString(app.getContentResolver(), "wifi_on", "0");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(7));
        print(activity.getWindow().getDecorView());
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // Reads the text by reflection from a field named text in the toast's shadow.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
    }

    /**
     * Recurses depth first and prints only TextViews, which include buttons; other leaf views
     * print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
