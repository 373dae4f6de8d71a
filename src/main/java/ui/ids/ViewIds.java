package ui.ids;

import com.valsara.exifswissknife.R;

/**
 * Ids of the views of the main screen that the activities look up.
 */
public final class ViewIds {
    public static final int adView = R.id.adView;
    public static final int drawer = R.id.drawer;
    public static final int navView = R.id.navView;
    public static final int removeAd = R.id.removeAd;
    public static final int textProgress = R.id.textProgress;
    public static final int toolbar = R.id.toolbar;
    public static final int waitProgress = R.id.waitProgress;

    private ViewIds() {
    }
}
