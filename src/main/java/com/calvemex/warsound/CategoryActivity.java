/*
 * Shows a grid of ring categories for the folder URL passed in the "currentdir" extra, and a
 * search list over a ring index unpacked from a zip. Each onResume with a network starts
 * LoadAsyncTask, which fetches and unzips the index when it is absent, parses search.xml into the
 * mus* lists and a pipe-delimited searchIndex, and then fills the grid on the main thread. A grid
 * click opens either RingLibraryActivity or another CategoryActivity, depending on the fetched
 * index1.xml. Typing in the search box or tapping the search icon posts messages 20 and 30, which
 * match searchIndex into the scmus* lists and rebind the result list. Rows stream a ring through
 * one shared MediaPlayer or download it with MultiDownloadNew, after which a dialog can set it as
 * a ringtone. Worker threads never touch views directly: they post numbered codes to MyHandler,
 * which is created with the activity and runs them on the main thread.
 */
package com.calvemex.warsound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.calvemex.warsound.menu.MenuActivity;
import com.calvemex.warsound.recommended.SingleAdActivity;
import com.ralvilin.util.FileUtil;
import com.ralvilin.util.MultiDownloadNew;
import com.ralvilin.util.Protocals;
import com.ralvilin.util.RingUtil;
import com.ralvilin.util.WifiUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CategoryActivity extends Activity
{
	
	/**
	 * Holds the downloads started by QueryImgTask; stopAllThreads casts every element to
	 * MultiDownloadNew, so nothing else may be added.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Number of MyTask icon downloads in progress; MyTask sleeps while it is 2 or more.
	 */
	private volatile int mitotals =0;
	
	/**
	 * Set true by QueryImgTask and cleared by the cancel button; the progress poll loop and
	 * message 8 both check it.
	 */
	private boolean bIndownload = false;
	
	/**
	 * Built on a grid click and read by the thread that fetches that folder's index1.xml.
	 */
	private String strURLGen="";

	private EditText search_txt;
	RelativeLayout list_search;
	ListView lv_search;
	ImageView forsearch;
	String searchtxt;
	
	/**
	 * Whole index parsed from search.xml; the four lists are filled together, so one position
	 * gives the name, path, size and duration of the same entry.
	 */
	List<String> musname=new ArrayList<String>();
    List<String> mussize=new ArrayList<String>();
    List<String> mustime=new ArrayList<String>();
    List<String> muspath=new ArrayList<String>();
    
    /**
     * Search results filled by message 20 in the same aligned way; ScrAdapter draws its rows from
     * these lists.
     */
    List<String> scmusname = new ArrayList<String>();
    List<String> scmussize=new ArrayList<String>();
    List<String> scmustime=new ArrayList<String>();
    List<String> scmuspath=new ArrayList<String>();
    
	
	/**
	 * mLists holds the maps parsed from search.xml and mSearchLists those matched from
	 * searchIndex; getElements reads mSearchLists by row position.
	 */
	ArrayList<HashMap<String,String>> mLists=null;
	ArrayList<HashMap<String,String>> mSearchLists=null;
	/**
	 * Set in getlist; Unzip writes into it and search.xml is read back from it.
	 */
	String dir ;
	String searchname="search.xml";
	/**
	 * One line per entry: "|name||name|||path||||size|||||duration". For example "boom.mp3" with
	 * path P, size 12 and duration 3 gives "|boom.mp3||boom.mp3|||P||||12|||||3".
	 */
	StringBuffer searchIndex = new StringBuffer();

	private ProgressDialog dialogs; // 需要显示的提示
	private ProgressBar progressBar;// 进度条
	private TextView txtProgress;
	/*判断加载Do in background*/
	int iBackgroundLoad=0;
   
    private AdView adView1;// 顶上banner
	private AdView adView2;


	/**
	 * Codes handled by the plain handler field, not by MyHandler; they show and hide the inline
	 * progress bar.
	 */
	public static final int LOAD_START = 1001;
	public static final int LOAD_FINISH = 1002;

	/**
	 * Shown by message 7 while a ring is prepared and dismissed by message 10.
	 */
	private ProgressDialog mStreamingProgressDlg; // MP3传输进度提示框

	private ProgressDialog dialog; // 需要显示的提示

	

	/**
	 * Folder URL from the launching intent, passed to Protocals in refreshGridView.
	 */
	private String mCurURL;

	private GridView mGridView;

	public  int location;
	private Resources mResources;
	/**
	 * Full URL of the ring last played or downloaded; DownloadFinished and the ringtone dialog
	 * take its last path segment as the local file name.
	 */
	private String mStrCurFile;
	/**
	 * Used only to delay and repeat the search runnable.
	 */
	Handler searchHandler=new Handler();
	
	private MyPlayerThread myPlayThread;
	
	private MyHandler myHandler;
	/**
	 * Category list of the current folder; stays null until refreshGridView gets a result, and
	 * getSize then reports 0.
	 */
	private Protocals.MyInfo mGridInfo;
	
	
	
	
	private LocalRunnable mrunnable;
	private LocallistRunnable runnable = new LocallistRunnable();
	
	private int miPageIndex = 0;
	private int miPageTotal = 0;

	/**
	 * -1 means no row. Pause stores the row in mLastPausePos and clears mCurPlayPos; pressing play
	 * on that row again makes both equal, so play() resumes instead of starting over.
	 */
	private int mLastPausePos = -1;
	private int mCurPlayPos = -1;
	
	private ScrAdapter scAdapter = new ScrAdapter();
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * One player shared by all rows; released in onDestroy.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private Protocals.MyInfo mList = null;
	
	/**
	 * MyHandler is built here, on the thread that creates the activity, so messages posted from
	 * worker threads run on the main thread.
	 */
	public CategoryActivity() {
		mGridInfo = null;
		myHandler = new MyHandler();
		mrunnable = new LocalRunnable();
	}
	
	protected synchronized void refreshListView() {
		getRings();
	}

	/**
	 * Only resizes the search list to fit its rows.
	 */
	protected void getRings() {
		setListViewHeightBasedOnChildrens(lv_search);

	}
	/**
	 * Reads the adapter of lv_search and writes the summed height to the given list. For 3 rows of
	 * 60 px with a 2 px divider: 180 + 2 × 2 = 184.
	 */
	public void setListViewHeightBasedOnChildrens(ListView listView) {
		// 获取listview的adapter
		ListAdapter listAdapter = lv_search.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0; // 总列高
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		System.out.println("--------210------------"+params.height);
			listView.setLayoutParams(params);
		
	}

	/**
	 * Wires views, dialogs, player listeners and the banner; data loading is not started here but
	 * in onResume.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_ring_library);

		search_txt = (EditText) this.findViewById(R.id.search_txt);
		search_txt.addTextChangedListener(watcher);
		list_search=(RelativeLayout)this.findViewById(R.id.list_search);
		
	
	
		lv_search = (ListView) this.findViewById(R.id.lv_search);
		// Initial empty adapter; message 30 replaces it after each search.
		lv_search.setAdapter(scAdapter);
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setAdapter(mAdapter);
		
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		forsearch=(ImageView) findViewById(R.id.forsearch);
		forsearch.setOnClickListener(onclicklistener);
		
		mStreamingProgressDlg = new ProgressDialog(this);
		mStreamingProgressDlg.setTitle(R.string.mStreaming_title);
		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
		mStreamingProgressDlg.setIndeterminate(true);
		mStreamingProgressDlg.setCancelable(true);
		mStreamingProgressDlg.setButton(getString(R.string.stop), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// Clearing both positions makes the next play a fresh start rather than a resume.
				mCurPlayPos = -1;
				mLastPausePos = -1;
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				myHandler.sendEmptyMessage(10);
				updateAdapter();
			}
		});

		// Download progress dialog; message 8 sets its text and shows it, and messages 6, 9 and -2
		// dismiss it.
		dialogs = new ProgressDialog(this);
		dialogs.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the flag ends the QueryImgTask poll loop, which then posts -2.
				bIndownload = false;
				//关闭当前多线程下载线程
				stopAllThreads();
			}
		});

		// When a ring ends, the streaming dialog closes and the list redraws so no row shows
		// pause.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				try
				{
					myHandler.sendEmptyMessage(10);
					mCurPlayPos = -1;
					mLastPausePos = -1;
					mMediaPlayer.reset();		        
					updateAdapter();
				}
				catch (Exception e)
				{
				}
			}
		});

		// Full buffering also closes the streaming dialog, even before playback ends.
		mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if(percent==100)
				{
					myHandler.sendEmptyMessage(10);
				}
			}
		});


		 // Banner ad placed in the top layout of the grid screen.
		 adView1= new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID_1"); 
		 RelativeLayout layout = (RelativeLayout) findViewById(R.id.gridview_layout_top);
		 layout.addView(adView1);
		 adView1.loadAd(new AdRequest());
		
		 
		 adView2 = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID_2"); 
			adView2.loadAd(new AdRequest());  


	
	}
	
	
	/**
	 * Called from onResume each time a network is available, so the index is checked and the grid
	 * reloaded on every resume.
	 */
	private void init() {
		new LoadAsyncTask().execute();
	}
	
	/**
	 * Reference time and last gap for getusetime, shared by all instances.
	 */
	static Long lD1 = 0L;
	static long lGap;

	/**
	 * With s 0 it stores the current time; any other s logs the milliseconds since then. Calling
	 * with 0 and, 250 ms later, with 1 logs "1-Time Gap:250".
	 */
	public static void getusetime(int s) {
		Date d = new Date();
		if (s == 0) {
			lD1 = d.getTime();
			Log.v("forget", s + " initialized");
		}
		lGap = d.getTime() - lD1;
		Log.v("forget", s + "-Time Gap:" + lGap);
	}
	
       /*获取查询内容*/
	
	private TextWatcher watcher = new TextWatcher(){
 
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		// Debounce: each change records the text and posts a new runnable after 700 ms. Typing "a"
		// at 0 ms and "b" at 300 ms posts R1 and R2. At 700 ms R1 sees "ab" equal to
		// lastSearchText, removes R2 (the latest searchRunnable) and searches "ab". A runnable
		// that finds changed text records it and re-posts itself after 1000 ms.
		@Override
		public void afterTextChanged(Editable s) {
			searchRunnable = new Runnable() {

				@Override
				public void run() {
					if(search_txt.getEditableText().toString().equals(lastSearchText))
					{
						searchHandler.removeCallbacks(searchRunnable);
						
						// A search is skipped while the current results hold exactly one entry.
						if(scmusname.size()!=1)
						{
						getsearchresult(search_txt.getEditableText().toString());	
						Log.v("test22", "afterTextChanged called");
						}
					}
					else
					{
						lastSearchText=search_txt.getEditableText().toString();
						searchHandler.postDelayed(this,  1000);
					}
					
				}
			};
			lv_search.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			lastSearchText=search_txt.getEditableText().toString();
			
			// Empty text returns to the grid and shows a toast instead of searching.
			if(!search_txt.getEditableText().toString().equals(""))
			{
				searchHandler.postDelayed(searchRunnable, 700);
			}
			else
			{
				lv_search.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresource), Toast.LENGTH_SHORT).show();
			}
		}
};
	
