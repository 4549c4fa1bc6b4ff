/*
 * Records microphone audio while the record button is held and saves it as a timestamped .3gp file
 * in the record folder. It also lists saved recordings seven to a page, with play, pause and a
 * quick-action menu per row. Pressing starts a MediaRecorder through initDialogAndStartRecord and
 * record, and shows an indicator dialog whose image ObtainDecibelThread updates through
 * volumeHandler. Releasing stops the recorder, and a take under two seconds is deleted.
 * getLocalRings rebuilds mList from disk and sets miPageTotal, updateView clamps miPageIndex, and
 * the adapter reads the current page through getSize and getElement. Playback runs in
 * playAudioTask, which owns mPlayer, while mMediaPlayer mainly reads file durations.
 */
package com.calvemex.warsound.recorder;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvemex.warsound.ActionItem;
import com.calvemex.warsound.ChooseContactActivity;
import com.calvemex.warsound.QuickActionActivity;
import com.calvemex.warsound.R;
import com.calvemex.warsound.cut.RingdroidEditActivity;
import com.calvemex.warsound.menu.ExitService;
import com.calvemex.warsound.recommended.SingleAdActivity;
import com.ralvilin.util.OtherUtil;
import com.ralvilin.util.RingInfo;
import com.ralvilin.util.RingUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Holds two groups of state in one activity: recording (mediaRecorder, path, thread, isruning, the
 * time fields) and the paged list (mList, miPageIndex, miPageTotal, pAudio, mPlayer).
 */
public class Recordforpress extends Activity{
	Button bt_start;	//开始
	Button save;		//录音界面保存按钮
	Button unsave;		//录音界面返回按钮
	RelativeLayout buttons; 	//录音界面保存和取消界面

	TextView press_re; //没有录音时的提示

	private ProgressDialog dialog;
	RelativeLayout amin; //动画布局
	AnimationDrawable animationDrawable; //帧动画
	private MediaRecorder mediaRecorder= null;	//多媒体录制声音
	/**
	 * Set by record() to the file being written. Unsave, the too-short check and ACTION_CANCEL
	 * each delete whatever this names, so it must always point at the latest recording.
	 */
	public String path="";	//保存录音地址
	
	/**
	 * Static so the static ShowVolumeHandler can reach it; initDialogAndStartRecord replaces it
	 * with a new ImageView for every recording.
	 */
	private static ImageView view;  //就是那个显示录音动画的view
	/**
	 * onCreate creates this folder with mkdir, which makes only the last folder, so its parent
	 * must already exist. record() builds the same path from getExternalStorageDirectory, and
	 * getLocalRings lists it via RingUtil.getRootPath.
	 */
	private static final String ALBUM_PATH =   //保存的地址
		Environment.getExternalStorageDirectory() + "/ThirdRing/record/";
	private Dialog recordIndicator;
	private ObtainDecibelThread thread;
	private Handler volumeHandler;
	/**
	 * Indexed by the message what value 0 to 5 that ObtainDecibelThread sends, from the quietest
	 * level to the loudest.
	 */
	private static int[] res = new int[] {
		R.drawable.mic_0, R.drawable.mic_1, R.drawable.mic_2, R.drawable.mic_3, R.drawable.mic_4, R.drawable.mic_5
		
	};
	
	/**
	 * ACTION_UP stops the recorder and measures the take only when this is true; record() sets it
	 * only after start() succeeded.
	 */
	private boolean isruning = false;	//是否在录音，true是，false不在录音
	private SoundPool sp;  //声音池
	private int music;	//声音开始id
	private int music1; //声音结束id
	
    /**
     * Held time in whole seconds, compared with MIN_INTERVAL_TIME in ACTION_UP.
     */
    long cha; //时间差
    long time1; //录音开始时间
    long time2, time3;	
    Date mdata1,mdata2,mdata3; //用来形成时间差

