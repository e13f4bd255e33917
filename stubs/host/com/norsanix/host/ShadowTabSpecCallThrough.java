/*
 * Host part (Robolectric): replaces Robolectric's fake TabHost.TabSpec shadow so the platform's TabSpec runs.
 */
package com.norsanix.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecCallThrough {
}
