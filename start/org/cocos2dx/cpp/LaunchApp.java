/*
 * A lifecycle callback attaches a TextWatcher to the tip view of every activity created, so each
 * tip change prints with the progress bar's values and refreshes lastTip. The launcher activity is
 * found through the package manager from a MAIN/LAUNCHER intent for this package, built with
 * setup(), and then the main looper is run in 10 ms steps until an activity is started or five
 * seconds pass with no tip change. At the end version.bin is read from the update folder and
 * printed.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.roland.rdec.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, run by start/run: plays the phone. Opens the activity of the manifest's launcher intent,
 * prints each tip line it shows with the progress bar, runs it until it starts another activity or
 * shows nothing new for five seconds, then prints the resource version reached and the activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    /**
     * Time of the last tip change; it starts at construction, so the five-second window also
     * counts from the start.
     */
    private long lastTip = System.currentTimeMillis();

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                // Both views are looked up in every activity created.
                TextView tip = activity.findViewById(R.id.qrCodeText);
                ProgressBar progress = activity.findViewById(R.id.progressBar);
                tip.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable text) {
                        // Prints the tip text with progress/max, for example "... [3/10]".
                        System.out.println(text + "  [" + progress.getProgress() + "/" + progress.getMax() + "]");
                        lastTip = System.currentTimeMillis();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence text, int start, int before, int count) {
                    }
                });
            }

            // The other lifecycle events are not used.
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });

        // Restricting to this package means only the app's own launcher activity matches.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first matching activity is taken.
        ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // An explicit component makes the intent name the activity being built.
        launcher.setClassName(app, entry.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        // An activity may already have been started during setup.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Stops as soon as another activity is started, or when five seconds pass with no tip
        // change.
        while (started == null && System.currentTimeMillis() - lastTip < 5000) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        File version = new File(app.getExternalFilesDir(""), "update/version.bin");
        // readAllBytes throws when version.bin does not exist.
        System.out.println("version reached: " + new String(Files.readAllBytes(version.toPath())));
        // Prints "none" when no activity was started within the window.
        System.out.println("activity started: " + (started == null ? "none" : started.getComponent().getClassName()));
    }
}
