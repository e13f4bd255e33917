package com.norsanix.common;

import android.content.Context;

import com.google.gson.Gson;
import com.norsanix.beans.HomeInfoBean;

import java.util.ArrayList;

/**
 * The home info last saved is kept as JSON under HOME_INFO in AppSharedPreference, so a later
 * activity of the app reads it back. Before any save getHomeInfo returns null and the switches
 * read false.
 */
public class AppProperties {

    private static final String HOME_INFO_KEY = "HOME_INFO";

    /** True for null or text with nothing but blanks. */
    public static boolean isNull(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static void saveHomeInfoSession(Context context, HomeInfoBean info) {
        AppSharedPreference.putData(context, HOME_INFO_KEY, new Gson().toJson(info));
    }

    public static HomeInfoBean getHomeInfo(Context context) {
        String json = AppSharedPreference.getData(context, HOME_INFO_KEY, null);
        if (isNull(json)) {
            return null;
        }
        return new Gson().fromJson(json, HomeInfoBean.class);
    }

    public static boolean getAppDisabled(Context context) {
        HomeInfoBean info = getHomeInfo(context);
        return info != null && info.isApp_disabled();
    }

    public static boolean isAppNationBuilder(Context context) {
        HomeInfoBean info = getHomeInfo(context);
        return info != null && info.isNation_builder();
    }

    /** The app's label from its manifest. */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The campaign's addresses from the home info's api_emails; empty when there are none. */
    public static String[] getApiEmails(Context context) {
        HomeInfoBean info = getHomeInfo(context);
        ArrayList<String> emails = splitEmails(info == null ? null : info.getApi_emails(), ",");
        return emails.toArray(new String[emails.size()]);
    }

    /** Splits the text at each separator, trimming the parts and leaving out empty ones. */
    public static ArrayList<String> splitEmails(String text, String separator) {
        ArrayList<String> emails = new ArrayList<String>();
        if (isNull(text)) {
            return emails;
        }
        for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
            if (!isNull(part)) {
                emails.add(part.trim());
            }
        }
        return emails;
    }

    /** Joins two parts with ", ", leaving out an empty part: "1 Main St, Suite 2". */
    public static String appendComma(String first, String second) {
        if (isNull(first)) {
            return isNull(second) ? "" : second;
        }
        if (isNull(second)) {
            return first;
        }
        return first + ", " + second;
    }
}
