/*
 * Host part (Robolectric): replaces Robolectric's fake TabHost shadow so the platform's TabHost runs.
 */
package com.norsanix.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHostCallThrough extends ShadowViewGroup {
}
