// Stand-in for Google Maps' SupportMapFragment: instead of a map, its view is a plain coloured
// panel that writes out the map type, the camera target and the number of markers.
// getMapAsync callbacks are posted to the main looper once the fragment's view exists.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap(this::showState);
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView panel;

    /**
     * The Maps SDK requires getMapAsync to be called on the main thread, but this stub checks no
     * thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null) {
            waiting.add(callback);
        } else {
            mainHandler.post(() -> callback.onMapReady(map));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panel = new TextView(inflater.getContext());
        panel.setGravity(Gravity.CENTER);
        showState();
        return panel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) {
            mainHandler.post(() -> callback.onMapReady(map));
        }
        waiting.clear();
    }

    @Override
    public void onDestroyView() {
        panel = null;
        super.onDestroyView();
    }

    private void showState() {
        if (panel == null) return;
        String type;
        int colour;
        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                type = "satellite";
                colour = 0xFF2F3D2B;
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                type = "hybrid";
                colour = 0xFF46563A;
                break;
            default:
                type = "normal";
                colour = 0xFFE6E0CC;
                break;
        }
        LatLng target = map.getCameraPosition().target;
        panel.setBackgroundColor(colour);
        panel.setTextColor(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? Color.DKGRAY : Color.WHITE);
        panel.setText(String.format(Locale.ROOT, "Map (stand-in)\ntype: %s\ncamera: %.5f, %.5f\nmarkers: %d",
                type, target.latitude, target.longitude, map.getMarkers().size()));
    }
}
