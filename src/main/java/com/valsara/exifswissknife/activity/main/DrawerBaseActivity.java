/*
 * Base screen with a navigation drawer and a toolbar menu, built on the ad-enabled activity.
 * onCreate sets the layout, wires the drawer toggle and the item listener, and opens the consent
 * dialog, whose callback records whether consent was given. That flag, the ad status and whether a
 * rating can be proposed decide which items are visible. Drawer items are recomputed each time the
 * drawer settles, and toolbar items whenever the options menu is invalidated. Views are looked up
 * through a per-activity id cache that subclasses may replace.
 */
package com.valsara.exifswissknife.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.common.ads.gdpr.GdprConsentDialog;
import app.common.ads.status.AdStatus;
import ui.ads.AdActivity;
import app.common.rating.store.RatingLauncher;
import app.rating.RatingManager;
import ui.ids.ViewIds;

import com.google.android.material.navigation.NavigationView;
import com.valsara.exifswissknife.R;
import com.valsara.exifswissknife.activity.SettingsActivity;
import com.valsara.exifswissknife.activity.about.AboutDialog;
import com.valsara.exifswissknife.application.AppContextHelper;
import com.valsara.exifswissknife.application.StartupInitializer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;

public abstract class DrawerBaseActivity extends AdActivity implements DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Maps a view id to the looked-up view; it is created on first use.
	 */
	private HashMap viewCache;
	private boolean gdprConsent;

	/**
	 * Static so the consent callback can store the answer here; the flag is read only when the
	 * drawer settles, so a change shows on the next drawer movement.
	 */
	public static final void setGdprConsent(DrawerBaseActivity activity, boolean newValue) {
		activity.gdprConsent = newValue;
	}

	private final void openRateStore() {
		RatingLauncher.openStore(this, StoreUriResolver.INSTANCE);
		// Invalidating reruns onPrepareOptionsMenu, so the rate action is shown or hidden by the
		// rating manager's current answer.
		invalidateOptionsMenu();
	}

	private final void shareApp() {
		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_SEND);
		// The share text resource is parsed as HTML and sent as styled text.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.shareText)));
		intent.setType("text/html");
		startActivity(intent);
	}

	/**
	 * Looks a view up once and then serves it from the map. A null result is stored but reads back
	 * as a miss, so an id not yet in the layout is looked up again on the next call.
	 */
	public View findCachedView(int id) {
		if (this.viewCache == null) {
			this.viewCache = new HashMap();
		}
		View view = (View) this.viewCache.get(id);
		if (view == null) {
			view = findViewById(id);
			this.viewCache.put(id, view);
		}
		return view;
	}

	// Refreshes the "remove ads" entry and the GDPR menu item while the drawer is settling
	@Override
	public void onDrawerStateChanged(int newState) {
		// Recomputed on each settle, so ad status changed elsewhere shows the next time the drawer
		// moves.
		if (newState == DrawerLayout.STATE_SETTLING) {
			if (AdStatus.forContext(AppContextHelper.appContext(this)).isAdsEnabled()) {
				TextView textView = (TextView) findCachedView(ViewIds.removeAd);
				// Throws NullPointerException if the layout lacks this view.
				Intrinsics.checkNotNullExpressionValue(textView, "removeAd");
				// Each settle sets a new click listener, replacing the last one; it closes the
				// drawer, then starts the remove-ads flow with no callback.
				textView.setVisibility(View.VISIBLE);
				((TextView) findCachedView(ViewIds.removeAd)).setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View view) {
						((DrawerLayout) DrawerBaseActivity.this.findCachedView(ViewIds.drawer)).closeDrawer(GravityCompat.START);
						AdStatus.forContext(DrawerBaseActivity.this).showRemoveAds(null);
					}
				});
			} else {
				TextView textView = (TextView) findCachedView(ViewIds.removeAd);
				Intrinsics.checkNotNullExpressionValue(textView, "removeAd");
				textView.setVisibility(View.GONE);
			}
			NavigationView navigationView = (NavigationView) findCachedView(ViewIds.navView);
			Intrinsics.checkNotNullExpressionValue(navigationView, "nav_view");
			Menu menu = navigationView.getMenu();
			Intrinsics.checkNotNullExpressionValue(menu, "nav_view.menu");
			MenuItem gdprItem = menu.findItem(R.id.nav_gdpr);
			Intrinsics.checkNotNullExpressionValue(gdprItem, "menu.findItem(R.id.nav_gdpr)");
			// Looked up without a null check, so the menu must contain nav_rate.
			menu.findItem(R.id.nav_rate).setVisible(RatingManager.INSTANCE.canProposeRating(this));
			// Both must hold: for example, with consent given but ads turned off, the item is
			// hidden.
			gdprItem.setVisible(this.gdprConsent && AdStatus.forContext(AppContextHelper.appContext(this)).isAdsEnabled());
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		Intrinsics.checkNotNullParameter(item, "item");
		// The GDPR entry reopens the consent dialog with a callback that opens its settings. An id
		// matched by no branch does nothing, yet the drawer still closes and true is returned.
		int itemId = item.getItemId();
		if (itemId == R.id.nav_gdpr) {

			new GdprConsentDialog(this, GdprSettingsCallback.INSTANCE);

		} else if (itemId != R.id.nav_setting) {
			switch (itemId) {
				case R.id.nav_share:
					shareApp();
					break;
				case R.id.nav_rate:
					openRateStore();
					break;
				case R.id.nav_about:
					String version = getString(R.string.app_version);
					Intrinsics.checkNotNullExpressionValue(version, "getString(R.string.app_version)");
					new AboutDialog(this, version).show();
					break;
			}
		} else {
			startActivity(new Intent(this, SettingsActivity.class));
		}
		((DrawerLayout) findCachedView(ViewIds.drawer)).closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		Intrinsics.checkNotNullParameter(drawerView, "drawerView");
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The layout must be set before any findCachedView call, or lookups return null and the
		// casts below fail.
		setContentView(R.layout.activity_main_drawer);
		initAds();
		setSupportActionBar((Toolbar) findCachedView(ViewIds.toolbar));
		// The toggle stays a drawer listener for the activity's whole life, apart from the
		// activity itself, which is added in onStart.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, (DrawerLayout) findCachedView(ViewIds.drawer), (Toolbar) findCachedView(ViewIds.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		((DrawerLayout) findCachedView(ViewIds.drawer)).addDrawerListener(toggle);
		toggle.syncState();
		((NavigationView) findCachedView(ViewIds.navView)).setNavigationItemSelectedListener(this);
		StartupInitializer.initialize();
		// Shown on each creation; its callback sets gdprConsent from the dialog's answer.
		new GdprConsentDialog(this, new GdprCallback());

	}

	/**
	 * Consent callback: stores helper.consentGiven(true) in gdprConsent, which decides whether the
	 * drawer shows the GDPR entry.
	 */
	private class GdprCallback extends Lambda implements Function3 {
		GdprCallback() {
			super(3);
		}

		@Override
		public Object invoke(Object p1, Object p2, Object p3) {
			onConsentChanged((GdprConsentDialog) p1, (String) p2, (String) p3);
			return Unit.INSTANCE;
		}

		public final void onConsentChanged(GdprConsentDialog helper, String choice, String previousChoice) {
			Intrinsics.checkNotNullParameter(helper, "helper");
			// Only the helper and the choice are checked; the previous choice may be null.
			Intrinsics.checkNotNullParameter(choice, "<anonymous parameter 1>");
			DrawerBaseActivity.setGdprConsent(DrawerBaseActivity.this, helper.consentGiven(true));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intrinsics.checkNotNullParameter(menu, "menu");
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		Intrinsics.checkNotNullParameter(drawerView, "drawerView");
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		Intrinsics.checkNotNullParameter(drawerView, "drawerView");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intrinsics.checkNotNullParameter(item, "item");
		int itemId = item.getItemId();
		if (itemId == R.id.action_ads) {

			// Each tap registers a new observer on the ad status; when it reports, the menu is
			// invalidated so the ads action's visibility is recomputed.
			AdsCallback adsCallback = new AdsCallback();
			AdStatus.forContext(this).observeAdsEnabled(adsCallback);
			return true;
		} else if (itemId != R.id.action_rate) {
			return super.onOptionsItemSelected(item);
		} else {
			openRateStore();
			return true;
		}
	}

	private class AdsCallback extends Lambda implements Function1 {
		AdsCallback() {
			super(1);
		}

		@Override
		public Object invoke(Object p1) {
			onAdsChanged(((Boolean) p1).booleanValue());
			return Unit.INSTANCE;
		}

		public final void onAdsChanged(boolean it) {
			DrawerBaseActivity.this.invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// A null menu is tolerated and still reports the menu as shown.
		if (menu == null) {
			return true;
		}
		// Each item is null-checked, so a menu without it is left alone.
		MenuItem rateItem = menu.findItem(R.id.action_rate);
		if (rateItem != null) {
			rateItem.setVisible(RatingManager.INSTANCE.canProposeRating(this));
		}
		MenuItem adsItem = menu.findItem(R.id.action_ads);
		if (adsItem != null) {
			adsItem.setVisible(AdStatus.forContext(this).isAdsEnabled());
		}
		return true;
	}

	@Override
	protected void onResume() {
		// Closes the drawer on return, for example from Settings or a share target, so the screen
		// never resumes with it open.
		super.onResume();
		((DrawerLayout) findCachedView(ViewIds.drawer)).closeDrawer(GravityCompat.START);
	}

	@Override
	protected void onStart() {
		super.onStart();
		((DrawerLayout) findCachedView(ViewIds.drawer)).addDrawerListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		((DrawerLayout) findCachedView(ViewIds.drawer)).removeDrawerListener(this);
	}
}
