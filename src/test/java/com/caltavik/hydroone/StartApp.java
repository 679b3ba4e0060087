/*
 * Control goes from provider setup, to the manifest's launcher activity, through a loop that
 * drives the main looper until that activity starts another, to a second activity whose view tree
 * print walks.
 */
package com.caltavik.hydroone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app with Robolectric as its host (README: "Start the app"); not part of the
 * test run. Robolectric creates HydroOneApp; this starts the content providers Android would
 * start, launches the launcher activity, lets the splash screen finish and prints the screen
 * it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric does not start manifest providers on its own, so both are created here under
        // the authorities the app's package gives them, before any activity is built.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.caltavik.hydroone.com.squareup.picasso");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.caltavik.hydroone.firebaseinitprovider");
        // The launch intent comes from the package manager, so whatever activity the manifest
        // marks as launcher is started rather than a class named here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = null;
        // Polls at most 400 times with 50 ms pauses, about 20 seconds, and stops as soon as the
        // first activity has started another.
        for (int i = 0; i < 400 && next == null; i++) {
            Thread.sleep(50);
            // The main looper is paused under Robolectric, so work posted to it runs only when it
            // is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        activity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Activity: " + activity.getClass().getName());
        // The screen reached may have no bottom navigation, so the tab line is printed only when
        // one is found.
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        if (nav != null) {
            System.out.println("Tab: " + nav.getMenu().findItem(nav.getSelectedItemId()).getTitle());
        }
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text falls through to the content description branch.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  image: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
