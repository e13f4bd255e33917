/*
 * Process-wide GCM settings and mutable static fields that hold the registration id and the
 * details of the latest notification.
 */
package com.norsanix.common;

public class ConstantsGCM {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String App_package = "com.norsanix.template";

    /**
     * Not final, so any code in the process can read or replace these values.
     */
    public static String registrationId = "";

    public static boolean notificationReceived = false;
    public static String NotiMsg = "";
    public static String NotiUrl = "";
    public static String NotiType = "";
    public static String NotiTitle = "";
}
