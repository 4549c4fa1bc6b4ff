package com.calvemex.warsound;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calvemex.warsound.menu.Guide;
import com.calvemex.warsound.menu.MenuActivity;
import com.calvemex.warsound.recommended.NewReObjectList;
import com.ralvilin.util.FileUtil;
import com.ralvilin.util.PackageInfos;
import com.ralvilin.util.Protocals;

import device.Device;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * A clean card and a new process for every test, on the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {

	@Before
	public void setUpDevice() throws Exception {
		for (String dir : new String[] { "/sdcard/ThirdRing", "/sdcard/base", "/storage/sdcard0/ThirdRing" }) {
			FileUtil.delAllFile(dir);
		}
		ReflectionHelpers.setStaticField(PackageInfos.class, "sharePackageInfos", null);
		ReflectionHelpers.setStaticField(NewReObjectList.class, "shareNewReObjectList", null);
		ReflectionHelpers.setStaticField(NewReObjectList.class, "dataObjectList", new HashMap<String, Object>());
		Protocals.releaseInstance();
		Device.setUp();
	}

	/** Lets background work and the main looper run until the condition holds (20 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** The next activity the given one starts, once it has started one. */
	public static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Runs the splash until it hands over, then the menu it starts. */
	public static MenuActivity start() {
		Guide guide = Robolectric.buildActivity(Guide.class).setup().get();
		Intent menu = nextStarted(guide);
		assertTrue(guide.isFinishing());
		return Robolectric.buildActivity(MenuActivity.class, menu).setup().get();
	}
}
