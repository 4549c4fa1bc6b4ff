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

import java.io.File;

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
	}

	@Test
	public void theStartFetchesNewRecommendationsAtMostHourly() throws Exception {
		start();
		File saved = new File("/sdcard/base/ad2/ad2");
		assertTrue(saved.exists());
		assertTrue(NewReObjectList.getShareObject().contains("ad2"));
		NewReObject ad2 = (NewReObject) FileSerializabelUtil.ReadObject(NewReObjectList.filesDirPath, "ad2");
		assertEquals("com.example.drumkit", ad2.adItemList.get(0).spreadLink);

		assertTrue(saved.delete());
		NewReObjectList.startUpdate();
		assertFalse("not again within the hour", saved.exists());
	}
}
