/*
 * Host part (Robolectric): Robolectric can't run the platform's LocalActivityManager, so this one builds each child
 * activity with Robolectric, its parent set to the group, keeps the children by id and hands back the child's Window.
 * Like the platform's, it reuses a child whose intent matches, replaces one whose intent differs and pauses the
 * child it leaves.
 */
package com.norsanix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject
	private LocalActivityManager real;
	private final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();
	private String currentId;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		Activity parent = ReflectionHelpers.getField(real, "mParent");
		ActivityController<? extends Activity> child = children.get(id);
		if (currentId != null) {
			children.get(currentId).pause();
		}
		if (child != null && !child.get().getIntent().filterEquals(intent)) {
			child.stop().destroy();
			child = null;
		}
		if (child == null) {
			Class<? extends Activity> type = parent.getClassLoader()
					.loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class);
			child = Robolectric.buildActivity(type, intent);
			shadowOf(child.get()).setParent(parent);
			child.create().start().postCreate(null).resume();
			children.put(id, child);
		} else {
			child.get().setIntent(intent);
			child.resume();
		}
		currentId = id;
		return child.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = children.get(id);
		return child == null ? null : child.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return getActivity(currentId);
	}
}
