/*
 * Shows the audio files of a ThirdRing/Audio folder as a paged list of seven rows, plays them, and
 * lets each one be set as ringtone, alarm, notification or contact ringtone, cut, or deleted. On
 * first start InitPackage copies the bundled assets onto storage and writes a mark file; onCreate
 * then reads the folder, newest first, into mList, and the adapter shows the slice selected by
 * miPageIndex. Playback goes through playAudioTask, which prepares a fresh MediaPlayer off the UI
 * thread, while the bPlayOn flags in mList decide which row shows Pause instead of Play. Most
 * changes re-read the folder through refreshListView, which LocalRunnable wraps. Contact
 * assignment stores the file path and messages, opens a contact picker with request code 1, and
 * finishes in onActivityResult.
 */
package com.calvemex.warsound;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.calvemex.warsound.cut.RingdroidEditActivity;
import com.calvemex.warsound.menu.ExitService;
import com.calvemex.warsound.recommended.SingleAdActivity;
import com.ralvilin.util.Download;
import com.ralvilin.util.FileUtil;
import com.ralvilin.util.OtherUtil;
import com.ralvilin.util.RingInfo;
import com.ralvilin.util.RingUtil;
import com.ralvilin.util.WifiUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class MainActivity extends Activity{

	
	private static final String TAG = "Ming";
	/**
	 * Stays false until the first onResume, so that resume skips a reload that onCreate has just
	 * done.
	 */
	private boolean mbResume = false;
	private AdView adView;
	private ProgressDialog dialog;
	
	/**
	 * Most recent playback task; it is null until the first Play, and stopRingPlay does nothing
	 * while it is null.
	 */
	private playAudioTask pAudio;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ListView mLvRing;
	/**
	 * Absolute path of the row whose Play button was pressed last; playAudioTask reads this field
	 * rather than its execute argument.
	 */
	private String mStrCurFile;
	/**
	 * Player owned by the current playAudioTask; the next task's onPreExecute releases it, and so
	 * does onDestroy.
	 */
	private MediaPlayer mPlayer;

	/**
	 * These three are filled by assignToContactInit and read back in onActivityResult once the
	 * contact picker returns.
	 */
	private String strFileLocation="";
	private String strSuccMessage = "";
	private String strErrMessage = "";
	/**
	 * Zero-based page; updateView clamps it into 0 .. miPageTotal - 1, or to 0 when there are no
	 * pages.
	 */
	private int miPageIndex = 0;	//page index
	private int miPageTotal = 0;	//page total
	/**
	 * Set by stopRingPlay; MyPlayerRunnable reads it to resume mMediaPlayer instead of loading a
	 * new file.
	 */
	private boolean mbPause = false;
	/**
	 * Holds every file of the folder, not just one page; getElement and setElement map page rows
	 * onto it.
	 */
	private final ArrayList<RingInfo> mList =  new ArrayList<RingInfo>();
	private final MyAdapter mAdapter = new MyAdapter();
	/**
	 * Used to probe durations in getCurPlayerDuration and by MyPlayerRunnable; its completion
	 * listener resets it to idle.
	 */
	private final MediaPlayer mMediaPlayer = new MediaPlayer();
	private final MyHandler mHandler = new MyHandler();
	/**
	 * Popup for a row's set button; each press dismisses the old one and builds a new one.
	 */
	private QuickActionActivity mQuickAction = null;
	private final LocalRunnable runnable = new LocalRunnable();
	/**
	 * Rows per page, used by the page count, the row count and the row-to-list index mapping.
	 */
	private static final int NUMPERPAGE = 7;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){	
		ExitService.addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_rings);

		// Created here but shown only by ins; onResume dismisses it.
		dialog = new ProgressDialog(MainActivity.this);
		String strText = getResources().getString(R.string.txt_loading);
		dialog.setMessage(strText);
	
		// Runs before the folder is listed, so assets copied on first start already appear in the
		// list.
		InitPackage();

		adView =new AdView(MainActivity.this,AdSize.BANNER,"YOUR_ADMOB_PUBLISHER_ID");
		
		RelativeLayout layout =(RelativeLayout)findViewById(R.id.gridview_layout_top);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		

		initView();

		mLvRing.setAdapter(mAdapter);
	
		// Read-only or shared storage opens a blocking alert that finishes the activity. Storage
		// that is not mounted also opens that alert, but the list is still read.
		String strStatus = Environment.getExternalStorageState();
		if(strStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			CharSequence strTitle = this.getResources().getText(R.string.sdcard_readonly);
			showFinalAlert(strTitle);
		}else if(strStatus.equals(Environment.MEDIA_SHARED))
		{
			CharSequence strTitle = this.getResources().getText(R.string.sdcard_shared);
			showFinalAlert(strTitle);
		}
		else{
			if(!strStatus.equals(Environment.MEDIA_MOUNTED))
			{
				CharSequence strTitle = this.getResources().getText(R.string.no_sdcard);
				showFinalAlert(strTitle);
			}

			// Any failure while listing, such as listFiles returning null for a missing directory,
			// is swallowed and leaves the list as it is.
			try{
				getLocalRings();
				updateView();

			}catch(Exception e){

			}

		}
		
	}

	/**
	 * The dialog cannot be cancelled, and its OK button finishes the activity, so the list cannot
	 * be used until storage is usable.
	 */
	private void showFinalAlert(CharSequence strMessage)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(this.getResources().getText(R.string.alert_title_failure)).setMessage(strMessage);
		
		builder.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int whichButton)
		{
			finish();
		}}).setCancelable(false).show();

	}
	

	
	@Override
	protected void onDestroy(){
		// The probe player is stopped only while playing and then released; mPlayer exists only
		// after a first Play.
		if(mMediaPlayer.isPlaying()){
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		if (mPlayer != null) {
			mPlayer.release();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		if(mMediaPlayer != null)
		{
		mMediaPlayer.stop();
		}
		
	}
	
	@Override
	protected void onPause(){
		// Stops task playback so that sound does not go on once the activity leaves the screen.
		super.onPause();
		stopRingPlay();
	}
	
	@Override
	protected void onResume() {
		// the first resume follows onCreate, later ones reload the list
		if (mbResume) {
			runnable.run();
		}else{
			mbResume = true;
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		
		super.onResume();
		
	}
	
	
	/**
	 * Re-reads the folder, clamps the page and redraws. Because getLocalRings marks every row
	 * bPlayOn again, all rows show Play afterwards.
	 */
	protected void refreshListView() {
		getLocalRings();
		updateView();

		mAdapter.notifyDataSetChanged();
	}
	
	
	
	/**
	 * When a network is available it shows the progress dialog and fetches a zip on a worker
	 * thread. The URL comes from url_root: a trailing slash is dropped, the text is cut after its
	 * last slash and a fixed name is appended. For example "x/y/z/" becomes "x/y/z", then "x/y/",
	 * then "x/y/ringtonenew_xml.zip". The download is skipped when the zip already exists.
	 */
	private void ins()
	{
		Boolean bConn = WifiUtil.isNetworkAvailable(MainActivity.this);

		if(bConn)//current network work fine
		{
			dialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					

					String strZipFile = MainActivity.this.getString(R.string.url_root);

					Log.v("zxl", "strZipFile input" + strZipFile);
					if (strZipFile.endsWith("/")) {
						strZipFile = strZipFile.substring(0, strZipFile.length() - 1);
					}
					
					strZipFile = strZipFile.substring(0, strZipFile.lastIndexOf("/") + 1);

					Log.v("zxl", "strZipFile output" + strZipFile);
					
					strZipFile += "ringtonenew_xml.zip";
					
					String strZipDest = RingUtil.getZipFilePath();
					Log.v("zxl", "strZipDest output = " + strZipDest);
				if(!FileUtil.fileExist(strZipDest))
				{
					Log.v("zxl",new Date().getTime() +  " getWebFile started = " + strZipDest);
					getWebFile(strZipFile, strZipDest);
					Log.v("zxl",new Date().getTime() +  " getWebFile ended = " + strZipDest);
				}
				}
			}).start();
		}
		else{
			showInfoNoWifi(getString(R.string.txt_wifi_none_title), getString(R.string.txt_no_wifi_connection));
		}
	}

	private void initView() {
	
		mBtnPrev = (ImageButton) findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_next);
		mLvRing = (ListView) findViewById(R.id.lv_ring);
	

		// Both page buttons stop playback first, then move the page and reload; updateView clamps
		// an index pushed past either end.
		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRingPlay();
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRingPlay();
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		mLvRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {

				Log.v("zxl",position + "clicked!");
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try{
					// Returning the probe player to idle after playback lets the next
					// setDataSource call succeed.
					mMediaPlayer.reset();
				}catch(Exception e){
					
				}
			}
		});

		
		
	}
	
	
	/**
	 * Deletes the destination first, so its existence afterwards shows whether this download wrote
	 * it. Download.run is called directly, so the call returns only when run returns.
	 */
	public static boolean getWebFile(String strURL, String strDestFile) {
		
		FileUtil.delFile(strDestFile);
		Log.v("zxl", "getWebContent: strURL=" + strURL);
		Log.v("zxl", "getWebContent: strDestFile=" + strDestFile);
		Download dload = new Download(0, strURL, strDestFile);
		dload.run();
		
		return FileUtil.fileExist(strDestFile);
	}

		/**
		 * The OK button only closes the dialog.
		 */
		public void showInfoNoWifi(String msgTitle, String msgString){

			new AlertDialog.Builder(MainActivity.this).setTitle(msgTitle).setMessage(msgString).setPositiveButton((getResources().getString(R.string.alert_ok_button)), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {}}).show();
		}
	
	private void updateView() {
		// Clamps the page, then shows Prev only after page 0 and Next only before the last page.
		// With 3 pages and an index of 5, the index becomes 2 and Next is hidden. With 0 pages it
		// becomes -1 and then 0, and both buttons are hidden.
		if (miPageIndex >= miPageTotal) {
			miPageIndex = miPageTotal - 1;

		}
		if (miPageIndex < 0) {
			miPageIndex = 0;
		}
		
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);


		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Ceiling division by NUMPERPAGE: 15 items give 2 pages plus 1 for the remainder, so 3; 14
	 * give exactly 2; 0 give 0.
	 */
	private int calcTotalPages(int itemCount) {
		int iPages = itemCount / NUMPERPAGE;
		if (itemCount % NUMPERPAGE != 0) {
			iPages++;
		}

		return iPages;
	}
	
	
	/**
	 * Rebuilds mList from the plain files of ThirdRing/Audio under RingUtil's root, newest first,
	 * and skips subfolders. Each entry starts with bPlayOn true. When the folder is missing the
	 * list ends up empty and miPageTotal keeps its previous value.
	 */
	protected void getLocalRings(){
		
		if(mList.size() > 0){
			mList.clear();
		}
		
		String strDir = RingUtil.getRootPath();
		strDir = strDir + "/ThirdRing/Audio/";
		File file = new File(strDir);
		if(file.exists()){
			File[] subFiles = file.listFiles();
			Arrays.sort(subFiles, new sortByTime());
			for(int iIndex = 0; iIndex < subFiles.length; iIndex++){
				File curFile = subFiles[iIndex];
				if(curFile.isFile()){
					try{
						RingInfo ringInfo = new RingInfo();
						ringInfo.strTitle = curFile.getName();
						
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize = curFile.length();
						ringInfo.bPlayOn = true;
						mList.add(ringInfo);
					}catch(Exception e){
						
					}
				}
			}
			miPageTotal = calcTotalPages(mList.size());
			Log.v("zxl", "mList.size() = " + mList.size());
			for(int i=0;i< mList.size() ; i++){
				System.out.println("Test===:" +RingInfo.getCurrentdir());
				
			}
		}
		
	}
	/**
	 * Row count of the current page: NUMPERPAGE, except on the last page, which holds the
	 * remainder. For 15 items the last page has 15 % 7 = 1 row, and for 14 items it has 7. An
	 * empty list gives 0.
	 */
	private int getSize() {
		int iCount = NUMPERPAGE;
		if (mList != null) {
			if (mList.size() == 0) {
				iCount = 0;
			} else {
				if (miPageIndex >= miPageTotal - 1) {

					if (((mList.size()) % NUMPERPAGE) != 0) {
						iCount = mList.size() % NUMPERPAGE;

					}
				}
			}
		} else {
			iCount = 0;
		}

		return iCount;
	}
	
	/**
	 * Maps a page row to the list index miPageIndex * NUMPERPAGE + row, so row 0 of page 2 is item
	 * 14. It returns null for a row outside the page or past the end of the list.
	 */
	private Object getElement(int iIndex) {
		Object infoObj = null;
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE && miPageIndex * NUMPERPAGE + iIndex < mList.size()) {
			infoObj = mList.get(miPageIndex * NUMPERPAGE + iIndex);
		}
		return infoObj;
	}
	
	/**
	 * All flags are reset to true before the one row is set, so at most one row shows Pause. The
	 * return value is true whatever the input.
	 */
	private boolean setElement(int iIndex, boolean bSet) {
		for(int i =0;i<mList.size(); i++){
			mList.get(i).bPlayOn = true;
		}
		if (mList != null && iIndex >= 0 && iIndex < NUMPERPAGE && miPageIndex * NUMPERPAGE + iIndex < mList.size()) {
			
			mList.get(miPageIndex * NUMPERPAGE + iIndex).bPlayOn = bSet;
		}

		return true;
	}
	
	/**
	 * Looks for a MediaStore audio row whose DATA equals "/mnt" plus the path, then the path as
	 * given, and reads column 0 as its id. On a match it opens ChooseContactActivity with that
	 * audio URI. With no match it shows a toast, since the media scanner may not have indexed the
	 * file yet.
	 */
	private void setContactRingtone(String strFile)
	{
		Intent intent = new Intent();
		
		
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", new String[] { "/mnt"+strFile }, null);		
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			int ringtoneID = cursor.getInt(0);
			cursor.close();
			Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + ringtoneID);
			intent.setData(uri);
			intent.setClass(this,ChooseContactActivity.class);
			startActivity(intent);
		}
		else
		{
			cursor.close();
			cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA+"=?",new String[]{strFile}, null);
			
			if(cursor.getCount()>0)
			{
				 cursor.moveToFirst();
				 int ringtoneID = cursor.getInt(0);
				 cursor.close();
				 Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtoneID + "");
				 intent.setData(uri);
				 intent.setClass(this,ChooseContactActivity.class);
				 startActivity(intent);
			}
			else
			{
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this,strMsg, 5000).show();	
			}
		}
	}
	
	/**
	 * The position is a row on the current page, not a list index; a failed addRingtone shows a
	 * failure toast.
	 */
	private boolean addAndSetRingtone(int iPos, int iType) {
		RingInfo localRing = (RingInfo)getElement(iPos);
		String strFilePath = localRing.strDir;
		
		File file = new File(strFilePath);
		
		boolean bRes = addRingtone(file,iType);
		if (!bRes) {
			Toast.makeText(this, R.string.alert_title_failure, Toast.LENGTH_SHORT).show();
		}
		return bRes;
	}
	
	/**
	 * Prepares the probe player synchronously on the calling thread, which is the UI thread during
	 * getView, and reads the length in milliseconds. It then resets the player so the next row can
	 * use it. 95000 ms becomes 95 seconds for FormatDuration. On a caught error it resets and
	 * returns an empty string.
	 */
	private String getCurPlayerDuration(String strMP3File){
		
		try{	
			mMediaPlayer.setDataSource(strMP3File);	
			mMediaPlayer.prepare();				
			int iDuration  = mMediaPlayer.getDuration();
			mMediaPlayer.reset();
			
			return  OtherUtil.FormatDuration(iDuration/1000);

		}catch(IllegalStateException e){	
			mMediaPlayer.reset();
		}catch (IOException e) {
			e.printStackTrace();
			mMediaPlayer.reset();
		}

		
		return "";
	}
	
	private void onPlay(ViewHolder vh,int pos) {
		Log.v("zxl", "____________onplay start.......pos = " + pos);
		// Any earlier task is stopped first; the new task plays the file in mStrCurFile, which the
		// click listener sets before calling here.
		stopRingPlay();
		pAudio = new playAudioTask();
		pAudio.execute(mStrCurFile);
	}
	
	/**
	 * An overload taking a row, separate from the lifecycle onPause; it only stops playback.
	 */
	private void onPause(ViewHolder vh, int pos) {
		
		stopRingPlay();
		
	}
	
	private void onSet(ViewHolder vh, int pos) {
		
	}
	
	public void quitSystem()
	{			
		Intent intent = new Intent();	
		intent.setClass(MainActivity.this, SingleAdActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();	
		intent.setClass(MainActivity.this, SingleAdActivity.class);
		startActivity(intent);
		finish();
	}
	public void quitSystemNoRate()
	{		
		Intent intent = new Intent();	
		intent.setClass(MainActivity.this, SingleAdActivity.class);
		startActivity(intent);
		finish();
	}
	
	
	/**
	 * Copies an asset to a file in 1 KB chunks. An existing destination is left untouched; a
	 * copy that fails once the file is opened is deleted and its error thrown.
	 */
	private void releaseAssetRes(String strSrcFile, String strDestFile) throws IOException {

		File file = new File(strDestFile);
		if (!file.exists()) {
			InputStream inputStream = null;
			OutputStream outputStream = null;
			BufferedInputStream bInputStream = null;
			BufferedOutputStream bOutputStream = null;

			try {
				inputStream = getAssets().open(strSrcFile);
				bInputStream = new BufferedInputStream(inputStream);
				outputStream = new FileOutputStream(strDestFile);
				bOutputStream = new BufferedOutputStream(outputStream);

				byte[] btBuffer = new byte[1024];

				while (true) {
					int iLen = bInputStream.read(btBuffer);

					if (iLen == -1) {
						break;
					}
					bOutputStream.write(btBuffer, 0, iLen);
					bOutputStream.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A non-null outputStream means the destination file was created, so only then is
				// the partial file removed and the error rethrown; a failure opening the asset is
				// only logged, and the method returns normally.
				if (outputStream != null) {
					file.delete();
					throw e;
				}
			} finally {
				// Each stream is closed in its own try, so a failing close does not stop the
				// others from being closed.
				if (bInputStream != null) {
					try {
						bInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (bOutputStream != null) {
					try {
						bOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void InitPackage() {
		String strDir = "";
		String strSoftFolderDir = "";
		
		
		// Paths are fixed strings: under /sdcard when storage is mounted, otherwise under /data.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			strDir = "/sdcard/ThirdRing/Audio/";

			strSoftFolderDir = "/sdcard/ThirdRing/BookMark/";
		} else {
			strSoftFolderDir = "/data/ThirdRing/BookMark/";

			strDir = "/data/ThirdRing/Audio/";

		}

		FileUtil.folderExistOrCreate(strSoftFolderDir);

		String strSoftMark = strSoftFolderDir + getResources().getString(R.string.app_name);

		// assets are copied out only once, the mark file records that it was done
		if (!FileUtil.fileExist(strSoftMark)) {
			try {
				File file = new File(strDir);

				if (!file.exists()) {
					file.mkdirs();
				}

				// Lists the asset root. PNG files go to ThirdRing/ico_img under RingUtil's root,
				// and every other entry goes to the audio folder.
				String[] fsubFiles = this.getResources().getAssets().list("");

				for (int iIndex = 0; iIndex < fsubFiles.length; iIndex++) {
					if (fsubFiles[iIndex].endsWith(".png")) {
						String strico = RingUtil.getRootPath()
								+ "/ThirdRing/ico_img/";

						File icoFile = new File(strico);

						if (!icoFile.exists()) {
							icoFile.mkdirs();
						}

						releaseAssetRes(fsubFiles[iIndex], strico
								+ fsubFiles[iIndex]);
					} else {
						
						releaseAssetRes(fsubFiles[iIndex], strDir
								+ fsubFiles[iIndex]);
						
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// No mark file: the next start copies what is missing.
				return;
			}

			// Asks the media scanner to index the copied files, so that the MediaStore lookups for
			// ringtones and contacts can find them. An app may not send the system's media-mounted
			// broadcast, so it asks for a scan of the card.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			try {
				// If writing the mark fails, the next start copies again; releaseAssetRes skips
				// files that already exist.
				FileUtil.createFile(strSoftMark, strSoftMark);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	
	/**
	 * Does nothing before the first Play. Otherwise it sets mbPause and has the task cancel itself
	 * and stop its player.
	 */
	private void stopRingPlay(){
		if (pAudio != null) {
			mbPause = true;
			pAudio.StopPlay();
			Log.v("zxl",  "stopRingPlay called");
		}
	}
	/**
	 * Runs from mPlayer's completion listener. It pauses if the player still reports playing, then
	 * reloads the list so the finished row shows Play again.
	 */
	private synchronized void handlePause() {
		if (mPlayer != null ) {
			if (mPlayer.isPlaying())
				mPlayer.pause();
		}

		enableDisableButtons();
	}
	
	private void enableDisableButtons() {
		refreshListView();
	}
	
	/**
	 * The picker's result comes back to onActivityResult under request code 1, where the stored
	 * path and messages are used.
	 */
	public void assignToContactInit(String strFile,String strSucc,String strErr)
	{		
		strFileLocation = strFile;
		strSuccMessage = strSucc;
    	strErrMessage = strErr;
		doPickRingtone(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with returned data is handled; resultCode is not checked.
		if (requestCode == 1) {
			if (data != null) {
				Uri uri = data.getData();

				// Drops the first character and the first path segment, so the match ignores the
				// mount prefix. "/sdcard/ThirdRing/Audio/a.mp3" becomes
				// "sdcard/ThirdRing/Audio/a.mp3" and then "/ThirdRing/Audio/a.mp3", which is
				// matched as LIKE "%/ThirdRing/Audio/a.mp3".
				strFileLocation = strFileLocation.substring(1);
				int iIndex = strFileLocation.indexOf("/");

				strFileLocation = strFileLocation.substring(iIndex);

				Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " like ?", new String[] {"%" + strFileLocation }, null);
				
				Log.v(TAG, "strFile = " + strFileLocation);
				Log.v(TAG, "cursor.getCount() = " + cursor.getCount());
				
				if (cursor.getCount() > 0) {
					
					cursor.moveToFirst();
					
					int ringtoneID = cursor.getInt(0);
					
					cursor.close();
					Uri ringtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + ringtoneID);
					// The contact id is the last segment of the picked URI; a URI ending in "/42"
					// gives 42.
					assignRingtone2Contact(this, ringtoneUri, Long.parseLong(uri.toString().substring(uri.toString().lastIndexOf("/") + 1, uri.toString().length())));
					Toast.makeText(this, strSuccMessage, Toast.LENGTH_LONG).show();
				} else {
					cursor.close();
					Log.v(TAG, strErrMessage);
					Toast.makeText(this, strErrMessage, 1000).show();
				}
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	
	/**
	 * Plays mStrCurFile through mMediaPlayer. If mbPause is set it resumes the player instead;
	 * otherwise it stops and resets a playing player, then loads and starts the file.
	 */
	class MyPlayerRunnable implements Runnable {
		
		@Override
		public void run() {
			
			try {
				Log.v("zxl",  "play run start.......");
				if (mbPause) {
					Log.v("zxl",  "play pause run start.......");
					mMediaPlayer.start();
					mbPause = false;
				} else {
					Log.v("zxl",  "play run.......");
					if (mMediaPlayer.isPlaying()){
						Log.v("zxl",  "playing run.......");
						mMediaPlayer.stop();
						mMediaPlayer.reset();
					}
					Log.v("zxl",  "src=" + mStrCurFile);
					
					mMediaPlayer.setDataSource(mStrCurFile);
					
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}
				
			} catch (IllegalStateException e) {
				Log.v("zxl",  "play IllegalStateException.......");
				mMediaPlayer.reset();
				
			} catch (Exception e) {
				
			}
		}
	}
	
	
	/**
	 * Each Play creates a new task. onPreExecute swaps in a fresh player on the UI thread, and
	 * doInBackground prepares and starts it on a worker thread.
	 */
	class playAudioTask extends AsyncTask<Object, Integer, Object>{

		@Override
		protected void onCancelled(){
			super.onCancelled();
			
		}
		/**
		 * A task still preparing its file is cancelled, so it does not start playing afterwards.
		 */
		public void StopPlay(){
			cancel(false);
			mPlayer.stop();
		} 
		protected void onPostExecute(String strtxt)
        {
        }

	    protected void onProgressUpdate(int progress) {
	    	
	    }
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// The previous task's player has been stopped and is let go here.
			if (mPlayer != null) {
				// Runs on the UI thread before doInBackground, so the worker always uses the
				// player created here.
				mPlayer.release();
			}
			mPlayer = new MediaPlayer();
			Log.v("zxl", "onPreExecute ");
		}
		@Override
		protected Object doInBackground(Object[] arrParams)
		{
			Log.v("zxl", "doInBackground called and input 0 = " + arrParams[0]);
			try {
				// Synchronous prepare, which is why it runs off the UI thread.
				mPlayer.setDataSource(mStrCurFile);
				mPlayer.prepare();
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public synchronized void onCompletion(MediaPlayer mp) {
						handlePause();
					
					}
				});

				// A stop that arrives while the file is still preparing cancels the task, and this
				// check keeps the player from starting afterwards.
				if (isCancelled()) {
					return true;
				}
				mPlayer.start(); 	

				} catch (IllegalStateException e) {
					Log.v("zxl", "async play IllegalStateException.......");
                                 
			} catch (Exception e) {
				// The file cannot be played: the rows show Play again.
				if (!isCancelled()) {
					runOnUiThread(runnable);
				}
			}

			
			// The result is ignored; the task only plays.
			return true;
		}
	}
	
	
	
	/**
	 * Serves only the current page: the count comes from getSize and items from getElement by row.
	 */
	class MyAdapter extends BaseAdapter {
		
		/**
		 * Shared by every getView call and reassigned on each one, so it holds whichever row was
		 * bound last.
		 */
		private ViewHolder holder;
				
		
		public MyAdapter(){
			
		}
		
		@Override
		public int getCount(){
			return getSize();
		}
		@Override
		public Object getItem(int iIndex) {
			
			return MainActivity.this.getElement(iIndex);
		}
		
		@Override
		public long getItemId(int position) {
			
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.my_rings_item, null);
				holder.iv_img = (ImageView)convertView.findViewById(R.id.iv_ico);		
				
				holder.tv_title = (TextView)convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length = (TextView)convertView.findViewById(R.id.tv_ring_length);
				holder.tv_size = (TextView)convertView.findViewById(R.id.tv_ring_size);
			
				holder.btn_play = (ImageButton)convertView.findViewById(R.id.btn_play);
				holder.btn_pause = (ImageButton)convertView.findViewById(R.id.btn_pause);
				holder.btn_set = (ImageButton)convertView.findViewById(R.id.btn_set);

				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			RingInfo ring = (RingInfo)getElement(position);
			if(ring != null){
				holder.tv_title.setText(ring.strTitle);
				// Probes the file's duration each time a row is bound, which prepares the file on
				// the UI thread.
				holder.tv_length.setText(getResources().getString(R.string.txt_fileduration) + MainActivity.this.getCurPlayerDuration(ring.strDir));
				holder.tv_size.setText(getResources().getString(R.string.txt_filesize) +  OtherUtil.FormatFileSize(ring.lFilesize));
				holder.btn_set.setOnClickListener(new buttonListener(holder, position));
				// bPlayOn decides whether Play or Pause is visible, and only the visible button
				// gets a listener for this row.
				if (ring.bPlayOn) {
					holder.btn_play.setVisibility(View.VISIBLE);
					holder.btn_play.setOnClickListener(new buttonListener(holder, position));
					holder.btn_pause.setVisibility(View.GONE);
				} else {
					holder.btn_play.setVisibility(View.GONE);
					holder.btn_pause.setVisibility(View.VISIBLE);
					holder.btn_pause.setOnClickListener(new buttonListener(holder, position));
				}
				
			}
			
			return convertView;
		}
		/**
		 * Captures the row's holder and page position at bind time; the menu items later resolve
		 * the file through getElement(position).
		 */
		class buttonListener implements View.OnClickListener{
			private final ViewHolder viewHolder;
			private final int position;
			
			
			public buttonListener(ViewHolder vh, int pos){
				viewHolder = vh;
				position = pos;
			}
			
			@Override
			public void onClick(View view) {

				int vid = view.getId();
				
				System.out.println("----MainActivity.this.mStrCurFile------"+MainActivity.this.mStrCurFile );
				
				System.out.println("------MainActivity---768-----" + String.valueOf(MainActivity.this.getElement(position)));

				// The buttons are matched by view id against the shared holder. Every row inflates
				// the same layout, so the ids are the same whichever row holder points to.
				if(vid == holder.btn_play.getId()){//play
					
					RingInfo ring = (RingInfo)getElement(position);
					// Set before onPlay because the task reads this field, not an argument.
					mStrCurFile = ring.strDir;
						

					setElement(position,false);
					updateView();
					mAdapter.notifyDataSetChanged();
					
					MainActivity.this.onPlay(viewHolder, position);
				}else if(vid == holder.btn_pause.getId()){//pause
					
					setElement(position, true);
					updateView();
					mAdapter.notifyDataSetChanged();
					MainActivity.this.onPause(viewHolder, position);
					
				}else if(vid == holder.btn_set.getId()){//set

					// Both branches do the same thing: playback stops and the row returns to Play
					// before the popup opens.
					if(mMediaPlayer != null)
					{
						if(mMediaPlayer.isPlaying())
						{
						
							stopRingPlay();
							setElement(position, true);
							updateView();
							mAdapter.notifyDataSetChanged();
						}
						else
						{
							
							stopRingPlay();
							setElement(position, true);
							updateView();
							mAdapter.notifyDataSetChanged();
						}
					}
					
					// An open popup is dismissed before it is replaced, so only one is on screen.
					if (mQuickAction == null) {
						mQuickAction = new QuickActionActivity(view);
					} else {
						mQuickAction.dismiss();
						mQuickAction = new QuickActionActivity(view);
					}

					ActionItem actionItem1 = new ActionItem();
					actionItem1.setTitle(MainActivity.this.getResources().getString(R.string.menu_ringtone));
					actionItem1.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.ringtone));
					actionItem1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v)
						{
							addAndSetRingtone(buttonListener.this.position, RingtoneManager.TYPE_RINGTONE);
							mQuickAction.dismiss();
						}});
					
					ActionItem actionItem2 = new ActionItem();
					actionItem2.setTitle(MainActivity.this.getResources().getString(R.string.menu_alarm));
					actionItem2.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.alarm));
					actionItem2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v)
						{
							addAndSetRingtone(buttonListener.this.position, RingtoneManager.TYPE_ALARM);
							mQuickAction.dismiss();
						}});
					
					ActionItem actionItem3 = new ActionItem();
					actionItem3.setTitle(MainActivity.this.getResources().getString(R.string.menu_notification));
					actionItem3.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.notification));
					actionItem3.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v)
						{
							addAndSetRingtone(buttonListener.this.position, RingtoneManager.TYPE_NOTIFICATION);
							mQuickAction.dismiss();
						 }});
					
					ActionItem actionItem4 = new ActionItem();
					actionItem4.setTitle(MainActivity.this.getResources().getString(R.string.menu_contact_ring));
					actionItem4.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.contact));
					actionItem4.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v)
						{
							// The success and error texts are fixed here and then passed through
							// assignToContactInit into the matching fields.
							RingInfo ring = (RingInfo)getElement(position);
							MainActivity.this.strSuccMessage = "Contact has been setup successfully!";
							MainActivity.this.strErrMessage = "Contact setup failed!";
							
							assignToContactInit(ring.strDir, 
									MainActivity.this.strSuccMessage, MainActivity.this.strErrMessage);
						 }});
					
					ActionItem actionItem5 = new ActionItem();
					actionItem5.setTitle(MainActivity.this.getResources().getString(R.string.menu_contact_cut));
					actionItem5.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.minicut));
					actionItem5.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v)
						{
							
							// The editor receives the file path in the "filename" extra.
							Intent editintent=new Intent().setClass(MainActivity.this, RingdroidEditActivity.class);
							RingInfo localRing = (RingInfo)getElement(position);
							String strFilePath = localRing.strDir;
							editintent.putExtra("filename",strFilePath);
							MainActivity.this.startActivity(editintent);
							
						
						 }});
					
					ActionItem actionItem6 = new ActionItem();
					actionItem6.setTitle(MainActivity.this.getResources().getString(R.string.menu_delete));
					actionItem6.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.delete));
					actionItem6.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v)
						{
							// Playback is stopped before the file is deleted. The list is then
							// reloaded synchronously, and the file's MediaStore row is removed by
							// its path.
							if(pAudio != null)
							{
								mbPause = true;
								pAudio.StopPlay();	
							}
							
							RingInfo ring = (RingInfo)MainActivity.this.getElement(position);
							
							File file = new File(ring.strDir);
							file.delete();
						
							mQuickAction.dismiss();
							
							runnable.run();
							
							Uri uri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);
							String strCondition = "_data=?";
							
							MainActivity.this.getContentResolver().delete(uri, strCondition, new String[]{ring.strDir});
						}
					});
					
					mQuickAction.addActionItem(actionItem1);
					mQuickAction.addActionItem(actionItem2);
					mQuickAction.addActionItem(actionItem3);
					mQuickAction.addActionItem(actionItem4);
					mQuickAction.addActionItem(actionItem5);
					mQuickAction.addActionItem(actionItem6);
					
					
					mQuickAction.show();

					
					
				}
				
				
			}
		}
		
	}
	
	/**
	 * Message 0 stops and resets the probe player; message 1 switches the row in msg.obj to show
	 * Pause.
	 */
	class MyHandler extends Handler{
		public MyHandler(){
			
		}
		
		@Override
		public void handleMessage(Message msg){
			
			switch(msg.what){
			case 0:
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				break;
			case 1:
				ViewHolder vh = (ViewHolder)msg.obj;
				vh.btn_play.setVisibility(View.GONE);
				vh.btn_pause.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Views of one list row, kept as the row view's tag so that recycled rows skip findViewById.
	 */
	public final  class ViewHolder{
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
	
		public ImageButton btn_play;
		public ImageButton btn_pause;
		public ImageButton btn_set;
	}
	
	/**
	 * Writes the custom ringtone URI for one contact. From API 5 on it updates the contacts table
	 * selected by _id; before that it appends the id to the older contacts URI.
	 */
	private void assignRingtone2Contact(Context context,Uri mRingUri, long lContactID)
	{
		ContentValues localContentValues = new ContentValues();
		localContentValues.put(ContactsContract.PhoneLookup.CUSTOM_RINGTONE,mRingUri.toString());
		
		if(isEclairOrLater())
		{
			Uri contactsUri = Uri.parse("content://com.android.contacts/contacts");
					getContentResolver().update(contactsUri, localContentValues,"_id=" + lContactID, null);
		}else
		{
			Uri contactUri = Uri.withAppendedPath(getContactUri(), "" + lContactID);
			getContentResolver().update(contactUri, localContentValues, null,null);
		}
	}
	
	private Uri getContactUri()
	{
		Uri localUri = null;
		
		if(isEclairOrLater()) {
			localUri = Uri.parse("content://com.android.contacts/contacts");
		}
		else {
			localUri = Uri.parse("content://contacts/people");
		}
		return localUri;
	}
	
	private boolean isEclairOrLater()
	{
		// ECLAIR is API level 5, the level from which the ContactsContract contacts URI is used.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}
	
	@SuppressLint("NewApi")
	public static void doPickRingtone(Activity activity)
	{
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_PICK);
      intent.setData(ContactsContract.Contacts.CONTENT_URI);
      activity.startActivityForResult(intent, 1);
	}
	
	
	/**
	 * Registers the file in MediaStore with exactly one of the alarm, notification and ringtone
	 * flags set and music cleared, then makes it the system default for that type. Any other type
	 * leaves the flags unset. Any exception returns false.
	 */
	private boolean addRingtone(File fDestFile, int iType) 
	{
		boolean bRes = false;
		try {
			String strDest = fDestFile.getAbsolutePath();

			ContentValues localContentValues = new ContentValues();
			localContentValues.put(MediaStore.MediaColumns.DATA, strDest);

			localContentValues.put(
					MediaStore.MediaColumns.TITLE,
					fDestFile.getName()
							);
			localContentValues.put(MediaStore.MediaColumns.SIZE,
					Long.valueOf(fDestFile.length()));
			localContentValues.put(MediaStore.MediaColumns.MIME_TYPE,
					"audio/mp3");

			if (iType == RingtoneManager.TYPE_ALARM) {
				localContentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
				localContentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION,
						false);
				localContentValues.put(MediaStore.Audio.Media.IS_RINGTONE,
						false);
				localContentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);

			} else if (iType == RingtoneManager.TYPE_NOTIFICATION) {
				localContentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				localContentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION,
						true);
				localContentValues.put(MediaStore.Audio.Media.IS_RINGTONE,
						false);
				localContentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);

			} else if (iType == RingtoneManager.TYPE_RINGTONE) {
				localContentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				localContentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION,
						false);
				localContentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				localContentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);

			}

			Log.w("MainActPage", "setRingtone=" + strDest);

			Uri localUri = MediaStore.Audio.Media.getContentUriForPath(strDest);
			String strWhere = MediaStore.MediaColumns.DATA + "=?";

			// drop any existing entry for this file before inserting it again
			getContentResolver().delete(localUri, strWhere, new String[]{strDest});

			Uri newUri = getContentResolver().insert(localUri,
					localContentValues);

			// A null URI from insert leaves the default unchanged and the result false.
			if (newUri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this,
						iType, newUri);
				bRes = true;
			}
		} catch (Exception e) {

		}

		return bRes;
	}
	
	/**
	 * Passed to runOnUiThread from the playback worker and also called directly on the UI thread;
	 * either way it reloads the list.
	 */
	class LocalRunnable implements Runnable {
		@Override
		public void run() {
			MainActivity.this.refreshListView();
		}
	}
	
	class sortByTime implements Comparator<File> {
		// newest files first
		@Override
		public int compare(File f1, File f2) {
			// The sign of the difference is returned rather than casting a long to int. When f2 is
			// newer, ldiff is positive and the result is 1, so f1 sorts after f2.
			long ldiff = f2.lastModified() - f1.lastModified();
			return  ((ldiff > 0) ?   1 :   (ldiff == 0) ?  0:  -1);
		}
	}
}