	/**
	 * 默认构造方法，初始化列表和播放相关的成员
	 */
	public Recordforpress() {
		// onCreate uses mList, mAdapter and mMediaPlayer before anything else, so they are built
		// here rather than in onCreate.
		miPageIndex = 0;
		miPageTotal = 0;
		mbPause = false;
		mList = new ArrayList<RingInfo> ();
		mAdapter = new MyAdapter();
		mMediaPlayer = new MediaPlayer ();
		mHandler = new MyHandler();
		mQuickAction = null;
		runnable = new LocalRunnable();
	}
	/**
	 * 构造方法
	 * @param context
	 */
	public Recordforpress(Context context) {
		// Only builds volumeHandler; the list and player fields set by the no-argument constructor
		// stay unset on this path.
		inits();
	}
	/**
	 * 初始化
	 */
	private void inits() {
		// Created on the thread that calls inits, which is the UI thread when called from
		// onCreate, so ObtainDecibelThread's messages change the view there.
		volumeHandler = new ShowVolumeHandler();	//界面更新handler
	}
	/**
	 * 更新音量图片展示
	 */
	static class ShowVolumeHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			System.out.println("---217----"+msg);
			// msg.what must be 0 to 5, or the res lookup throws.
			view.setImageResource(res[msg.what]);
		}
	}
	
	/**
	 * 销毁时关闭播放器
	 */
	@Override
	protected void onDestroy() {
    	// Releases both players and the sound pool; sp exists only if onCreate ran.
    	if ( mMediaPlayer.isPlaying() )
    	{
    		mMediaPlayer.stop();
    	}
    	mMediaPlayer.release();
    	if (mPlayer != null) {
    		mPlayer.release();
    	}
    	sp.release();
		super.onDestroy();
	}
	/**
	 * 停止时停止播放器
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Only mMediaPlayer is stopped here; playback in mPlayer is stopped by onPause through
		// stopRingPlay.
		if(mMediaPlayer!=null){
			mMediaPlayer.stop();
		}
	}
	
	/**
	 * 暂停时暂停播放
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopRingPlay();
	}
	/**
	 * 恢复时刷新列表
	 */
	@Override
	protected void onResume() {
		// The first resume after onCreate skips the reload because onCreate already loaded the
		// list. Later resumes rebuild it from disk, since the cutter, contact picker or another
		// app may have changed the files.
		if ( mbResume ){
			runnable.run();
		} else {
			mbResume = true;
		}
		if ( dialog != null ){
			dialog.dismiss();
		}
		super.onResume();
	}


	/**
	 * 停止录音的方法
	 */
	private void stopRecording() {
		// The polling thread is told to stop before the recorder is released, so it stops reading
		// amplitudes first. stop() throws IllegalStateException when the recorder never started;
		// that is caught, so release() still runs and the field is cleared.
		if(thread != null) {
			thread.exit();	
			thread = null;
		}
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		ExitService.addActivity(this);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.recordforpress);
        /* ensure ringtone album directory is exist */
        File f = new File(ALBUM_PATH);	//创建录音保存文件夹
        // mkdir creates only the last folder; when it fails, record()'s prepare() fails and its
        // catch block reports it.
        if (!f.exists()) {
            f.mkdir();
        }
		mIsPlaying = false;
		buttons = (RelativeLayout)findViewById(R.id.buttons); //保存取消页面
		save = (Button)findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The recording is already on disk, so saving only hides the choice and reloads
				// the list.
				buttons.setVisibility(View.GONE);
				refreshListView();
			}		
			});
		unsave = (Button)findViewById(R.id.unsave);
		unsave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttons.setVisibility(View.GONE);
				// Discarding removes the file at path, the take just finished.
				File file = new File(path);
				file.delete();
			}
		});
		press_re = (TextView)findViewById(R.id.press_re);
		
		// Up to 10 streams on the system stream. load() is asynchronous, so a beep can be silent
		// if the button is pressed before loading ends.
		sp=new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);//创建一个声音池
		
		music=sp.load(this, R.raw.beg, 1); //加载声音
		music1=sp.load(this, R.raw.end, 1);	//一样

		dialog = new ProgressDialog(this);
		// Builds volumeHandler on the UI thread before any recording can start.
		inits();
		
		String strText = this.getResources().getString(R.string.txt_loading);
		
	    
		amin = (RelativeLayout)findViewById(R.id.amin);
		dialog.setMessage(strText);
		// init must run before setAdapter, because it looks up mLvRing.
		init();	//设置监听开关
		mLvRing.setAdapter(mAdapter);

		bt_start = (Button)findViewById(R.id.start);	//录音按钮
		bt_start.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false at the end lets the button's own touch handling run as well.
				int n=event.getAction();
				switch(n){
				case MotionEvent.ACTION_DOWN:

					sp.play(music, 1, 1, 0, 0, 1);	//播放开始音

					amin.setBackgroundResource(R.anim.animation1); //背景帧动画
					animationDrawable = (AnimationDrawable) amin.getBackground();
					animationDrawable.start();
					bt_start.setBackgroundResource(R.drawable.recordbutton_p);
					
					int duration=0;
					for(int i=0;i<animationDrawable.getNumberOfFrames();i++){
				     duration=duration+animationDrawable.getDuration(i);
					}
					// record() builds a recorder only when the field is null, so it is cleared
					// here to force a fresh one for this press.
					mediaRecorder = null;
					mdata1 = new Date();	//开始时间
					time1 = mdata1.getTime();
					initDialogAndStartRecord();
					break;
				case MotionEvent.ACTION_UP:
                    buttons.setVisibility(View.VISIBLE);
					sp.play(music1, 1, 1, 0, 0, 1);	//播放结束音
					animationDrawable.stop();
					amin.setBackgroundResource(R.drawable.corner);
					bt_start.setBackgroundResource(R.drawable.recordbutton);
					// Dismissing the indicator fires onDismiss, which calls stopRecording; the
					// block below also stops the recorder directly.
					recordIndicator.dismiss();
					if(isruning){
						if(mediaRecorder != null){
							try{
								mediaRecorder.stop();
								mediaRecorder.release();
								mediaRecorder = null;								
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						mdata2 = new Date();
						time2 = mdata2.getTime();		//结束时间
						// Integer division of milliseconds: 1999 ms gives 1, which is below 2, so
						// the take is deleted; 2000 ms gives 2 and it is kept.
						cha =(time2-time1)/1000;	//结束
					}
					
					if(cha<MIN_INTERVAL_TIME){						//小于2秒弹出提示语并删除录音
						Toast.makeText(Recordforpress.this, getResources().getString(R.string.timetoshort), Toast.LENGTH_SHORT).show();
						File file = new File(path);
						file.delete();
					}
					break;
				case MotionEvent.ACTION_CANCEL: //触摸被取消，丢弃录音
					// A cancelled touch always discards the take: stopRecording ends polling and
					// the recorder, then the file at path is deleted.
					stopRecording();
					recordIndicator.dismiss();
					if (mediaRecorder != null) {
						mediaRecorder.stop();
						mediaRecorder.release();
						mediaRecorder = null;
					}
					File file = new File(path);
					file.delete();
					break;
				}
				
				return false;
			}


			
		});
		// Exceptions from the first load are swallowed, so the screen still opens when the folder
		// cannot be read.
		try {
			getLocalRings();	//取得保存在本地的录音文件
			updateView();
		} catch (Exception e) {
		}


	}
	/**
	 * 停止进行录音
	 */
	private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			stopRecording();
		}
	};
	/**
	 * 开始进行录音
	 */
	private void initDialogAndStartRecord() {
		recordIndicator = new Dialog(this, R.style.like_toast_dialog_style);// 形成对话框
		view = new ImageView(this);
		view.setImageResource(R.drawable.mic_1);	//设置录音时背景
		recordIndicator.setContentView(view, new WindowManager.LayoutParams(	
				WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));	
		recordIndicator.setOnDismissListener(onDismiss);
		recordIndicator.getWindow().getAttributes().gravity =  Gravity.CENTER;
		// record() runs before show(); when it fails it returns early, the indicator still
		// appears, and ACTION_UP dismisses it.
		record();
		recordIndicator.show();

	}
	/**
	 * 用于刷新文件列表
	 */
	protected void refreshListView(){	
		getLocalRings();
		updateView();
		mAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * In seconds, matching cha.
	 */
	private final static int MIN_INTERVAL_TIME = 2;	//最小说话时间
	/**
	 * 进行录音
	 */
	public void record(){
		
		// Builds and starts a recorder only when none exists; callers clear the field first.
		if(mediaRecorder ==null){
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);	//设置音频来源
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);//设置输出格式
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);//修改编码格式
			//修改保存名，按日期保存
			 SimpleDateFormat formatter   =   new   SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");       
			 Date   curDate   =   new   Date(System.currentTimeMillis());
			 String   str   =   formatter.format(curDate);  	
	         System.out.println("-----\ufffd\ufffd\ufffd\ufffd\ufffd\u05b7----"+ Environment.getExternalStorageDirectory().getPath()+"/ThirdRing/record/"+ str+"\u00bc.mp3");
			 path  =  Environment.getExternalStorageDirectory().getPath()+"/ThirdRing/record/"+ str+getResources().getString(R.string.lv)+".3gp"; //指定路径,注意要先在sdcard上创建该文件夹
			mediaRecorder.setOutputFile(path);
			try
			{
				mediaRecorder.prepare(); //准备录制
				mediaRecorder.start();
			}
			catch(Exception e)
			{
				// Nothing records: the recorder is let go and no level is polled.
				e.printStackTrace();
				mediaRecorder.release();
				mediaRecorder = null;
				Toast.makeText(this, R.string.record_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			// Polling starts only after start() succeeded, because getMaxAmplitude needs a started
			// recorder.
			thread = new ObtainDecibelThread();
			thread.start();
			isruning = true;
		}

	}
	/**
	 * 动态更新录音背景
	 */
	private class ObtainDecibelThread extends Thread { 
		/**
		 * volatile so exit(), called from the UI thread, is seen by this loop.
		 */
		private volatile boolean isrunning = true;
		public void exit() {
			this.isrunning = false;
		}
		
		public void run() {
			while(isrunning) {
				try {
					Thread.sleep(200);	//每个200毫秒改变一次
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Checked again after the sleep because exit() or stopRecording() may have run
				// while this thread slept. The UI thread can still release the recorder before
				// the read, which then ends the polling.
				MediaRecorder recorder = mediaRecorder;
				if (recorder == null || !isrunning) {
					break;	
				}
				int x;
				try {
					x = recorder.getMaxAmplitude();
				} catch (IllegalStateException e) {
					break;
				}
				if (x != 0) {
					// f is 10 times log10 of the peak. For example, 5 gives 6 and level 0, 1000
					// gives 30 and level 2, and 32767 gives 45 and level 5. A zero peak is
					// skipped, which also avoids log(0).
					int f = (int) (10 * Math.log(x) / Math.log(10));
					if (f < 10)
						volumeHandler.sendEmptyMessage(0);
					else if (f < 26)
						volumeHandler.sendEmptyMessage(1);
					else if (f < 32)
						volumeHandler.sendEmptyMessage(2);
					else if (f < 38)
						volumeHandler.sendEmptyMessage(3);
					else if (f < 44)
						volumeHandler.sendEmptyMessage(4);
					else 
						volumeHandler.sendEmptyMessage(5);			
				}
			}	
		}	
	}

/**
 * Zero-based page shown; page buttons change it and updateView clamps it to 0 through miPageTotal
 * minus 1.
 */
private int miPageIndex; // page index
/**
 * Page count set by getLocalRings from mList's size.
 */
private int miPageTotal;
	
	/**
	 * Rows per page; getSize, getElement, setElement and calcTotalPages all divide by it.
	 */
	private static final int NUMPERPAGE = 7;


	private LocalRunnable runnable;
    private boolean mbResume = false;
    
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    private ListView mLvRing;
    
    private boolean mbPause;
    private ArrayList<RingInfo> mList;
    private MyAdapter mAdapter;
    private MediaPlayer mMediaPlayer;
    private MyHandler mHandler;
    
    /**
     * Kept so an open menu can be dismissed before another opens, and so each action can close it.
     */
    private QuickActionActivity mQuickAction;
    @Override
	public void onBackPressed() {
		  // Back opens SingleAdActivity and finishes this screen instead of simply closing it.
		  Intent i=new Intent();
		  i.setClass(this, SingleAdActivity.class);
		  startActivity(i);
		  finish();
	}
    
	private void init()
	{
		mBtnPrev = (ImageButton)findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton)findViewById(R.id.btn_next);
		mLvRing = (ListView)findViewById(R.id.lring);
		
		
		mBtnPrev.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				stopRingPlay();
				// May go below 0 for a moment; updateView clamps it back, so pressing previous on
				// page 0 stays on page 0.
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
			
		});
		
		mBtnNext.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				stopRingPlay();
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
			
		});
		
		mLvRing.setOnItemClickListener( new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Log.v("zxl", position + "clicked!");
				
			}
			
		});
		
		// Reset on completion so the same player can take another data source.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					mMediaPlayer.reset ();
				} catch(Exception e){}
				
			}
			
		});
	}
	
	/**
	 * Runs on the UI thread. what 0 stops and resets mMediaPlayer; what 1 and 2 swap a row's play
	 * and pause buttons, with the ViewHolder passed as msg.obj.
	 */
	class MyHandler extends Handler{

		public MyHandler() {
			super();
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				if ( mMediaPlayer.isPlaying () )
					mMediaPlayer.stop();
				mMediaPlayer.reset ();
				break;
			case 1:
			{
				ViewHolder vh = (ViewHolder)msg.obj;
				vh.btn_play.setVisibility( View.GONE );
				vh.btn_pause.setVisibility( View.VISIBLE );
			}
				break;
			case 2:
			{
				ViewHolder vh = (ViewHolder)msg.obj;
				vh.btn_play.setVisibility( View.VISIBLE );
				vh.btn_pause.setVisibility( View.GONE );
			}
				break;
			}
			super.handleMessage(msg);
		}

		
	}
	
	/**
	 * Wraps refreshListView so it can be passed to runOnUiThread from playAudioTask.
	 */
	class LocalRunnable implements Runnable
    {

		@Override
		public void run() {
	    	refreshListView ();
		}
    }
	
	/**
	 * Caches a row's child views; stored as the row's tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder
	{
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_length;
		public TextView tv_size;
		public ImageButton btn_play;
		public ImageButton btn_pause;
		public ImageButton btn_set;
	}
	/**
	 * 显示列表时的适配器
	 */
    class MyAdapter extends BaseAdapter{

    	/**
    	 * Reassigned on every getView. buttonListener compares clicked ids with its buttons, which
    	 * works because every row inflates the same layout and so carries the same ids.
    	 */
    	private ViewHolder holder;
    	
		public MyAdapter()
		{
		}
		@Override
		public int getCount() {
			// Number of rows on the current page, not the whole list.
			return getSize ();
		}

		@Override
		public Object getItem(int iIndex) {
			return getElement (iIndex);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if ( convertView == null )
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(Recordforpress.this).inflate(R.layout.my_record_item, null);
				holder.iv_img = (ImageView)convertView.findViewById (R.id.iv_ico);
				holder.tv_title = (TextView)convertView.findViewById(R.id.tv_ring_title);
				holder.tv_title.setMovementMethod(ScrollingMovementMethod.getInstance());
				holder.tv_length = (TextView)convertView.findViewById(R.id.tv_ring_length);
				holder.tv_size = (TextView)convertView.findViewById(R.id.tv_ring_size);
				holder.btn_play = (ImageButton)convertView.findViewById (R.id.btn_play);
				holder.btn_pause = (ImageButton)convertView.findViewById (R.id.btn_pause);
				holder.btn_set = (ImageButton)convertView.findViewById (R.id.btn_set);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			RingInfo ring = (RingInfo)getElement (position);
			if ( ring != null )
			{
				holder.tv_title.setText( ring.strTitle );
				// Each bind prepares the file in mMediaPlayer to read its length, and shows an
				// empty length when that fails.
				holder.tv_length.setText( getResources ().getString (R.string.txt_fileduration) + getCurPlayerDuration (ring.strDir));
				holder.tv_size.setText( getResources ().getString (R.string.txt_filesize) + OtherUtil.FormatFileSize (ring.lFilesize) );
				holder.btn_set.setOnClickListener(new buttonListener(holder, position));
				
				// bPlayOn true means the row is idle and shows play; false marks the row now
				// playing, which shows pause.
				if ( ring.bPlayOn )
				{
					holder.btn_play.setVisibility( View.VISIBLE );
					holder.btn_play.setOnClickListener(new buttonListener(holder, position));
					holder.btn_pause.setVisibility( View.GONE );
				} else {
					holder.btn_play.setVisibility( View.GONE );
					holder.btn_pause.setVisibility( View.VISIBLE );
					holder.btn_pause.setOnClickListener(new buttonListener(holder, position));
				}
			}
			return convertView;
		}
		class buttonListener implements View.OnClickListener{

			private ViewHolder viewHolder ;
			private int position;
			public buttonListener(ViewHolder vh, int pos ){
				this.viewHolder = vh;
				this.position = pos;
			}
			@Override
			public void onClick(View view) {
				
				int vid = view.getId();
				System.out.println("----MainActivity.this.mStrCurFile------"+mStrCurFile);
				System.out.println("------MainActivity---768-----"+getElement(position));
				if ( vid == holder.btn_play.getId() )
				{
					RingInfo ring = (RingInfo)getElement (position);
					// setElement marks only this row as playing, because it first resets every
					// ring to idle. The row is redrawn, then onPlay starts a new task for
					// mStrCurFile.
					mStrCurFile = ring.strDir;
					setElement (position, false);
					updateView ();
		    		mAdapter.notifyDataSetChanged();
					onPlay (viewHolder, position);
				} else 
				if ( vid == holder.btn_pause.getId() )
				{
					setElement (position, true);
					updateView ();
		    		mAdapter.notifyDataSetChanged();
					onPause (viewHolder, position);
				} else
				if ( vid == holder.btn_set.getId() )
				{
					// Opening the menu stops any playback and marks the row idle first.
					if ( mMediaPlayer != null ){
						stopRingPlay ();
						setElement (position, true);
						updateView ();
			    		mAdapter.notifyDataSetChanged();
					}
					
					// Any menu still open is dismissed and replaced, anchored on the clicked view.
					if ( mQuickAction == null )
						mQuickAction = new QuickActionActivity (view);
					else
					{
						mQuickAction.dismiss ();
						mQuickAction = new QuickActionActivity (view);
					}
					
					ActionItem actionItem = new ActionItem();
					actionItem.setTitle( getResources ().getString (R.string.menu_ringtone) );
					actionItem.setIcon( getResources ().getDrawable (R.drawable.ringtone) );
					actionItem.setOnClickListener( new View.OnClickListener(){

						@Override
						public void onClick(View clickedView) {
							addAndSetRingtone (position, RingtoneManager.TYPE_RINGTONE);
							mQuickAction.dismiss();
						}

						
					} );
					
					ActionItem actionItem1 = new ActionItem();
					actionItem1.setTitle( getResources ().getString (R.string.menu_alarm) );
					actionItem1.setIcon(getResources ().getDrawable (R.drawable.alarm));
					actionItem1.setOnClickListener( new View.OnClickListener(){

						@Override
						public void onClick(View clickedView) {
							addAndSetRingtone (position, RingtoneManager.TYPE_ALARM);
							mQuickAction.dismiss();
						}

						
					} );

					ActionItem actionItem2 = new ActionItem();
					actionItem2.setTitle( getResources ().getString (R.string.menu_notification) );
					actionItem2.setIcon(getResources ().getDrawable (R.drawable.notification));
					actionItem2.setOnClickListener( new View.OnClickListener(){

						@Override
						public void onClick(View clickedView) {
							addAndSetRingtone (position, RingtoneManager.TYPE_NOTIFICATION);
							mQuickAction.dismiss();
						}

						
					} );
					
					ActionItem actionItem3 = new ActionItem();
					actionItem3.setTitle( getResources ().getString (R.string.menu_contact_ring) );
					actionItem3.setIcon(getResources ().getDrawable (R.drawable.contact));
					actionItem3.setOnClickListener( new View.OnClickListener(){

						@Override
						public void onClick(View clickedView) {
							RingInfo ring = (RingInfo)getElement (position);
							setContactRingtone (ring.strDir);
							mQuickAction.dismiss();
						}

						
					} );

					ActionItem actionItem5 = new ActionItem();
					actionItem5.setTitle ( getResources ().getString (R.string.menu_contact_cut) );
					actionItem5.setIcon(getResources ().getDrawable (R.drawable.minicut));
					actionItem5.setOnClickListener( new View.OnClickListener(){
						@Override
						public void onClick(View clickedView) {
							Intent editintent = new Intent().setClass(Recordforpress.this, RingdroidEditActivity.class);
							RingInfo localRing = (RingInfo)getElement (position);
							String strFilePath = localRing.strDir;
							// The cutter receives the file's absolute path under the filename
							// extra.
							editintent.putExtra("filename", strFilePath);
							startActivity(editintent);
						}
					} );
					
					ActionItem actionItem4 = new ActionItem();
					actionItem4.setTitle( getResources ().getString (R.string.menu_delete) );
					actionItem4.setIcon(getResources ().getDrawable (R.drawable.delete));
					actionItem4.setOnClickListener( new View.OnClickListener(){

						@Override
						public void onClick(View clickedView) {
							if ( pAudio != null )
							{
								mbPause = true;
								pAudio.StopPlay();
							}
							
							// ring is read before runnable.run rebuilds mList, because afterwards
							// position may point at a different file. The matching MediaStore row
							// is then removed by its _data path.
							RingInfo ring = (RingInfo)getElement (position);
							File file = new File(ring.strDir);
							file.delete();
							
							mQuickAction.dismiss();
							runnable.run ();
							Uri localUri = MediaStore.Audio.Media.getContentUriForPath(ring.strDir);
					        String strCondition = "_data=?";
							getContentResolver ().delete(localUri, strCondition, new String[] { ring.strDir });
						}
						
					} );
					
					// Menu order: ringtone, alarm, notification, contact ringtone, cut, delete.
					mQuickAction.addActionItem( actionItem );
					mQuickAction.addActionItem( actionItem1 );
					mQuickAction.addActionItem( actionItem2 );
					mQuickAction.addActionItem( actionItem3 );
					mQuickAction.addActionItem( actionItem5 );
					mQuickAction.addActionItem( actionItem4 );
					mQuickAction.show();
				} 
				
			}
			
		}
		
    }
	/**
	 * Sorts newest first. For example, f1 changed at 100 and f2 at 200 gives a difference of 100
	 * and a result of 1, so f1 goes after f2. Returning a sign avoids narrowing a long difference
	 * to int.
	 */
	class sortByTime implements Comparator<File>{

		@Override
		public int compare(File f1, File f2) {
			 long ldiff = f2.lastModified() - f1.lastModified();
		     if(ldiff > 0)
		      return 1;
		     else if(ldiff == 0)
		      return 0;
		     else
		      return -1;
			}
		}

	/**
	 * Rounds up: 14 items give 2 pages, 15 give 3, 0 give 0.
	 */
	private int calcTotalPages( int itemCount )
	{
		int iPages = itemCount / NUMPERPAGE;
		if ( itemCount % NUMPERPAGE != 0 )
			iPages ++;
		return iPages;
	}

	/**
	 * Gives full pages 7 rows and the last page the remainder. With 15 items the last page (index
	 * 2) has 15 % 7 = 1 row; with 14 items the remainder is 0, so it keeps 7.
	 */
	private int getSize()
	{
		int i = NUMPERPAGE;
		if ( mList != null )
		{
			if ( mList.size () == 0 )
			{
				i = 0;
			} else if ( miPageIndex >= miPageTotal-1 && mList.size () % NUMPERPAGE != 0 )
			{
				i = mList.size () % NUMPERPAGE;
			}
		} else {
			i = 0;
		}
		return i;
	}
	
	private Object getElement( int iIndex )
	{
		// Maps a row to a list index, page times 7 plus row, so page 1 row 3 is item 10. Returns
		// null when the row or index is out of range.
		if ( mList == null || iIndex < 0 || iIndex >= NUMPERPAGE || miPageIndex*NUMPERPAGE+iIndex >= mList.size () ) return null;
		return mList.get (miPageIndex*NUMPERPAGE+iIndex);
	}
	
	private boolean setElement( int iIndex, boolean bSet )
	{
		// Resetting every ring first leaves at most one row marked as playing.
		for ( int i=0; i<mList.size(); i++ )
		{
			RingInfo ring = mList.get(i);
			ring.bPlayOn = true;
		}
		if ( mList != null && iIndex >= 0 && iIndex < NUMPERPAGE && miPageIndex*NUMPERPAGE+iIndex < mList.size () )
		{
			RingInfo ring = mList.get (miPageIndex*NUMPERPAGE+iIndex);
			ring.bPlayOn = bSet;
		}
		return true;
	}
	
	/**
	 * 取得录音文件的时长
	 * @param strMP3File 文件路径
	 * @return 格式化后的时长，失败时为空串
	 */
	private String getCurPlayerDuration( String strMP3File )
	{
		try
		{
			mMediaPlayer.setDataSource(strMP3File);
			mMediaPlayer.prepare();
			int iDuration = mMediaPlayer.getDuration();
			mMediaPlayer.reset();
			return OtherUtil.FormatDuration(iDuration / 1000);
		} catch(IllegalStateException e)
		{
			mMediaPlayer.reset();
		} catch(IOException e)
		{
			e.printStackTrace();
			mMediaPlayer.reset();
		}
		return "";
	}
	
	private void stopRingPlay()
	{
		// Acts only on the latest task in pAudio; older tasks' players were released by later
		// onPreExecute calls.
		if ( pAudio != null )
		{
			mbPause = true;
			pAudio.StopPlay();
			Log.v("zxl", "stopRingPlay called");
		}
	}

	private void updateView()
	{
		// The upper clamp runs before the lower one, so with no pages (miPageTotal 0) the index
		// becomes -1 and then 0, and both page buttons hide.
		if ( miPageIndex >= miPageTotal )
			miPageIndex = miPageTotal-1;
		if ( miPageIndex < 0 )
			miPageIndex = 0;
		
		if ( miPageIndex <= 0 )
		{
			mBtnPrev.setVisibility(View.GONE);
		} else
			mBtnPrev.setVisibility(View.VISIBLE);
		
		if ( miPageIndex < miPageTotal-1 )
		{
			mBtnNext.setVisibility(View.VISIBLE);
		} else
			mBtnNext.setVisibility(View.GONE);
	}
	
	protected void getLocalRings(){
		// Rebuilds the list from the record folder, newest first, keeping regular files only, each
		// marked idle. The page count and the empty hint change only when the folder exists.
		if ( mList.size() > 0 )
			mList.clear ();
		
		String strDir = RingUtil.getRootPath ();
		strDir += "/ThirdRing/record/";
		File file = new File( strDir );
		if ( file.exists() )
		{
			RingInfo ringInfo;
			int iIndex;
			File[] subFiles;
			File curFile;
			subFiles = file.listFiles();
			Arrays.sort(subFiles, new sortByTime()); 
			for ( iIndex = 0; iIndex < subFiles.length; iIndex++)
			{
				curFile = subFiles[iIndex];
				if (curFile.isFile())
				{
					try
					{
						ringInfo = new RingInfo();
						ringInfo.strTitle = curFile.getName();
						ringInfo.strDir = curFile.getAbsolutePath();
						ringInfo.lFilesize = curFile.length();
						ringInfo.bPlayOn = true;
						mList.add (ringInfo);
					} catch(Exception e)
					{
						
					}
				}
			}
			miPageTotal = calcTotalPages( mList.size () );
			System.out.println("--------mList.size()------"+mList.size());
			if (mList.size()==0) {
				press_re.setVisibility(View.VISIBLE);
			}else {
				press_re.setVisibility(View.GONE);
			}
			
			Log.v("zxl", "mList.size() = " + mList.size());
		}
	}
	
	
	boolean press = false;
    /**
     * Reports whether any music-stream audio is playing; doInBackground calls it after start().
     */
    boolean isFmActive() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) {
        	refreshListView ();
            return false;
        }
        return am.isMusicActive();
    }
    
    

    /**
     * Runs when mPlayer finishes. The reload marks every row idle again, so the finished row shows
     * play.
     */
    private synchronized void handlePause() {
        if ((mPlayer != null) && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        enableDisableButtons();
    }
    private void enableDisableButtons() {   
    	refreshListView ();
    }
    /**
     * Owned by the current playAudioTask: onPreExecute releases the previous one and creates a new
     * one on the UI thread.
     */
    private MediaPlayer mPlayer;
    private boolean mIsPlaying;
    
    /**
     * Path of the row whose play was pressed; doInBackground reads this field directly.
     */
    private String mStrCurFile;
    private playAudioTask pAudio;
    /**
     * 播放本地铃声更新背景
     * @param vh
     * @param pos
     */
    private void onPlay( final ViewHolder vh, int pos )
    {
    
    	Log.v("zxl", "____________onplay start.......pos = " + pos);
    	// The running task is stopped before a new one replaces pAudio, so only one recording
    	// plays.
    	stopRingPlay ();
    	pAudio = new playAudioTask();
    	pAudio.execute(mStrCurFile);
    	
    }
    
    /**
     * 暂停更新背景
     * @param vh
     * @param pos
     */
    private void onPause( final ViewHolder vh, int pos )
    {
    	stopRingPlay ();
    }
    
    /**
     * 播放
     */
    class playAudioTask extends AsyncTask
    {

		@Override
		protected void onCancelled() {
			System.out.println("onCancelled");
			super.onCancelled();
		}

		/**
		 * Stops the player this task created in onPreExecute. A task still preparing it is
		 * cancelled, so it does not start playing afterwards.
		 */
		public void StopPlay(){
			System.out.println("StopPlay");
			// cancel(false) does not interrupt the worker; it only sets the flag that
			// doInBackground checks after prepare.
			cancel(false);
	        mPlayer.stop();
		}

		@Override
		protected void onPreExecute() {
			System.out.println("576--\ufffd\u01f7\ufffd\u05b4\ufffd\ufffd\ufffd\ufffdonPreExecute");
			super.onPreExecute();
			// The previous task's player has been stopped and is let go here.
			if (mPlayer != null) {
				mPlayer.release();
			}
			mPlayer = new MediaPlayer ();
			Log.v("zxl", "onPreExecute ");
			
		}

		protected void onPostExecute(String strtxt) {
			System.out.println("503=\ufffd\u01f7\ufffd\u05b4\ufffd\u0423\ufffd\ufffd\ufffd\ufffd\ufffd");
			
			Message m = new Message();
			m.what = 2;
			mHandler.sendMessageDelayed(m, 0);
		}

		protected void onProgressUpdate(int iPercent) {
			System.out.println("592--\ufffd\u01f7\ufffd\u05b4\ufffd\ufffd\ufffd\ufffdonProgressUpdate");
		}	
        @Override
		protected Object doInBackground(Object[] params) {
        	// params[0] is the same mStrCurFile that onPlay passed to execute.
        	Log.v("zxl", "doInBackground called and input 0 = " + params[0]);
        	try
        	{
				mPlayer.setDataSource(mStrCurFile);//设置音频文件到MediaPlayer对象中
				mPlayer.prepare();//让MediaPlayer对象准备

		        // The completion listener is set before start(), so a short clip cannot finish
		        // before it exists.
		        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		        {
		        	public synchronized void onCompletion(MediaPlayer mediaplayer) 
		        	{
		            	handlePause();
		        	}
		        } );	
		        if (isCancelled()) {
		        	return true;
		        }
		        mIsPlaying = true;
            	mPlayer.start();
				isFmActive();
        	} catch(IllegalStateException e){
        		// Playback simply does not start; the row keeps its pause button.
        		isFmActive();
        		Log.v("zxl", "async play IllegalStateException.......");
        	}
        	catch(Exception e){
        		// The file cannot be played: the rows show play again.
        		if (!isCancelled()) {
        			// Posted to the UI thread because refreshListView changes views and the
        			// adapter, which the worker thread may not touch.
        			runOnUiThread(runnable);
        		}
        	}
        	return true;
        }
    }

