/*
 * Checks the recommendation screen and the shared NewReObjectList behind it. Pressing back on the
 * menu shows SingleAdActivity with the bundled entry, and tapping its image opens the store page.
 * The list returns random entries, can exclude one entry, and saves new entries on start but not
 * again within the hour. DeviceTest resets the list singleton before each test and start() fills
 * it, so every test calls start() first.
 */
package com.calvemex.warsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.calvemex.warsound.menu.MenuActivity;
import com.calvemex.warsound.recommended.FileSerializabelUtil;
import com.calvemex.warsound.recommended.NewReObject;
import com.calvemex.warsound.recommended.NewReObjectList;
import com.calvemex.warsound.recommended.SingleAdActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class RecommendTest extends DeviceTest {

	@Test
	public void backShowsTheBundledRecommendationAndItsMarketLink() {
		MenuActivity menu = start();
		menu.onBackPressed();
		Intent exit = nextStarted(menu);
		assertEquals(SingleAdActivity.class.getName(), exit.getComponent().getClassName());
		SingleAdActivity ad = Robolectric.buildActivity(SingleAdActivity.class, exit).setup().get();
		ImageView image = ad.findViewById(R.id.adImageView);
		assertEquals(120, image.getDrawable().getIntrinsicWidth());
		image.performClick();
		Intent market = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.soundboard", market.getDataString());
		ad.findViewById(R.id.sortName).performClick();
		assertTrue(ad.isFinishing());

		// With checkActivities on, starting an intent that nothing can handle throws. The last
		// steps have no asserts, so they pass only if tapping the image throws nothing, both
		// without a store and after the ad1 entry is replaced by a new object built from its name
		// alone.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		SingleAdActivity noStore = Robolectric.buildActivity(SingleAdActivity.class, exit).setup().get();
		noStore.findViewById(R.id.adImageView).performClick();
		NewReObjectList.getShareObject().UpdateObjectData(new NewReObject("ad1"), "ad1");
		SingleAdActivity noItems = Robolectric.buildActivity(SingleAdActivity.class, exit).setup().get();
		noItems.findViewById(R.id.adImageView).performClick();
	}

	@Test
	public void aRandomRecommendationIsAnyButTheExcludedOne() throws Exception {
		start();
		NewReObjectList list = NewReObjectList.getShareObject();
		assertEquals(2, list.getDataCount());
		Set<String> seen = new HashSet<String>();
		// Fifty draws make it very unlikely to miss either of two entries that can both be picked.
		for (int i = 0; i < 50; i++) {
			seen.add(list.getRandomReObject().classDataName);
		}
		assertEquals(Set.of("ad1", "ad2"), seen);
		NewReObject[] other = new NewReObject[1];
		// The pick runs on a daemon thread joined for at most 5 s. A pick that never returns
		// therefore fails the test with other[0] still null instead of hanging it.
		Thread pick = new Thread(() -> other[0] = list.getRandomReObject("ad2"));
		pick.setDaemon(true);
		pick.start();
		pick.join(5000);
		assertEquals("ad1", other[0].classDataName);
	}

	@Test
	public void theStartFetchesNewRecommendationsAtMostHourly() throws Exception {
		start();
		// start() fetches ad2 and serializes it under /sdcard/base, where it is read back through
		// NewReObjectList.filesDirPath.
		File saved = new File("/sdcard/base/ad2/ad2");
		assertTrue(saved.exists());
		assertTrue(NewReObjectList.getShareObject().contains("ad2"));
		NewReObject ad2 = (NewReObject) FileSerializabelUtil.ReadObject(NewReObjectList.filesDirPath, "ad2");
		assertEquals("com.example.drumkit", ad2.adItemList.get(0).spreadLink);

		assertTrue(saved.delete());
		// A second update right after the first skips the fetch, so the deleted file is not
		// written again.
		NewReObjectList.startUpdate();
		assertFalse("not again within the hour", saved.exists());
	}
}
