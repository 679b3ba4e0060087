/*
 * Fills Google Maps marker info windows from a custom layout, showing the marker's title and
 * snippet plus a tap prompt. Returning null from getInfoWindow keeps the default window frame, so
 * the map calls getInfoContents for the inner view.
 */
package com.caltavik.android.core.tabs.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.caltavik.android.R;

public class SLOInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private LayoutInflater inflater = null;

    public SLOInfoWindowAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Inflates a new view without a parent every time a window opens and fills it from the marker.
     */
    @Override
    public View getInfoContents(Marker marker) {
        // Get view from the custom info window layout
        View locationInfoWindow = inflater.inflate(R.layout.slo_info_window, null);

        TextView title = (TextView)locationInfoWindow.findViewById(R.id.slo_info_window_title);
        title.setText(marker.getTitle());

        TextView snippet = (TextView)locationInfoWindow.findViewById(R.id.slo_info_window_snippet);
        snippet.setText(marker.getSnippet());

        TextView callToAction = (TextView)locationInfoWindow.findViewById(R.id.slo_info_window_call_to_action);

        // The prompt is hidden only when the snippet equals this exact sentence; any other
        // snippet, even one differing only in case or spacing, shows it. The leading newline
        // places the prompt on its own line below an empty one.
        if (!marker.getSnippet().equals("We are aware of a problem with this light.")) {
            callToAction.setText("\nTap to report a problem");
        } else {
            callToAction.setVisibility(View.GONE);
        }

        return locationInfoWindow;
    }
}