/**
 * 为联系人设置铃声
 */
    private void setContactRingtone( String strFile )
	{
		// Looks the file up in MediaStore by _data, first with /mnt in front of the path and then
		// as given, and takes column 0 as the id. The content URI goes to ChooseContactActivity;
		// when neither lookup matches, a toast asks the user to retry.
		Intent localIntent = new Intent();
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] { "/mnt" + strFile }, null);
		
		int id;
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			id = cursor.getInt(0);
			cursor.close();
			Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			localIntent.setData(localUri);
			localIntent.setClass(Recordforpress.this, ChooseContactActivity.class);
			startActivity(localIntent);	
		}else{
			cursor.close();
			Cursor cursor1 = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] { strFile }, null);
			if(cursor1.getCount() > 0){
				cursor1.moveToFirst();
				id = cursor1.getInt(0);
				cursor1.close();
				Uri localUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
				localIntent.setData(localUri);
				localIntent.setClass(Recordforpress.this, ChooseContactActivity.class);
				startActivity(localIntent);
			}else{
				cursor1.close();
				String strMsg = "File synconization ongoing and please try again!";
				Toast.makeText(Recordforpress.this, strMsg, 5000).show();
			}
		}
	}
	/**
	 * 将指定铃声设置为系统铃声
	 * @param iPos： 列表中的位置
	 * @param iType： 类型
	 * @return 是否设置成功
	 */
    private boolean addAndSetRingtone( int iPos, int iType )
    {
    	// Resolves the page row to its file path; RingUtil.setRingtone does the rest, and a toast
    	// reports failure.
    	RingInfo localRing = (RingInfo)getElement(iPos);
		String strFilePath = localRing.strDir;
    	boolean bRes = RingUtil.setRingtone (Recordforpress.this, strFilePath, iType);
    	if (!bRes) {
    		Toast.makeText(Recordforpress.this, R.string.alert_title_failure, Toast.LENGTH_SHORT).show();
    	}
    	return bRes;
    }

}
