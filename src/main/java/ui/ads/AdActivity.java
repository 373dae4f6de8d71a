/*
 * Base activity that finds the ad view by ViewIds.adView, loads it, and ties pausing, resuming and
 * destroying it to the activity lifecycle.
 */
package ui.ads;

import androidx.appcompat.app.AppCompatActivity;

import com.panaustikx.ads.add.CustomAdView;

import ui.ids.ViewIds;

public abstract class AdActivity extends AppCompatActivity {
    private CustomAdView adView;

    /**
     * Call this after the content view is set; if the view is not found, the field stays null and
     * every other ad call does nothing.
     */
    protected final void initAds() {
        CustomAdView customAdView = findViewById(ViewIds.adView);
        this.adView = customAdView;
        if (customAdView != null) {
            customAdView.load();
        }
    }

    protected void pauseAds() {
        CustomAdView customAdView = this.adView;
        if (customAdView != null) {
            customAdView.pause();
        }
    }

    protected void resumeAds() {
        CustomAdView customAdView = this.adView;
        if (customAdView != null) {
            customAdView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        CustomAdView customAdView = this.adView;
        if (customAdView != null) {
            // The ad view is destroyed before super.onDestroy runs.
            customAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeAds();
    }
}