/**
 * Text recorded at the last change or check; the search runs only when the box still equals it.
 */
String lastSearchText;

	// 延时后执行此代码，判断输入是否已不再变化并执行搜索
Runnable	searchRunnable;
  
	/**
	 * The search icon searches at once, without the delay; the case falls through to default,
	 * which only breaks.
	 */
	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.forsearch:
				lv_search.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
				if(!search_txt.getEditableText().toString().equals(""))
				{
					getsearchresult(search_txt.getEditableText().toString());
				}
				else
				{
					lv_search.setVisibility(View.GONE);
					mGridView.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.noresource), Toast.LENGTH_SHORT).show();
				}
				
			// Reached by fall-through from the search case too.
			default:
				break;
			}
		}
	};
	
	/**
	 * Stores the input in searchInput for message 20, then a thread posts 20 and 30. Both run on
	 * the main thread in that order: 20 rebuilds the scmus* lists and 30 binds a fresh adapter to
	 * them.
	 */
	private  void getsearchresult(String input) {
		searchInput=input;
		final ProgressDialog prodia = ProgressDialog.show(CategoryActivity.this, "load", "........");
		new Thread() {
			public void run() {
				Message ms = new Message();
				ms.what = 20;
				myHandler.sendMessageDelayed(ms, 0);
				
				Message m=new Message();
				m.what=30;
				myHandler.sendMessageDelayed(m, 0);
				
				prodia.dismiss();

			};

		}.start();
		prodia.show();
	}
	String searchInput;
	
	/**
	 * The media scan lets the file appear in MediaStore, which setContactRingtone queries. For a
	 * mStrCurFile ending in "/war/boom.mp3" the scanned path is the root path +
	 * "/ThirdRing/Audio/boom.mp3".
	 */
	public void DownloadFinished()
	{
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 = strMP3 + mStrCurFile.substring(mStrCurFile.lastIndexOf('/') + 1);
		Uri data=Uri.parse("file://" + strMP3);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,data));
		startdialog();
	}
	
	/**
	 * Item order matches the switch: 0 ringtone, 1 alarm, 2 notification, 3 contact ring.
	 */
	private void startdialog()
	{
		String strTitle = getResources().getString(R.string.title_download_end);
		android.app.AlertDialog.Builder localBuilder = new android.app.AlertDialog.Builder(this).setTitle(strTitle);
		final CharSequence[] arrayOfCharSequence = { getResources().getString(R.string.menu_ringtone), getResources().getString(R.string.menu_alarm), getResources().getString(R.string.menu_notification), 
				getResources().getString(R.string.menu_contact_ring)};

		localBuilder.setItems(arrayOfCharSequence, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case 0 :{
							addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_RINGTONE);
							break;
						}
						case 1 :{
							addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_ALARM);
							break;
						}
						case 2 :{
							addAndSetRingtone(mStrCurFile, RingtoneManager.TYPE_NOTIFICATION);
							break;
						}
						case 3 :{
							setContactRingtoneEx(mStrCurFile);
							break;
						}
					}
				}
			});
		localBuilder.create().show();
	}

	/**
	 * Maps the URL to the local copy by its last path segment, as DownloadFinished does, and shows
	 * a toast when RingUtil reports failure.
	 */
	private boolean addAndSetRingtone(String strFile, int iType)
	{
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 = strMP3 + strFile.substring(strFile.lastIndexOf('/') + 1);
		
		boolean bRes = RingUtil.setRingtone(this, strMP3, iType);
		if (!bRes) {
			Toast.makeText(this, R.string.alert_title_failure, Toast.LENGTH_SHORT).show();
		}
		return bRes;
	}
	
	/**
	 * Same local path as addAndSetRingtone, handed to the MediaStore lookup.
	 */
	private void setContactRingtoneEx(String strFile) {
		Log.v("newinfo", "strFile = " + strFile);
		String strMP3 = RingUtil.getRootPath() + "/ThirdRing/Audio/";
		strMP3 = strMP3 + strFile.substring(strFile.lastIndexOf('/') + 1);
		Log.v("newinfo", "strMP3 = " + strMP3);
		setContactRingtone(strMP3);
	}

	
	/**
	 * update Adapter according to ListView's click pos,
	 * */
	private void updateAdapter(){
		// Rows read mCurPlayPos while binding, so this redraw moves the pause button to the
		// playing row.
		scAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Download mp3
	 * 
	 * */
	
	private void onDownload(String strParam) {
	      
			// Shows the progress dialog only if bIndownload is already true from an earlier
			// download.
			myHandler.sendEmptyMessage(8);
		
			String strMP3Local;
			QueryImgTask task = new QueryImgTask();
			// The local target folder depends on whether external storage is mounted; the file
			// keeps the last segment of the URL.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
				strMP3Local = "/sdcard/ThirdRing/Audio/" ;
			}else {
				strMP3Local = "/data/ThirdRing/Audio/" ;
			}
			strMP3Local = strMP3Local + strParam.substring(strParam.lastIndexOf('/') + 1);
			// The third argument is parsed back to an int in QueryImgTask and passed as
			// MultiDownloadNew's first argument.
			task.execute(strParam, strMP3Local , String.valueOf(3));
	}
	
	
	
	/**
	 * Stops each download thread that is still alive, then forgets all of them, so a later cancel
	 * does not touch finished downloads.
	 */
	public void stopAllThreads() {
		for (int iIndex = 0; iIndex < mThreadsList.size(); ++iIndex) {
			
			MultiDownloadNew curThread =(MultiDownloadNew) mThreadsList.get(iIndex);
			
			if (curThread != null) {
				if (curThread.isAlive()) {
					curThread.stopRun();
				}
			}
		}

		mThreadsList.clear();
	}
	
	
	/**
	 * detect android device events
	 * */
	 
	public boolean onKeyDown(int keyCode,KeyEvent event){ 
		
		// Back stops downloads and playback before the default handling, which leads to
		// onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
	    { 
			stopAllThreads();
			mMediaPlayer.stop();
			mMediaPlayer.reset();

	    } 
	    return super.onKeyDown(keyCode, event); 
	}  

	

	/**
	 * pause / play mp3
	 * 
	 * */
	private void onPause(ViewHolder viewhold, int position) {	
		// Message 13 swaps the row back to the play button; the player keeps its position so play
		// can resume.
		Message msg = new Message();
		msg.what = 13;
		msg.obj = viewhold;
		
		myHandler.sendMessage(msg);
		mMediaPlayer.pause();
	}
	
	/**
	 * Runs on a new thread because play() may prepare the stream synchronously.
	 */
	private void onPlay(final ViewHolder viewhold, final int position) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					HashMap<String, String> ring = getElements(position);
					if (ring != null) {
						// Path with "ringtonenew_xml" and "index1.xml" removed, then the name:
						// path "ringtonenew_xml/war/index1.xml" and name "boom.mp3" give url_root
						// + "/war/" + "boom.mp3".
						play(mResources.getString(R.string.url_root)+ scmuspath.get(position).replaceAll("ringtonenew_xml", "").replaceAll("index1.xml", "") + scmusname.get(position));
						
					}
					else {
						Toast.makeText(CategoryActivity.this,"error",Toast.LENGTH_SHORT);
					}
				}
			}).start();
	}
	
	/**
	 * A Thread can be started only once, so the first play starts MyPlayerThread and later plays
	 * call its run() directly on the calling thread.
	 */
	private void play(String strmp3) {
		System.out.println("play mp3=" + strmp3);
		// Equal positions mean the user paused this row and pressed play on it again.
		if (mLastPausePos == mCurPlayPos) { // resume
			myHandler.sendEmptyMessage(10);
			mMediaPlayer.start();
		} else { // new play
			mLastPausePos = -1;
		   if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}

		   if (myPlayThread == null){
   	 			myPlayThread = new MyPlayerThread();
   	 			myPlayThread.setMP3(strmp3);
   	 			myPlayThread.start();
   			} 
   		   else 
   			{
   	 			myPlayThread.setMP3(strmp3);
   	 			myPlayThread.run();
   			}
		}
	}
	
	private void updateView() {
	}
	
	private ProgressDialog load_dialog = null;
	private String mPath = RingUtil.getRootPath() + "/ThirdRing";
	/**
	 * deal with the message handler
	 */
	 Handler  handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// LOAD_START and LOAD_FINISH come from LoadAsyncTask through sendMessage.
			case LOAD_START: // 开始加载
				showProgress();
				break;
			case LOAD_FINISH:
				dismissProgress();
				break;
			default:
				break;
			}
		}
	} ;
	 
	 /**
	  * Runs on LoadAsyncTask's background thread. If index1.xml or the zip is missing, or the zip
	  * is empty, it fetches the zip when absent and unzips it into the temp folder, which writes
	  * search.xml; then it parses search.xml. The zip URL is the parent of url_root: "x/a/b/"
	  * becomes "x/a/b", then "x/a/", then "x/a/ringtonenew_xml.zip".
	  */
	 private void getlist()
	 {
		 

		 RingUtil.getZipFilePath();
		   String zipFold = RingUtil.getTempPath() + "ringtonenew_xml/"+"index1.xml";
           String zipFolds = RingUtil.getTempPath() + "ringtonenew_xml"+".zip";
           
           System.out.println(zipFold+FileUtil.getFileSize(zipFold)+"---"+FileUtil.fileExist(zipFold)+FileUtil.fileExist(zipFolds));
           
           // The same folder is used for unzipping and for reading search.xml back, the card's
           // temp folder that zipFold is checked in. It needs its trailing slash because paths are
           // concatenated.
           dir=RingUtil.getTempPath();
           
           File file=new File(zipFolds);
           Log.v("---", ""+file.length());
           if (!FileUtil.fileExist(zipFold)||!FileUtil.fileExist(zipFolds)||file.length()==0) {
        	 
        	   Log.v("---", "\ufffd\ufffd\u00fb\ufffd\ufffd\u05b4\ufffd\ufffd");
        	   
        	 // An empty zip is deleted so it is not treated as present.
        	 if (file.length()==0) {
				try {
					FileUtil.delFile(zipFolds);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	 }
        	   
               String strZipFile = getString(R.string.url_root);
       		Log.v("zxl", "strZipFile input" + strZipFile);
       		if (strZipFile.endsWith("/")) {
       			strZipFile = strZipFile.substring(0,strZipFile.length() - 1);
       		}
       		strZipFile = strZipFile.substring(0,(strZipFile.lastIndexOf("/") + 1));
       		Log.v("zxl", "strZipFile output" + strZipFile);
       		strZipFile = strZipFile + "ringtonenew_xml" + ".zip";
       	        String strZipDest = RingUtil.getZipFilePath();
       		Log.v("zxl", "strZipDest output = " + strZipDest);
       		// An existing file at the zip path is reused without downloading.
       		if (!FileUtil.fileExist(strZipDest)) 
       		{
       			Log.v("zxl", new Date().getTime() + " getWebFile started = " + strZipDest);
       			MainActivity.getWebFile(strZipFile, strZipDest);
       			Log.v("zxl", new Date().getTime() + " getWebFile ended = " + strZipDest);
       		}
      		try {
				Unzip(strZipDest, dir);
			} catch (IOException e) {
				e.printStackTrace();
				// A broken or missing zip is fetched again on the next load, and no search file is
				// read in its place.
				FileUtil.delFile(strZipDest);
				return;
			}

          
           
           }
           // Read even when the zip step was skipped, so a search.xml unpacked on an earlier load
           // is reused.
           String path=dir+searchname;
           getsearchInit(path);
	}
	
	Boolean success;
	 /**
	  * getReg is called with 0 and a file path here, and with 1 and the index text in message 20.
	  */
	 private void getsearchInit(String path){
		 
		System.out.println("---path--852--"+path);
		// Group 1 is the name, group 2 the Type text that Unzip replaced with the entry name
		// (stored as PATH), group 3 the size and group 4 the duration.
		// "<name>a.mp3</name><Type>ringtonenew_xml/war/index1.xml</Type><Size>12</Size><Duration>3</Duration>"
		// yields a.mp3, that path, 12 and 3.
		String strRex = "<name>(.+?)</name><Type>(.+?)</Type>.*Size>(.+?)</.*Duration>(.+?)</Duration>";
		String[] sPArray = new String[] { "NAME", "PATH", "SIZE", "DURATION" };
		mLists = PathToGetDate.getReg(0,path,strRex, sPArray);
		// Cleared first because getlist runs on every resume; without this the lists and the index
		// would grow with duplicates.
		searchIndex.setLength(0);
		musname.clear();
		muspath.clear();
		mussize.clear();
		mustime.clear();
		
		System.out.println("--mlist--"+mLists.size());
		getList(mLists,sPArray,0);
		
		
		System.out.println("--------------------------------------------------"+musname.size());
		
		// The name is written twice: the search regex finds the input in the first copy and
		// captures the name from the second.
		for (int i = 0;i<musname.size();i++) {
			searchIndex.append("|"+musname.get(i))
			.append("||"+musname.get(i))
			.append("|||"+muspath.get(i))
			.append("||||"+mussize.get(i))
			.append("|||||"+mustime.get(i))
			.append("\n");
		}
		
	}
	
	/**
	 * judge 0 fills the full-index lists and 1 the search lists; the position in sPArray decides
	 * the target list. Every map adds one value to each of the four lists, null for an absent key,
	 * so positions stay aligned.
	 */
	private void getList(ArrayList<HashMap<String,String>> mLists,String[] sPArray,int judge){
		for(int i=0;i<mLists.size();i++){
			HashMap<String,String> map=mLists.get(i);
			for(int iMap=0;iMap<sPArray.length;iMap++){
				Log.v("test", "i="+i+" iMap="+iMap+" value="+map.get(sPArray[iMap]));
				// Index 0 is the name, 1 the path, 2 the size and 3 the duration, in the order of
				// sPArray.
				if(judge==0){
					if(iMap==0){
						musname.add(map.get(sPArray[iMap]));//歌曲名....
					}else if(iMap==1){
						muspath.add(map.get(sPArray[iMap]));//歌曲路径...
						
					}else if(iMap==2){
						mussize.add(map.get(sPArray[iMap]));//歌曲大小.....
						
					}else if(iMap==3){
						mustime.add(map.get(sPArray[iMap]));//播放时长....
					}
				}else if(judge==1){
					
					if(iMap==0){
						scmusname.add(map.get(sPArray[iMap]));//歌曲名....
					}else if(iMap==1){
						scmuspath.add(map.get(sPArray[iMap]));//歌曲路径...
						
					}else if(iMap==2){
						scmussize.add(map.get(sPArray[iMap]));//歌曲大小.....
						
					}else if(iMap==3){
						scmustime.add(map.get(sPArray[iMap]));//播放时长....
					}
				}
				
			}
			
		}
	}
	 
	 
	 /**
	  * Called from LoadAsyncTask.onPostExecute on the main thread. It expects the launching intent
	  * to carry extras with "currentdir".
	  */
	 private void initData()
	 {
		
			findViewById(R.id.gridview);
			initView();
		 mResources = getResources();
			System.out.println("--251--:"+mResources);
			mCurURL = getIntent().getExtras().getString("currentdir");
			// run() is called directly, so refreshGridView runs on this thread and not on a new
			// one.
			mrunnable.run();
	 }

	 /**
	  * Posts to the plain handler field, which only knows LOAD_START and LOAD_FINISH.
	  */
	 private void sendMessage(int id) {
		 Message msg = handler.obtainMessage();
		 msg.what = id;
		 handler.sendMessage(msg);
	 }
	 
	 /**
		 * 显示进度条
		 */
		private void showProgress() {
			progressBar.setVisibility(View.VISIBLE);
			txtProgress.setVisibility(View.VISIBLE);
		}

		/**
		 * 关闭进度条
		 */
		private void dismissProgress() {
			progressBar.setVisibility(View.GONE);
			txtProgress.setVisibility(View.GONE);
		}

		
		private void setProgressDialog() {
			load_dialog = new ProgressDialog(this);
			load_dialog.setMessage(getResources().getText(R.string.txt_loading).toString());
			load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			load_dialog.show();
		}
	 /**
	  * The loading dialog is created here, so messages 1 and 2 do nothing before the first
	  * initView.
	  */
	 protected void initView() {
			
		 dialog = new ProgressDialog(this); // 初始化进度对话框
			String strText = getResources().getString(R.string.txt_loading);
			dialog.setMessage(strText);
			// iBackgroundLoad is 1 while LoadAsyncTask runs, so the inline progress bar is shown
			// instead of this dialog. A grid click sets iBackgroundLoad back to 0.
			if(iBackgroundLoad==0)
			{
				 dialog.show(); // 显示对话框
			}
	
		
		// 初始化数据
	
		mAdapter = new MyAdapter();
		// A new adapter on every load; it reads mGridInfo through getSize and getElement.
		mGridView.setAdapter(mAdapter);

		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			// 接口回调
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
		
				// Shows the loading dialog while the chosen folder is fetched.
				myHandler.sendEmptyMessage(1);
				
				// Parent folder plus the category name: strparentdir "war" and name "tanks" give
				// url_root + "war/tanks".
				strURLGen = mResources.getString(R.string.url_root)
						+ mGridInfo.strparentdir
						+ "/"
						+ ((Protocals.CategoryInfo) mGridInfo.list.get(position)).strname;
				Log.v("zxl", "strURLGen__:" + strURLGen);
				// The fetch runs off the main thread. A null result posts 2, which closes the
				// dialog; otherwise the next activity opens with the same extra key.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						iBackgroundLoad=0;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("currentdir", strURLGen);
						intent.putExtras(bundle);
						Log.v("zxl", "_____________1 called ");
						String strcontent = Protocals.getWebContent(strURLGen + "/index1.xml");
						
						System.out.println("strcontent-340--:"+strcontent);
						Log.v("zxl", "_____________2 called ");
						if (strcontent != null) {
							// A folder whose index lists File entries holds rings, so it opens the
							// ring list; any other content opens another level of categories.
							if (strcontent.indexOf("<Type>File</Type>") != -1) {
								System.out.println("this is file!");
								intent.setClass(CategoryActivity.this,RingLibraryActivity.class);
							} else {
								System.out.println("this is folder!");
								intent.setClass(CategoryActivity.this,CategoryActivity.class);
							}
							Log.v("zxl", "_____________3 called ");
							startActivity(intent);
							
							Log.v("zxl", "_____________3 called ");
						} else {
							myHandler.sendEmptyMessage(2);
						}

					}
				}).start();

			}

		});

		// Returning true consumes long presses, so no click follows them.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return true;
			}

		});

	}
	
	/**
	 * 刷新界面
	 */
	protected synchronized void refreshGridView() {

		// On null the grid stays empty, since getSize returns 0; otherwise message 3 redraws it on
		// the main thread.
		mGridInfo = Protocals.getInstance(mResources).getCategoryInfos(mCurURL);
		System.out.println("refreshGridView-393-:"+mGridInfo);
		if (mGridInfo == null) {
			System.out.println("mGridinfo is null");
			
		}
		else
          myHandler.sendEmptyMessage(3);
	}

	/**
	 * Message 2 closes the loading dialog if initView has already created it.
	 */
	protected void onPostCreate(Bundle savedInstanceState) {
		System.out.println("onPostCreate......");
	myHandler.sendEmptyMessage(2);
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * On the first start the dialog is still null, so message 1 shows nothing.
	 */
	protected void onStart() {
		System.out.println("onStart......");
		myHandler.sendEmptyMessage(1);
		super.onStart();
	}

	/**
	 * Without a network it broadcasts SetMapAction, shows a toast and loads nothing. Either way
	 * the search list is hidden, the grid shown and message 2 queued to close the loading dialog.
	 */
	protected void onResume() {
        
		Boolean bConn = WifiUtil.isNetworkAvailable(this);
		if (!bConn) // Border for no WIFI connection
		{
			
		    Intent setMapIntent = new Intent(MenuActivity.SetMapAction);
		    sendBroadcast(setMapIntent);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_no_wifi_connection), Toast.LENGTH_SHORT).show();
		}
		else 
		{
		init();
		}
		lv_search.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);
		scAdapter.notifyDataSetChanged();
		myHandler.sendEmptyMessage(2);
		
      super.onResume();
	}

	//	***************************************************** MyGridAdapter
	//***********************************************************************
	 class MyAdapter extends BaseAdapter {

		/**
		 * Reads only the activity's mGridInfo, through getSize and getElement.
		 */
		public MyAdapter() {

		}

		public int getCount() {

			return getSize();
		}

		@Override
		public Object getItem(int position) {
			return getElement(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Icons are cached as root path + "/ThirdRing/ico_img/" + name + ".png". A cached
		 * non-empty file is decoded; otherwise MyTask downloads url_ico + name + ".png" while a
		 * frame animation plays.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolders holder;
			// New views get a holder stored as the tag; recycled views reuse it.
			if (convertView == null) {
				holder = new ViewHolders();

				convertView = LayoutInflater.from(CategoryActivity.this).inflate(
						R.layout.grid_item, null);

				holder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.iv);

				holder.tv_cat_tile = (TextView) convertView.findViewById(R.id.tv_tile);
				holder.tv_cat_count = (TextView) convertView.findViewById(R.id.tv_num);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolders) convertView.getTag();
			}
			
			Protocals.CategoryInfo info = getElement(position);
			
			String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
			
			File file = new File(localIco + info.strname + ".png");
			
			if (file.exists() && file.length()!=0) {
				Bitmap bmp = BitmapFactory.decodeFile(localIco + info.strname
						+ ".png");
				if (bmp != null)
					holder.iv_img_cat.setImageBitmap(bmp);

				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize + ")");
			} else {
				// File.length() is 0 for a missing file too, so a missing icon also reaches
				// delFile before the download.
				if(file.length()==0)
				{
					FileUtil.delFile(localIco + info.strname + ".png");
				}
				String strico = mResources.getString(R.string.url_ico) + info.strname + ".png";
				
				MyTask myTask = new MyTask(holder.iv_img_cat);
				myTask.execute(strico);

				holder.tv_cat_tile.setText(info.strname);
				holder.tv_cat_count.setText("(" + info.strSize+")");
				// Message 5 starts this animation and message 4 stops it once the icon arrives.
				holder.iv_img_cat.setBackgroundResource(R.anim.anim);
				Message msg = new Message();
				msg.what = 5;
				msg.obj = holder;
				myHandler.sendMessage(msg);
			}

			return convertView;
		}
		
		
	}
	

	//**************************************************************
	public final class ViewHolders {
		public ImageView iv_img_cat;

		public TextView tv_cat_count;
		public TextView tv_cat_tile;
	}

	/**
	 * 0 when there is no category info or no list yet.
	 */
	private int getSize() {
		return (mGridInfo == null) ? 0 :
				(mGridInfo.list == null ? 0 : mGridInfo.list.size());
	}
	
	/**
	 * No range or null check; only adapter positions below getSize are passed.
	 */
	private Protocals.CategoryInfo getElement(int pos) {
		return (Protocals.CategoryInfo) mGridInfo.list.get(pos);
	}
	
	/**
	 * mSearchLists is null until message 20 runs its first search.
	 */
	private HashMap<String, String> getElements(int pos) {
		return mSearchLists.get(pos);
	}
	
	/**
	 * Assumes 3 columns and measures the first item of each row. 7 items give 7 / 3 = 2 rows plus
	 * 1 for the remainder, so items 0, 3 and 6 are measured.
	 */
	public synchronized void setListViewHeightBasedOnChildren(
			GridView gridview) {
		ListAdapter listAdapter = gridview.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		
		
		int icounts = listAdapter.getCount() / 3; // 3列
		if (listAdapter.getCount() % 3 != 0) {
			++icounts;
		}

		for (int index = 0; index < icounts; ++index) {
			View listItem = listAdapter.getView(index * 3, null, gridview);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		
		ViewGroup.LayoutParams params = gridview.getLayoutParams();
		params.height = totalHeight;
		gridview.setLayoutParams(params);
	}
	
	
	/**
	 * Returns null when connecting or reading throws IOException or the stream does not decode.
	 */
	public static Bitmap getHttpBitmap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {
			HttpURLConnection conn;
			conn = (HttpURLConnection) myFileUrl.openConnection();

			// Connecting gives up after 10 seconds.
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	
	//*********************************************Thread Area
	//***********************************************************************
	
	class LocalRunnable implements Runnable {
		@Override
		public void run() {
			// Same lock as refreshListView, since both methods are synchronized on the activity.
			refreshGridView();
		}
	}
	class LocallistRunnable implements Runnable {
		@Override
		public void run() {
			refreshListView();
		}
	}
	
	
	/**
	 * The OK button closes this activity.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(
						getResources().getString(R.string.alert_ok_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								CategoryActivity.this.finish();
							}
						}).show();
	}
	
	/**
	 * First looks up the file under "/mnt" + path, then under the path itself:
	 * "/sdcard/ThirdRing/Audio/b.mp3" is tried as "/mnt/sdcard/ThirdRing/Audio/b.mp3" first.
	 * Column 0 of the first row is taken as the row id for the content URI given to
	 * ChooseContactActivity.
	 */
	public void setContactRingtone(String strFile) {
		Log.v("newinfo", "strFile = " + strFile);
		Intent intent = new Intent();
		Cursor cursorTemp = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?",
				new String[] { "/mnt" + strFile }, null);
		if (cursorTemp.getCount() > 0) {
			cursorTemp.moveToFirst();
			int dbId;
			dbId = cursorTemp.getInt(0);

			cursorTemp.close();
			Uri uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					dbId + "");

			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			// When neither path is in MediaStore yet, for example before the media scan finishes,
			// only a toast is shown.
			cursorTemp.close();
			Cursor cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { strFile }, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int dbId;
				dbId = cursor.getInt(0);

				cursor.close();
				Uri uri = Uri.withAppendedPath(					
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, dbId + "");
				intent.setData(uri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				cursor.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(this, strMsg, 5000).show();
			}
		}
	}
	
	
	/**
	 * Extracts each file entry under destination, reads it back as UTF-8, replaces every "File"
	 * with the entry name and appends the text; all of it is then written to destination +
	 * search.xml. An entry "ringtonenew_xml/war/index1.xml" turns "<Type>File</Type>" into
	 * "<Type>ringtonenew_xml/war/index1.xml</Type>", which getsearchInit stores as the path. An
	 * IOException from the zip reaches getlist; a failure writing search.xml is only printed.
	 */
	public void Unzip(String zipFile,String destination) throws IOException 
	{
		StringBuffer sb =new StringBuffer();
		ZipFile zip = new ZipFile(zipFile);
		Enumeration <?>en = zip.entries();
		ZipEntry entry;
		InputStream input;
	
		String filePathAndName ;
		File file;
		
		BufferedOutputStream bos; 
		int length;
		
		byte [] buffer = new byte [8192];
		try {
		while (en.hasMoreElements()) 
		{
			// Directory entries are skipped; their folders are created as files need them.
			entry = (ZipEntry) en.nextElement();
			
			if(entry.isDirectory())
			{
			}
			else
			{ 
				 // An entry such as "../x.xml" resolves outside destination and is skipped.
				 file = new File(destination, entry.getName());
				 if (!isInsideFolder(new File(destination, ""), file))
				 {
					 continue;
				 }

				 input = zip.getInputStream(entry);
				 if(!file.getParentFile().exists())                   
					 file.getParentFile().mkdirs();
							   
				  bos = new BufferedOutputStream(new FileOutputStream(file));
				  try {
				   while ((length = input.read(buffer)) != -1)  
				   {
					    bos.write(buffer, 0, length);
				   }
				  } finally {
				   // The output stream is closed even when reading the entry fails.
				   bos.close();		  
				  }
				   input.close();
					   success = true;
				   //获取文件的绝对路径
					String strName=file.getAbsolutePath();
					System.out.println("--96-:"+strName);
					//获取文件内容字符串
					String strCont=FileUtil.readTxt(strName, "utf-8");
				
			
				   // Every occurrence of "File" is replaced, including ones inside names.
				   strCont=strCont.replace("File",entry.toString());
			
				   sb.append(strCont);
				}
		}
		} finally {
			// The zip is closed whether or not extraction throws.
			zip.close();
		}
			   
			  // Written only after all entries are read, so search.xml holds every index back to
			  // back.
			  filePathAndName = destination + searchname;
			 		 
	          try {
		    	  
		          FileUtil.createFile(filePathAndName,sb.toString());
		    
		      } catch (Exception e) {
		    	
	           e.printStackTrace();  
		      
	          }
	}
	
	/**
	 * Compares canonical paths, so "." and ".." are resolved first. The trailing separator keeps
	 * "/tmp/ab/x" from counting as inside "/tmp/a".
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Back opens SingleAdActivity and closes this screen.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(this, SingleAdActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The shared player is released here and cannot be used afterwards.
	 */
	@Override
	protected void onDestroy() {
		mMediaPlayer.release();
		super.onDestroy();
	}

	/**
	 * Fetches the index zip like getlist and then shows the given dialog, if any.
	 */
	class ShowDialog extends AsyncTask<Object, Object, Object> {

		private ProgressDialog dialogIn;

		public ShowDialog(ProgressDialog dialog) {
			dialogIn = dialog;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {
			super.onPostExecute(strtxt);
		}

		/**
		 * Same URL derivation as getlist: url_root's parent folder + "ringtonenew_xml.zip"; the
		 * download is skipped when a file already exists at the zip path.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			String strZipFile = getString(R.string.url_root);
			Log.v("zxl", "strZipFile input" + strZipFile);
			if (strZipFile.endsWith("/")) {
				strZipFile = strZipFile.substring(0, strZipFile.length() - 1);
			}
			strZipFile = strZipFile.substring(0, (strZipFile.lastIndexOf("/") + 1));
			Log.v("zxl", "strZipFile output" + strZipFile);
			strZipFile = strZipFile + "ringtonenew_xml" + ".zip";
			String strZipDest = RingUtil.getZipFilePath();
			Log.v("zxl", "strZipDest output = " + strZipDest);
			if (!FileUtil.fileExist(strZipDest)) {
				Log.v("zxl", new Date().getTime() + " getWebFile started = " + strZipDest);
				MainActivity.getWebFile(strZipFile, strZipDest);
				Log.v("zxl", new Date().getTime() + " getWebFile ended = " + strZipDest);
			}
			if (dialogIn != null) {
				dialogIn.show();
			}
			return true;
		}
	}
	
	/**
	 * Parameters are the remote URL, the local file path and the count as a string. The download
	 * is registered in mThreadsList so cancel and back can stop it, and a separate thread polls
	 * its progress.
	 */
	class QueryImgTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object...arrParams) {
			// Set before message 8 is sent, since that message shows the dialog only while this
			// flag is true.
			bIndownload = true;
			String bookFolderTMP;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
				bookFolderTMP = "/sdcard/ThirdRing/tmp/" ;
			}else {
				bookFolderTMP = "/data/ThirdRing/tmp/" ;
			}			
			int startThread = Integer.parseInt((String) arrParams[2]); 
			
			System.out.println(arrParams[0]);
			System.out.println(arrParams[1]);
			System.out.println(bookFolderTMP);
			
			final String strObj = (String)arrParams[1];
		
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1],bookFolderTMP);
			
			// Registered before starting, so stopAllThreads can reach it right away.
			mThreadsList.add(multiDownload);
			
			multiDownload.start();
			
			myHandler.sendEmptyMessage(8);

			//下载进度条刷新
			Thread tdDownload = new Thread(new Runnable() {

				public void run() {
					long lTimeCurrent = new Date().getTime();
					
					// Polls every 200 ms. The loop ends at 100 percent, when the cancel button
					// clears bIndownload, or when the download gave up.
					while ( multiDownload.getPercntInt() < 100 && bIndownload && multiDownload.isAlive()) {
						try {
							Thread.sleep(200);
							// Called directly from the polling thread, so it only posts messages.
							onProgressUpdate(multiDownload.getPercntInt());
							
						} catch (InterruptedException e) {
							// MyHandler has no case for -1, so this message changes nothing on
							// screen.
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}

					} //wile over

					// Success needs 100 percent with the flag still set: message 6 carries the
					// local path and leads to DownloadFinished. Anything else posts -2, which
					// closes the dialog.
					Message m = new Message();
					if (multiDownload.getPercntInt() == 100 && bIndownload ) {
						m.what = 6;
						m.obj = strObj;
					} else {
						m.what = -2;
						dialogs.dismiss();
					}
					myHandler.sendMessage(m);
				}

			});
			tdDownload.start();
			return true;
		}

		/**
		 * Posts the percent as text, for example "42%", which message 8 shows as "Loading 42%".
		 */
		protected void onProgressUpdate(int iPercent) {
			if (!bIndownload) {
				dialog.dismiss();
			} else {
				Message m = new Message();
				m.what = 8;
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}

	}
	
	
	
	 

	 /**
	  * Downloads one category icon, stores it as a PNG under ico_img named after the last URL
	  * segment, then posts message 4 to show it.
	  */
	 class MyTask extends AsyncTask<Object, Object, Object>{
			
			private ImageView	mImageView;
			
			public MyTask(ImageView iv) {
					mImageView	=	iv;
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			protected void onPostExecute(final String strtxt) {
				
				super.onPostExecute(strtxt);
			}

			@Override
			protected Object doInBackground(Object... params) {
				// 同时最多两个图标下载
				while (mitotals >= 2) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Counted up only after the wait above and down again after the file is written.
				++mitotals;

				// Runs on the task's background thread; may return null.
				final Bitmap bmp = getHttpBitmap((String) params[0]);
				
				String localIco = RingUtil.getRootPath() + "/ThirdRing/ico_img/";
				
				if (!FileUtil.fileExist(localIco)) {
					try {
						FileUtil.createFolder(localIco);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				String localFileName = (String)params[0];
				localFileName = localFileName.substring(localFileName.lastIndexOf("/") + 1); 
				Log.v("zxl", "localFileName =  " + localFileName);
				
				File file = new File(localIco + localFileName);
				try {
					FileOutputStream fos = new FileOutputStream(file);
					// With a null bitmap the file is still created but left empty; getView treats
					// a zero-length file as missing, deletes it and downloads again.
					if (bmp != null) {
						bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					}
					fos.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Log.v("zxl", "localFilePath =  " + localIco + localFileName);
				
				// Message 4 changes the ImageView, so it goes through MyHandler to the main
				// thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 4;
						MyObject myObject = new MyObject();
						myObject.iv = mImageView;
						myObject.bmp = bmp;
						msg.obj = myObject;
						myHandler.sendMessage(msg);						
					}
				}).start();
				
				--mitotals;
				return true;
		}
			
		

	}
	 
	 /**
	  * Pairs the target view and the bitmap for message 4.
	  */
	 class MyObject{
			ImageView iv;
			Bitmap bmp;
		}

	 /**
	  * Codes: -2 and 9 close the download dialog; 1 and 2 show and close the loading dialog; 3
	  * redraws the grid; 4 sets an icon; 5 starts its animation; 6 ends a download; 7 and 10 show
	  * and close the streaming dialog; 8 shows download progress; 11 redraws the search list; 12
	  * and 13 swap play and pause; 20 runs a search; 30 binds its results.
	  */
	 class MyHandler extends Handler {
			/**
			 * 关闭进度条
			 * */
			private void dismissMyDialog() {
				sendEmptyMessage(9);
			}
			private void notifyDataSetChanged() {
				Message localMessage = new Message();
				localMessage.what = 6;
				sendMessage(localMessage);
			}

			/**
			 * 显示进度条
			 * 
			 * */
			private void showMyDialog() {
				sendEmptyMessage(8);
			}
			
		
			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) 
				{
						case -2:{
							dialogs.dismiss();
							break;
						}
						case 1:{
							if (dialog != null) {
								dialog.show();
							}
							break;
						}
						case 2:{
							if (dialog != null) {
								dialog.dismiss();
							}
							break;
						}
						case 3:{
							mAdapter.notifyDataSetChanged();
							break;
						}
						case 4:{
				
							MyObject myObject = (MyObject) msg.obj;
							// The background is the animation set in getView, so the cast holds
							// for grid icons.
							AnimationDrawable animDrawable = (AnimationDrawable) myObject.iv.getBackground();
							if (animDrawable.isRunning()) {
								animDrawable.stop();
							}
							if(myObject.bmp != null) 
							{
								myObject.iv.setImageBitmap(myObject.bmp);
								// Drops the bitmap reference once the view holds it.
								myObject.bmp = null;
							}
							break;
						}
						case 5:{
							ViewHolders vh = (ViewHolders)msg.obj;
							AnimationDrawable frame = (AnimationDrawable) vh.iv_img_cat.getBackground();
							if (frame != null) {
								frame.start();
							}
							break;
						}
						case 6:{
							if (dialogs != null) {
								dialogs.dismiss();
								Toast toast = Toast.makeText(CategoryActivity.this, R.string.tip_download_end, 2000);
								toast.setGravity(Gravity.BOTTOM, 0, 0);
								toast.show();
								// Uses mStrCurFile at this moment; if play or download on another
								// row changed it meanwhile, the dialog acts on that row's file.
								DownloadFinished();
							}
							break;
						}
						case 7:{
							if (mStreamingProgressDlg != null) {
								mStreamingProgressDlg.show();
							}
							break;
						}
						case 8:{
							if (dialogs != null) {
								if(bIndownload)
								{
									// obj is the percent text from onProgressUpdate.
									dialogs.setMessage("Loading " + msg.obj);
									dialogs.show();
								}
							}
							break;
						}
						case 9:{
							if (dialogs != null) {
								dialogs.dismiss();
							}
							break;
						}
						case 10:{
							if (mStreamingProgressDlg != null) {
								mStreamingProgressDlg.dismiss();
							}
							break;
						}
						case 11:{
							updateAdapter();
							break;
						}
						
						// Both button swaps use the list view as a shared lock.
						case 12:{
							synchronized(lv_search)
							{
								ViewHolder vhs = (ViewHolder)msg.obj;
								vhs.btn_pause.setVisibility(View.VISIBLE);
								vhs.btn_play.setVisibility(View.GONE);	
							}
							break;
						}
						case 13:{
							synchronized(lv_search)
							{
								ViewHolder vhs = (ViewHolder)msg.obj;
								vhs.btn_pause.setVisibility(View.GONE);
								vhs.btn_play.setVisibility(View.VISIBLE);	
							}
							break;
						}
						// Search reads only searchIndex, so both sets of lists are emptied before
						// the search lists are refilled.
						case 20:{
								// Runs on the main thread with searchInput set by getsearchresult.
								musname.clear();
								muspath.clear();
								mussize.clear();
								mustime.clear();
								scmusname.clear();
								scmuspath.clear();
								scmussize.clear();
								scmustime.clear();
								// 搜索内容按字面匹配
								String strRex2 = "\\|.*"+Pattern.quote(searchInput)+".*"+".mp3\\|\\|"+"(.+?)\\|\\|\\|(.+?)\\|\\|\\|\\|(.+?)\\|\\|\\|\\|\\|(.+)";
						
								String[] sPArray2 = new String[] { "SCNAME", "SCPATH", "SCSIZE", "SCDURATION" };
								// The input is quoted, so it matches literally. For input "oo" the
								// line "|boom.mp3||boom.mp3|||P||||12|||||3" gives groups
								// boom.mp3, P, 12 and 3. The name must end with "mp3" after any
								// one character just before "||".
								mSearchLists=	PathToGetDate.getReg(1,searchIndex.toString(), strRex2, sPArray2);
								System.out.println("------79-------"+mSearchLists.size());
								Log.v("test22", "getsearchresult mSearchLists.size() = " + mSearchLists.size());
								// Fills the scmus* lists in match order, so row i shows match i.
								getList(mSearchLists,sPArray2,1);
							
						
							break;
							}
						case 30:
						     {
							  // A new adapter is bound after message 20 has filled the lists, so
							  // its first count reads the new results.
							  scAdapter = new ScrAdapter();					
							  lv_search.setAdapter(scAdapter);
							  scAdapter.notifyDataSetChanged();
							  break;
						   }
						default:
							break;
				}
				super.handleMessage(msg);
			}
		}
		
		
		 /**
		  * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
		  * thread, so getlist's downloads and file work stay off the main thread.
		  */
		 private class LoadAsyncTask extends AsyncTask<Object, Object, Object>{

			@Override
			protected Object doInBackground(Object... params) {
				getlist();
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// Hides the inline bar; since iBackgroundLoad is still 1, initView then skips the
				// loading dialog.
				sendMessage(LOAD_FINISH);
				initData();
			
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Marks a resume load so initView shows the inline bar instead of the dialog.
				iBackgroundLoad=1;
				sendMessage(LOAD_START);
			}

			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
			}
			
		}
	 
	 /**
	  * Draws search results from the scmus* lists.
	  */
	 class ScrAdapter extends BaseAdapter
	   {
		   private 	ViewHolder holder;
		   
		   public ScrAdapter(){}
		   
		   /**
		    * The count comes from the names list alone; the other three lists grow with it.
		    */
		   public int getCount(){
			   System.out.println("===============scmusname.size()==============="+scmusname.size());
			   Log.v("test22", "ScrAdapter scmusname.size() = " + scmusname.size());
			   return scmusname.size();
		   }
		   
		   public long getItemId( int position){
			   return position;
		   }
		   
		   public Object getItem(int position){
			   System.out.println("===============scmusname.size()==============="+scmusname.size());
			   return scmusname.get(position);
		   }
		   
		 
		    	
  /**
   * Listeners are set on every bind because a recycled row can show a different position.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			   
			if (convertView == null)
			{
				System.out.println("403");
				holder = new ViewHolder();
				convertView = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.rings_library_item, null);
				
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_ico);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_ring_title);
				holder.tv_length = (TextView) convertView.findViewById(R.id.tv_ring_length);
				holder.tv_size = (TextView) convertView.findViewById(R.id.tv_ring_size);
				holder.btn_play = (ImageButton) convertView.findViewById(R.id.btn_play);
				holder.btn_pause = (ImageButton) convertView.findViewById(R.id.btn_pause);
				holder.btn_download = (ImageButton) convertView.findViewById(R.id.btn_download);
				
				convertView.setTag(holder);
			}
			else
			{
				System.out.println("--422-");
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Each search map added one value to every scmus* list, so the same position indexes
			// mSearchLists and all four lists.
			HashMap<String, String> ring = getElements(position);
			
			System.out.println("379:"+ring);
			if (ring != null) {
				
					holder.tv_title.setText(scmusname.get(position));
				holder.tv_length.setText(mResources.getString(R.string.txt_fileduration) + ": " + scmustime.get(position) + "s");
				holder.tv_size.setText(mResources.getString(R.string.txt_filesize) + ": " + scmussize.get(position) + "kb");
				
				holder.btn_download.setOnClickListener(new buttonListener(holder, position));
				
				// Only the row at mCurPlayPos shows pause; every other row shows play.
				if (mCurPlayPos != position) {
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
		 * Remembers the row's holder and position for its play, pause and download buttons.
		 */
		class buttonListener implements View.OnClickListener {

			private ViewHolder viewHolder;
			private int position;
			
			public buttonListener(ViewHolder vh, int pos) {
				viewHolder = vh;
				position = pos;
			}

			/**
			 * The clicked view's id decides the action, since one listener class serves all three
			 * buttons.
			 */
			public void onClick(View view) {

				int vid = view.getId();
				if (vid == viewHolder.btn_play.getId() )
				{
					// Setting the position before the redraw makes this row show pause at once.
					mCurPlayPos = position;
					updateAdapter();
					
					getElements(position);
										
					System.out.println("---CategoryActivity-501--:"+scmuspath.get(position).replaceAll("ringtonenew_xml", "").replaceAll("index1.xml", ""));
					// Same URL as onPlay builds: url_root + path with "ringtonenew_xml" and
					// "index1.xml" removed + name.
					mStrCurFile = mResources.getString(R.string.url_root) + scmuspath.get(position).replaceAll("ringtonenew_xml", "").replaceAll("index1.xml", "") + scmusname.get(position);
					
					updateView(); 
					// The streaming dialog opens before the worker thread prepares the stream.
					myHandler.sendEmptyMessage(7);
					onPlay(viewHolder, position);
					
				}
				else if (vid == viewHolder.btn_pause.getId())
				{
					mCurPlayPos = -1;
					// Keeping the paused row lets play() resume it.
					mLastPausePos = position;
					updateAdapter();
					updateView(); 
					onPause(viewHolder,position);
				}
				else if (vid == viewHolder.btn_download.getId() ) 
				{					
					// Playback is stopped and both positions reset before the download starts.
					mCurPlayPos = -1;
					mLastPausePos = -1;
					mMediaPlayer.stop();
					mMediaPlayer.reset();		        
					updateAdapter();
					
					getElements(position);					
					mStrCurFile = mResources.getString(R.string.url_root) + scmuspath.get(position).replaceAll("ringtonenew_xml", "").replaceAll("index1.xml", "") + scmusname.get(position);
					// mStrCurFile keeps this URL for DownloadFinished and the ringtone dialog.
					onDownload(mStrCurFile);
				}
			}
		}
		}
	 
	 /**
	  * Views of one search row; messages 12 and 13 receive it to swap the buttons.
	  */
	 public final class ViewHolder {

			public ImageView iv_img;
			public TextView tv_title;
			public TextView tv_length;
			public TextView tv_size;
			public ImageButton btn_download;
			public ImageButton btn_play;
			public ImageButton btn_pause;
		}
	 
	 
	 /**
		 * 定义一个线程类，在后台播放歌曲
		 */
		 class MyPlayerThread extends Thread {
			/**
			 * URL set by setMP3 before each start or run call.
			 */
			private String mstrMP3;
			
			public MyPlayerThread() { }
			
			public void setMP3(String strmp3) {
				mstrMP3 = strmp3;
			}
			
			@Override
			public void run() {
				try {
					System.out.println("play mp3=" + mstrMP3);
					// reset, setDataSource, prepare and start must run in this order; prepare
					// blocks until the stream is ready, so this runs off the main thread.
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(mstrMP3);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				} 
				catch (Exception e) {
					// Nothing plays: the streaming dialog closes and the row shows play again.
					e.printStackTrace();
					mCurPlayPos = -1;
					myHandler.sendEmptyMessage(10);
					myHandler.sendEmptyMessage(11);
				}
			}
		};
	 
	 
}
