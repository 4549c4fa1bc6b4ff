/*
 * Checks the first launch from the splash to the menu: the placeholder sound and the bookmark
 * folder are created, the package version is recorded, and the first tab lists the one sound. It
 * also checks that a start with a changed version name deletes the cached zip, while a start with
 * the same version keeps it. Finally, it checks the activity shown on each tab, the tab chosen by
 * the recordWindow extra, and the return to the first tab on the SetMapAction broadcast.
 */
package com.calvemex.warsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calvemex.warsound.menu.MenuActivity;
import com.calvemex.warsound.recorder.Recordforpress;
import com.calvemex.warsound.select.AllMusicforcut;
import com.ralvilin.util.PackageInfos;
import com.ralvilin.util.RingUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class StartTest extends DeviceTest {

	@Test
	public void firstStartCopiesTheSoundAndOpensTheMenu() {
		MenuActivity menu = start();
		assertTrue(new File("/sdcard/ThirdRing/Audio/placeholder_tone.mp3").exists());
		assertTrue(new File("/sdcard/ThirdRing/BookMark/War Sounds").exists());
		assertEquals("1.0", PackageInfos.getShareAdObject().pkgVersion);
		ListView list = menu.getCurrentActivity().findViewById(R.id.lv_ring);
		assertEquals(1, list.getAdapter().getCount());
		TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_ring_title);
		assertEquals("placeholder_tone.mp3", title.getText().toString());
	}

	@Test
	public void aNewVersionDropsTheCachedCatalogue() throws Exception {
		start();
		// An empty file at RingUtil.getZipFilePath is enough to see whether a later start deletes
		// the cached catalogue.
		File zip = new File(RingUtil.getZipFilePath());
		zip.getParentFile().mkdirs();
		assertTrue(zip.createNewFile());
		start();
		assertTrue("same version keeps it", zip.exists());
		// Changing the installed version name through the package manager shadow makes the next
		// start see a new version.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.calvemex.warsound").versionName = "2.0";
		start();
		assertFalse("new version deletes it", zip.exists());
	}

	@Test
	public void menuShowsEachTabAndGoesBackToTheFirstOnSetMap() {
		MenuActivity menu = start();
		Class<?>[] tabs = { MainActivity.class, CategoryActivity.class, Recordforpress.class, AllMusicforcut.class };
		// Going from the last tab down to the first makes every step a real switch, since the menu
		// opens on tab 0, and it ends with tab 0 shown again.
		for (int i = tabs.length - 1; i >= 0; i--) {
			menu.getTabHost().setCurrentTab(i);
			assertEquals(tabs[i], menu.getCurrentActivity().getClass());
		}
		TextView title = menu.getTabHost().getTabWidget().getChildTabViewAt(2).findViewById(R.id.tab_title);
		assertEquals("Record", title.getText().toString());

		// The recordWindow extra picks the tab the menu opens on, here 2.
		Intent record = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class).putExtra("recordWindow", 2);
		ActivityController<MenuActivity> second = Robolectric.buildActivity(MenuActivity.class, record).setup();
		assertEquals(Recordforpress.class, second.get().getCurrentActivity().getClass());
		// Once the looper delivers SetMapAction, the menu goes back to tab 0.
		second.get().sendBroadcast(new Intent(MenuActivity.SetMapAction));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class, second.get().getCurrentActivity().getClass());

		// A third menu without extras is built and both menus are destroyed. Nothing is asserted,
		// so this only requires that neither step throws.
		ActivityController<MenuActivity> third = Robolectric.buildActivity(MenuActivity.class).setup();
		second.destroy();
		third.destroy();
	}
}
