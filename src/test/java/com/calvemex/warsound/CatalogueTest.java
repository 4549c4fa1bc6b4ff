/*
 * Robolectric tests of MenuActivity's More tab: the category grid, subfolders, search, playing and
 * downloading a result, and setting it as alarm or notification. Others cover behaviour without a
 * server or network, plus ranged and multi-part downloads and the Wi-Fi check. Most tests begin
 * with moreTab, which waits until the catalogue has filled the grid. Downloaded files are compared
 * byte for byte with the files under SERVER. Set-as choices are checked both by the copy in a
 * subfolder and by the Settings.System value.
 */
package com.calvemex.warsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvemex.warsound.menu.MenuActivity;
import com.ralvilin.util.Download;
import com.ralvilin.util.MultiDownloadNew;
import com.ralvilin.util.WifiUtil;

import device.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class CatalogueTest extends DeviceTest {

	/**
	 * The local folder whose files downloads must equal byte for byte; Guns/gunshot.mp3 and
	 * Guns/machine_gun.mp3 are read from it.
	 */
	static final String SERVER = "stubs/www/ringbase/ringtonenew/";

	/** The More tab, once its grid shows. */
	static CategoryActivity moreTab(MenuActivity menu) {
		// Index 1 is the More tab, and its activity is read from the menu after switching.
		menu.getTabHost().setCurrentTab(1);
		CategoryActivity more = (CategoryActivity) menu.getCurrentActivity();
		// The grid fills only after the catalogue is fetched, so callers can rely on it having
		// items.
		waitFor(() -> ((GridView) more.findViewById(R.id.gridview)).getAdapter().getCount() > 0);
		return more;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Downloads the row's ringtone and waits for the set-as dialog. */
	static AlertDialog download(Activity activity, int position) {
		LocalTest.row(activity, R.id.lv_search, position).findViewById(R.id.btn_download).performClick();
		// ProgressDialog is itself an AlertDialog, so a progress dialog is skipped and only the
		// next dialog counts as the set-as choice.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void gridShowsTheCategoriesOfTheFetchedCatalogue() {
		CategoryActivity more = moreTab(start());
		assertTrue(new File("/sdcard/ThirdRing/tmp/ringtonenew_xml.zip").exists());
		assertTrue("the search index is on the card", new File("/sdcard/ThirdRing/tmp/search.xml").exists());
		GridView grid = more.findViewById(R.id.gridview);
		// Three top-level categories. Guns shows its ring count, two, matching the two rows
		// aFolderListsItsRingsToDownloadAndSet finds.
		assertEquals(3, grid.getAdapter().getCount());
		View guns = grid.getAdapter().getView(0, null, grid);
		assertEquals("Guns", text(guns, R.id.tv_tile));
		assertEquals("(2)", text(guns, R.id.tv_num));
		// The category icon arrives after the grid shows, so the test waits for a non-empty file
		// instead of checking at once.
		waitFor(() -> new File("/sdcard/ThirdRing/ico_img/Guns.png").length() > 0);
	}

	@Test
	public void aCategoryOpensItsRingsOrItsSubfolders() {
		CategoryActivity more = moreTab(start());
		GridView grid = more.findViewById(R.id.gridview);
		grid.performItemClick(null, 0, 0);
		Intent guns = nextStarted(more);
		assertEquals(RingLibraryActivity.class.getName(), guns.getComponent().getClassName());
		// The double slash is part of the expected "currentdir" value and must be kept if the URL
		// building changes.
		assertEquals("http://www.ringhost.example/ringbase/ringtonenew//Guns", guns.getStringExtra("currentdir"));

		// Position 2 holds subfolders rather than rings, so it opens another CategoryActivity,
		// whose grid here lists only Tanks.
		grid.performItemClick(null, 2, 2);
		Intent vehicles = nextStarted(more);
		assertEquals(CategoryActivity.class.getName(), vehicles.getComponent().getClassName());
		// Robolectric records started intents without launching them, so the deeper activity is
		// built from the intent by hand.
		CategoryActivity deeper = Robolectric.buildActivity(CategoryActivity.class, vehicles).setup().get();
		GridView tanks = deeper.findViewById(R.id.gridview);
		waitFor(() -> tanks.getAdapter().getCount() == 1);
		assertEquals("Tanks", text(tanks.getAdapter().getView(0, null, tanks), R.id.tv_tile));
	}

	@Test
	public void searchByTypingAndByTheIcon() {
		MenuActivity menu = start();
		CategoryActivity more = moreTab(menu);
		// Leaving tab 1 and returning resumes it again. Typing starts only after the main looper
		// is idle and the progress bar is hidden.
		menu.getTabHost().setCurrentTab(0);
		menu.getTabHost().setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> more.findViewById(R.id.img_progressbar).getVisibility() == View.GONE);
		ListView results = more.findViewById(R.id.lv_search);
		EditText search = more.findViewById(R.id.search_txt);
		// Typing alone filters the list; "gun" matches two rings without pressing the search
		// button.
		search.setText("gun");
		waitFor(() -> results.getAdapter().getCount() == 2);
		View row = results.getAdapter().getView(0, null, results);
		assertEquals("gunshot.mp3", text(row, R.id.tv_ring_title));
		assertEquals("Duration : 2s", text(row, R.id.tv_ring_length));
		assertEquals("Size : 6kb", text(row, R.id.tv_ring_size));

		search.setText("air_raid");
		// This time the search button is pressed as well, and "air_raid" matches one ring.
		more.findViewById(R.id.forsearch).performClick();
		waitFor(() -> results.getAdapter().getCount() == 1);
		row = results.getAdapter().getView(0, null, results);
		assertEquals("air_raid_siren.mp3", text(row, R.id.tv_ring_title));
		assertEquals("Duration : 12s", text(row, R.id.tv_ring_length));

		// An empty query gives a toast and leaves the category grid shown instead of the result
		// list.
		search.setText("");
		more.findViewById(R.id.forsearch).performClick();
		assertEquals("Type a name to search for.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, more.findViewById(R.id.gridview).getVisibility());
	}

	@Test
	public void aResultPlaysPausesAndDownloads() throws Exception {
		CategoryActivity more = moreTab(start());
		((EditText) more.findViewById(R.id.search_txt)).setText("machine");
		ListView results = more.findViewById(R.id.lv_search);
		waitFor(() -> results.getAdapter().getCount() == 1);
		// mMediaPlayer is a private field of the activity, read by reflection so the shadow can
		// report its state.
		MediaPlayer player = ReflectionHelpers.getField(more, "mMediaPlayer");
		LocalTest.row(more, R.id.lv_search, 0).findViewById(R.id.btn_play).performClick();
		waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(3096, player.getDuration());
		LocalTest.row(more, R.id.lv_search, 0).findViewById(R.id.btn_pause).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());

		AlertDialog setAs = download(more, 0);
		assertEquals("Download finished", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(new File(SERVER + "Guns/machine_gun.mp3").toPath()),
				Files.readAllBytes(new File(LocalTest.AUDIO + "machine_gun.mp3").toPath()));
		// Item 1 of the set-as list is alarm: the file is copied into Alarm/, and ALARM_ALERT
		// points at a media store audio URI.
		shadowOf(setAs).clickOnItem(1);
		assertTrue(new File(LocalTest.AUDIO + "Alarm/machine_gun.mp3").exists());
		assertTrue(Settings.System.getString(more.getContentResolver(), Settings.System.ALARM_ALERT).contains("/audio/media/"));
	}

	@Test
	public void withTheServerGoneAResultNeitherPlaysNorDownloads() {
		CategoryActivity more = moreTab(start());
		((EditText) more.findViewById(R.id.search_txt)).setText("machine");
		ListView results = more.findViewById(R.id.lv_search);
		waitFor(() -> results.getAdapter().getCount() == 1);
		// The server is stopped after the results are listed. Play must then dismiss the streaming
		// dialog and show the play button again.
		StubServer.stop();
		LocalTest.row(more, R.id.lv_search, 0).findViewById(R.id.btn_play).performClick();
		ProgressDialog streaming = ReflectionHelpers.getField(more, "mStreamingProgressDlg");
		waitFor(() -> shadowOf(streaming).hasBeenDismissed()
				&& LocalTest.row(more, R.id.lv_search, 0).findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);

		LocalTest.row(more, R.id.lv_search, 0).findViewById(R.id.btn_download).performClick();
		// dialogs is the download's progress dialog; once it is dismissed, no file may have been
		// saved.
		ProgressDialog progress = ReflectionHelpers.getField(more, "dialogs");
		waitFor(() -> shadowOf(progress).hasBeenDismissed());
		assertFalse(new File(LocalTest.AUDIO + "machine_gun.mp3").exists());
	}

	@Test
	public void aRangeGoesIntoANewFolderAndPartsThatGiveUpEndTheDownload() throws Exception {
		String url = "http://www.ringhost.example/ringbase/ringtonenew/Guns/gunshot.mp3";
		// Bytes 0 to 9 of the served file are fetched into a folder that does not exist yet, and
		// must equal exactly its first 10 bytes.
		Download range = new Download(1, 0, 9, url, "/sdcard/ThirdRing/range/1.x");
		range.run();
		assertArrayEquals(Arrays.copyOf(Files.readAllBytes(new File(SERVER + "Guns/gunshot.mp3").toPath()), 10),
				Files.readAllBytes(new File("/sdcard/ThirdRing/range/1.x").toPath()));

		MultiDownloadNew download = new MultiDownloadNew(3, url, "/sdcard/ThirdRing/parts/gunshot.mp3", "/sdcard/ThirdRing/parts/tmp/");
		// With the server stopped before start, no part can fetch anything. Within the 10 s join
		// the thread must have ended, and no target file may exist.
		StubServer.stop();
		download.start();
		download.join(10000);
		assertFalse("the download ends", download.isAlive());
		assertFalse(new File("/sdcard/ThirdRing/parts/gunshot.mp3").exists());
	}

	@Test
	public void wifiWithAnAddressEndingAbove127IsConnected() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Wi-Fi is enabled with an address ending in 200, and WifiUtil must report a connection.
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.200"));
		shadowOf(wifi).setConnectionInfo(info);
		assertTrue(new WifiUtil(activity).wifiConnect());
	}

	@Test
	public void withoutNetworkTheTabSaysSoAndGoesBack() {
		MenuActivity menu = start();
		// The network is turned off after the menu has started, so only opening tab 1 meets it.
		// That tab then shows the toast and returns to MainActivity.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		menu.getTabHost().setCurrentTab(1);
		waitFor(() -> menu.getCurrentActivity() instanceof MainActivity);
		assertEquals("No network connection. Please connect and try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFolderListsItsRingsToDownloadAndSet() throws Exception {
		moreTab(start());
		// Builds the intent a tap on Guns would give. moreTab runs first so the catalogue is
		// already fetched.
		Intent guns = new Intent(RuntimeEnvironment.getApplication(), RingLibraryActivity.class)
				.putExtra("currentdir", "http://www.ringhost.example/ringbase/ringtonenew//Guns");
		RingLibraryActivity library = Robolectric.buildActivity(RingLibraryActivity.class, guns).setup().get();
		ListView rings = library.findViewById(R.id.lv_search);
		waitFor(() -> rings.getAdapter().getCount() == 2);
		// Row 1 is machine_gun.mp3; the test relies on the folder's listing order.
		assertEquals("machine_gun.mp3", text(LocalTest.row(library, R.id.lv_search, 1), R.id.tv_ring_title));
		AlertDialog setAs = download(library, 1);
		assertArrayEquals(Files.readAllBytes(new File(SERVER + "Guns/machine_gun.mp3").toPath()),
				Files.readAllBytes(new File(LocalTest.AUDIO + "machine_gun.mp3").toPath()));
		// Item 2 of the set-as list is notification: the copy lands in Notification/, and
		// NOTIFICATION_SOUND is set.
		shadowOf(setAs).clickOnItem(2);
		assertTrue(new File(LocalTest.AUDIO + "Notification/machine_gun.mp3").exists());
		assertTrue(Settings.System.getString(library.getContentResolver(), Settings.System.NOTIFICATION_SOUND).contains("/audio/media/"));
	}
}
