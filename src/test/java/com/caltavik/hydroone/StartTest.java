package com.caltavik.hydroone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.caltavik.hydroone.ui.SplashActivity;
import com.caltavik.hydroone.ui.tabs.activity.BaseTabsActivity;
import com.caltavik.hydroone.ui.tabs.fragments.HomeFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashReachesHomeTab() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(BaseTabsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        BaseTabsActivity tabs = Robolectric.buildActivity(BaseTabsActivity.class, next).setup().get();
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        assertEquals(R.id.navigation_home, ((BottomNavigationView) tabs.findViewById(R.id.nav_view)).getSelectedItemId());
    }
}
