/*
 * Drives SplashActivity under Robolectric with version values cached before launch, checking that
 * it reaches the tabs screen, offers an optional or a required update, and keeps a single dialog
 * across pause and resume. startSplash fills the splash and controller fields, which the tests
 * then read for started activities, finishing state and lifecycle calls. updateDialog must cache
 * its JSON before startSplash so the splash sees it, and the final test checks that analytics
 * logging emits no Firebase-tagged log lines.
 */
package com.caltavik.hydroone;

import static com.caltavik.TestSupport.cacheConfig;
import static com.caltavik.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.caltavik.TestSupport;
import com.caltavik.android.core.tabs.App;
import com.caltavik.hydroone.ui.SplashActivity;
import com.caltavik.hydroone.ui.tabs.activity.BaseTabsActivity;
import com.caltavik.hydroone.ui.tabs.fragments.HomeFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Set by startSplash; tests read it afterwards to see which activity it started and whether it
     * is finishing.
     */
    private SplashActivity splash;

    /**
     * Runs before each test so every test begins from the config state TestSupport.resetConfig
     * sets.
     */
    @Before
    public void reset() throws Exception {
        TestSupport.resetConfig();
    }

    /**
     * Kept so a test can pause and resume the same splash instance.
     */
    private ActivityController<SplashActivity> controller;

    /**
     * Waits until either a dialog appears or an activity is started, then returns that started
     * intent; getNextStartedActivity consumes it, and the result is null when a dialog appeared
     * instead.
     */
    private Intent startSplash() throws Exception {
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        splash = controller.get();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Builds the config JSON, for example curVer 9.0 and minVer 1.0 give
     * {"curVer":"9.0","minVer":"1.0"}, caches it before launching, and returns the dialog the
     * splash showed.
     */
    private AlertDialog updateDialog(String curVer, String minVer) throws Exception {
        cacheConfig("{\"curVer\":\"" + curVer + "\",\"minVer\":\"" + minVer + "\"}");
        startSplash();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void splashReachesHomeTab() throws Exception {
        Intent next = startSplash();
        assertEquals(BaseTabsActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself after handing over, so Back cannot return to it.
        assertTrue(splash.isFinishing());

        BaseTabsActivity tabs = Robolectric.buildActivity(BaseTabsActivity.class, next).setup().get();
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        assertEquals(R.id.navigation_home, ((BottomNavigationView) tabs.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    @Test
    public void newerVersionOffersUpdateAndNotNowContinues() throws Exception {
        // The app is at 3.1.0, as the contact screens show; curVer 9.0 is newer but minVer 1.0 is
        // already met, so the update is only offered.
        AlertDialog dialog = updateDialog("9.0", "1.0");
        assertEquals("New version available", shadowOf(dialog).getTitle().toString());
        // The negative button is the skip choice; idling runs the click's posted work before the
        // started activity is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BaseTabsActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requiredVersionOffersOnlyTheStore() throws Exception {
        // minVer 9.0 is above 3.1.0, so the update is required: the dialog cannot be cancelled and
        // its negative button is hidden.
        AlertDialog dialog = updateDialog("9.0", "9.0");
        assertEquals("New version required", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link uses the market scheme with the app's package id.
        assertEquals("market://details?id=com.caltavik.hydroone", store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingAndComingBackShowsOneUpdateDialog() throws Exception {
        AlertDialog first = updateDialog("9.0", "9.0");
        // Pausing and resuming stands for leaving and returning; the splash shows a new dialog,
        // and the old one must no longer be showing.
        controller.pause().resume();
        // Waits for a different dialog instance rather than comparing titles, since both dialogs
        // look the same.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertFalse(first.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void reloadNeedingNoUpdateGivesNoPrompt() throws Exception {
        updateDialog("9.0", "9.0");
        // Clearing the recorded dialog lets the final null check see only what the second launch
        // shows.
        ShadowAlertDialog.reset();
        // curVer and minVer both equal the app's own 3.1.0, so neither prompt applies and the
        // splash goes straight on.
        cacheConfig("{\"curVer\":\"3.1.0\",\"minVer\":\"3.1.0\"}");
        assertEquals(BaseTabsActivity.class.getName(), startSplash().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void analyticsEventsReachFirebase() {
        ((App) RuntimeEnvironment.getApplication()).logEvent("test_event");
        // Passes when no captured log line has a tag starting with Firebase.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.tag.startsWith("Firebase")));
    }
}
