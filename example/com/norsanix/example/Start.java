package com.norsanix.example;

import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.norsanix.host.Host;
import com.norsanix.template.NewsGroup;
import com.norsanix.template.R;
import com.norsanix.template.TabHome;

/**
 * The start command (README): brings up the backend stand-in, launches TabHome as the launcher would, lets the
 * first downloads land, then prints the texts of the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host.startBackend();
		// A device has its id; Robolectric's has none.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"9774d56d682e549c");
		TabHome home = Robolectric.buildActivity(TabHome.class).setup().get();
		Host.settle(() -> {
			TextView first = (TextView) NewsGroup.group.getLocalActivityManager().getActivity("NewsActivity")
					.findViewById(R.id.lstTitleFirst);
			return first.getText().length() > 0;
		});
		Thread.sleep(500);
		Host.settle(() -> true);
		List<String> texts = new ArrayList<>();
		Host.texts(home.getWindow().getDecorView(), texts);
		System.out.println("Screen texts:");
		texts.forEach(text -> System.out.println("  " + text));
		new File("target").mkdirs();
		Host.screenshot(home, "target/start.png");
		System.out.println("Screenshot: target/start.png");
	}
}
