/*
 * Host part (Robolectric): replaces Robolectric's fake TabActivity shadow so the platform's TabActivity runs.
 */
package com.norsanix.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TabActivity.class)
public class ShadowTabActivityCallThrough extends ShadowActivity {
}
