package com.calvemex.warsound;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvemex.warsound.menu.MenuActivity;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q test -Dtest=Start): the launcher activity on the stand-in device; once the
 * splash hands over to the menu, prints what the first tab lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Device.setUp();
		MenuActivity menu = DeviceTest.start();
		ListView list = menu.getCurrentActivity().findViewById(R.id.lv_ring);
		System.out.println("=== " + menu.getString(R.string.local) + " ===");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(text(row, R.id.tv_ring_title) + " | " + text(row, R.id.tv_ring_length) + " | " + text(row, R.id.tv_ring_size));
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
