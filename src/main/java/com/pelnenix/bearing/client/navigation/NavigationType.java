/*
 * Classifies a URL into the kind of screen or action that opens it. typeForUrl tests in a fixed
 * order: tel:, then http or https (PDF when it ends in .pdf or contains .pdf?), then nx URLs
 * (image map, map, survey, then a UrlMap controller or fragment), then mailto:, else INVALID. The
 * image-map test has a side effect: it stores the matched location in IntentBuilder.location for
 * the intent builder to use.
 */
package com.pelnenix.bearing.client.navigation;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.StringUtility;

public enum NavigationType {
	ACTIVITY,
	FRAGMENT,
	MAP_DETAIL,
	IMAGE_MAP_DETAIL,
	WEB,
	TEL,
	PDF,
	EMAIL,
    SURVEY,
	/**
	 * typeForUrl never returns CLICK; isClickUrl detects those URLs separately.
	 */
	CLICK,
    INVALID;

    public static NavigationType typeForUrl(String url) {
        if(isDialer(url)) {
            return TEL;
        }
        if(isWebUrl(url)) {
            if (isPDF(url)) {
                return PDF;
            }
            return WEB;
        }
        if(isNXUrl(url)) {
            // Runs first for every nx URL, which also resets IntentBuilder.location on each
            // classification.
            if(isImageMapDetailUrl(url)) {
                return IMAGE_MAP_DETAIL;
            }
            if(isMapDetailUrl(url)) {
                return MAP_DETAIL;
            }
            if (isSurveyUrl(url)) {
                return SURVEY;
            }
            // An nx URL that UrlMap knows as neither falls through to the mailto test and ends as
            // INVALID.
            if(UrlMap.getInstance().isController(url)) {
                return ACTIVITY;
            }
            else if(UrlMap.getInstance().isFragment(url)){
                return NavigationType.FRAGMENT;
            }
        }

        if(isEmail(url)){
            return EMAIL;
        }

        return INVALID;
    }

    private static boolean isImageMapDetailUrl(String url) {
        // Cleared first so a location from an earlier URL is not reused.
        IntentBuilder.location = null;
        if (url.startsWith("nx://detail")) {
            Uri uri = Uri.parse(url);
            String tableName = uri.getQueryParameter("tableName");
            String oid = uri.getQueryParameter("oid");
            if (tableName != null && tableName.equals("locations")) {
                Location location = Location.findFirstByOid(Location.class, oid);
                if (location != null) {
                    Map map = Map.findFirstByOid(Map.class, location.getMapOid());
                    if (map != null && Map.MapType.IMAGE.toString().equalsIgnoreCase(map.getMapType())) {
                        IntentBuilder.location = location;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isMapDetailUrl(String url) {
      return isNXUrl(url) && url.startsWith("nx://detail") && "maps".equals(Uri.parse(url).getQueryParameter("tableName"));
    }

    private static boolean isSurveyUrl(String url) {
        return isNXUrl(url) && url.startsWith("nx://detail") && "surveys".equals(Uri.parse(url).getQueryParameter("tableName"));
    }

    private static boolean isPDF(String url) {
        return isWebUrl(url) && ((url.endsWith(".pdf")) || (url.contains(".pdf?")));
    }

    private static boolean isDialer(String url) {
        // typeForUrl needs a non-null URL, as this first test calls startsWith on it.
        return url.startsWith("tel:");
    }

    private static boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }

    private static boolean isEmail(String url){
        return url.startsWith("mailto:");
    }

    public static boolean isNXUrl(String url) {
        // The regex must match the whole string, so any scheme starting with "nx", such as
        // "nxapp:x", qualifies.
        return url.matches("nx.*:.*");
    }

    public static boolean isClickUrl(String url) {
        if(StringUtility.isNullOrEmpty(url)) return false;

        if(!isNXUrl(url)) {
            // We don't want clicks in other URLs
            return false;
        }

        return url.startsWith("nx://click");
    }


    public static boolean isSameAuthorityUrl(String stringUrl1, String stringUrl2) {
        if(!isNXUrl(stringUrl1)) {
            return false;
        }

        Uri parseUrl1 = Uri.parse(stringUrl1);
        return parseUrl1.getAuthority() != null && parseUrl1.getAuthority().equals(Uri.parse(stringUrl2).getAuthority());
    }
}
