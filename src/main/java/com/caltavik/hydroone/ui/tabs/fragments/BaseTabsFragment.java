/*
 * Gives each tab screen a shared lifecycle. It inflates the layout from getLayoutId and lets the
 * subclass wire its views in setupView. It logs a screen-view event on every start, and on every
 * resume it passes the application's pending navigation value to navigateIfSet.
 */
package com.caltavik.hydroone.ui.tabs.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.caltavik.android.core.tabs.App;
import com.caltavik.hydroone.HydroOneApp;

public abstract class BaseTabsFragment extends Fragment {
    public App appContext;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        // Runs before appContext is assigned, so setupView overrides must not use appContext.
        setupView(rootView);
        appContext = (App)requireActivity().getApplicationContext();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        appContext.logEvent(getString(getScreenViewEventResource()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application object must be a HydroOneApp, or this cast throws.
        navigateIfSet(((HydroOneApp) appContext).getNextNavigation());
    }

    abstract public int getLayoutId();
    abstract public int getScreenViewEventResource();

    public void setupView(View rootView) {

    }

    public void navigateIfSet(String navigation) {

    }
}
