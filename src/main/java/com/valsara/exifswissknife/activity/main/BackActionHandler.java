/*
 * Lets the fragment on screen take over the activity's back press.
 */
package com.valsara.exifswissknife.activity.main;

public interface BackActionHandler {
	void handleBack();
}
