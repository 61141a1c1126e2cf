/*
 * Decides whether a named feature is on. In test mode the answer comes only from the
 * testingFeatures map. Otherwise screenshot mode forces "game" and "version_checker" off, then an
 * active debug override wins, and failing that the enabled_features string-array resource decides.
 */
package com.pelnenix.bearing.client;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import java.util.HashMap;
import java.util.Map;

public class ApplicationSettings {

	/**
	 * This flag is set to true when test are run.
	 */
	public static boolean inTest;

	/**
	 * Holds the features that are mocked in the test environment.
	 */
	private static Map<String, Boolean> testingFeatures = new HashMap<String, Boolean>();

	/**
	 * Trims each configured entry and compares case-insensitively, so an entry " Game " enables
	 * "game"; a null array means disabled.
	 */
	static boolean isFeatureEnabled(String feature, String[] enabledFeatures) {
		if (enabledFeatures != null) {
			for (String e : enabledFeatures) {
				if (e.trim().equalsIgnoreCase(feature)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isConfiguredFeatureEnabled(String feature) {

		Context context = ApplicationDelegate.getContext();
		String[] enabledFeatures = context.getResources().getStringArray(R.array.enabled_features);
		return isFeatureEnabled(feature, enabledFeatures);
	}

	public static boolean isFeatureEnabled(String feature) {

		// In test mode, a feature missing from the map counts as disabled.
		if (inTest) {
			if (testingFeatures.containsKey(feature)) {
				return testingFeatures.get(feature).booleanValue();
			}
			return false;
		}

		if ("game".equals(feature) && PreferencesHelper.getIsScreenshotMode()) {
			return false;
		}
		if ("version_checker".equals(feature) && PreferencesHelper.getIsScreenshotMode()) {
			return false;
		}

		// The debug value is used only when overriding is switched on and the feature is in the
		// debug list.
		if (DebugApplicationSettings.isOverridable(feature)) {
			return DebugApplicationSettings.isOverriddenFeatureEnabled(feature);
		}
		else {
			return ApplicationSettings.isConfiguredFeatureEnabled(feature);
		}
	}
}
