package com.caltavik.hydroone.ui.tabs.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.tabs.fragments.BaseTabsFragment;
import com.caltavik.hydroone.ui.tabs.fragments.ContactUsFragment;
import com.caltavik.hydroone.ui.tabs.fragments.HomeFragment;
import com.caltavik.hydroone.ui.tabs.fragments.NewsFeedFragment;
import com.caltavik.hydroone.ui.tabs.fragments.OutageMapFragment;

public class BaseTabsActivity extends AppCompatActivity {

    private View statusBarPadding;
    /**
     * This stays 0 until the first switchTab. So even selecting Home first replaces the
     * HomeFragment loaded in onCreate.
     */
    private int selectedBottomNavItemId;
    private BottomNavigationView navView;

    private final NavigationBarView.OnItemSelectedListener navigationItemSelectedListener =
            new NavigationBarView.OnItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // selected is false because the navigation view has already selected the item.
            // Returning false for an unknown id leaves it unselected.
            return switchTab(item.getItemId(), false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__all_tabbed_activity);

        navView = findViewById(R.id.nav_view);
        navView.setOnItemSelectedListener(navigationItemSelectedListener);

        // The padding view is looked up only on API 36 and above. It stays null below that, which
        // updateStatusBarPaddingColor checks.
        if (Build.VERSION.SDK_INT >= 36) {
            statusBarPadding = findViewById(R.id.status_bar_padding);
        }

        // load home as initial fragment
        navigateToFragment(new HomeFragment());

        if (Build.VERSION.SDK_INT >= 36) {
            updateStatusBarPaddingColor(R.id.navigation_home);
        }
    }
    
    /**
     * Navigate to the next fragment
     */
    private void navigateToFragment(Fragment toFragment) {
        navigateToFragment(toFragment,false);
    }

    private void navigateToFragment(Fragment toFragment, boolean slide) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (slide) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_up,
                    R.anim.no_change,
                    R.anim.no_change,
                    R.anim.slide_out_down
            );
        }
        transaction.replace(R.id.fragment_container, toFragment, "");
        transaction.commit();        
    }

    /**
     * @param selectedId bottom navigation item to switch to
     * @param selected whether to also select the item in the bottom navigation view
     * @return false if the item is not a known tab
     */
    public boolean switchTab(final int selectedId, boolean selected) {
        return switchTab(selectedId, selected,false);
    }

    /**
     * @param selectedId bottom navigation item to switch to
     * @param selected whether to also select the item in the bottom navigation view
     * @param data passed to the outage map as "fromHomeButton"; also starts the slide animation
     * @return false if the item is not a known tab
     */
    public boolean switchTab(final int selectedId, boolean selected,boolean data) {
        return switchTab(selectedId,selected,data,false);
    }

    /**
     * @param selectedId bottom navigation item to switch to
     * @param selected whether to also select the item in the bottom navigation view
     * @param data passed to the outage map as "fromHomeButton"; also starts the slide animation
     * @param slide start animation or not when switching to home
     * @return false if the item is not a known tab
     */
    public boolean switchTab(final int selectedId, boolean selected, boolean data,boolean slide) {
        // Re-selecting the current tab does nothing and still returns true.
        if(selectedBottomNavItemId!=selectedId) {
            // The id is stored before it is validated, so an unknown id is remembered too, and a
            // repeat of it then returns true.
            selectedBottomNavItemId = selectedId;
            if (selected) {
                // This fires the item listener, which calls switchTab again. Because the id is
                // already stored, that nested call returns at once instead of replacing the
                // fragment twice.
                navView.setSelectedItemId(selectedId);
            }
            BaseTabsFragment fragment;

            if (selectedId == R.id.navigation_home) {
                fragment = new HomeFragment();
            } else if (selectedId == R.id.navigation_outages) {
                fragment = new OutageMapFragment();
                Bundle bundle=new Bundle();
                bundle.putBoolean("fromHomeButton",data);
                fragment.setArguments(bundle);
            } else if (selectedId == R.id.navigation_news) {
                fragment = new NewsFeedFragment();
            } else if (selectedId == R.id.navigation_contactus) {
                fragment = new ContactUsFragment();
            } else {
                return false;
            }
            // The slide runs whenever data is true, or for Home when slide is true.
            navigateToFragment(fragment,data||(selectedId == R.id.navigation_home && slide));
            if (Build.VERSION.SDK_INT >= 36) {
                updateStatusBarPaddingColor(selectedId);
            }
        }
        return true;
    }

    private void updateStatusBarPaddingColor(int selectedItemId) {
        if (statusBarPadding != null) {
            if (selectedItemId == R.id.navigation_home) {
                // white on the home tab
                statusBarPadding.setBackgroundColor(Color.WHITE);
            } else {
                // toolbar_background
                statusBarPadding.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbar_background));
            }
        }
    }
}
