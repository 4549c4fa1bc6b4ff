/*
 * Shows a splash screen while preparing the app's data, then opens MenuActivity. onCreate records
 * the package name and compares the installed version with the one saved in PackageInfos, setting
 * updateStatus on a first run or a version change. It then copies the bundled assets to storage
 * once, guarded by a marker file, and on an update deletes the cached zip and its unpacked folder.
 * UnzipFileTask refreshes the recommended list off the UI thread and reports begin and finish
 * through the handler, which shows a spinner and later switches to the menu.
 */
package com.calvemex.warsound.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvemex.warsound.MainActivity;
import com.calvemex.warsound.R;
import com.calvemex.warsound.recommended.NewReObjectList;
import com.ralvilin.util.FileUtil;
import com.ralvilin.util.PackageInfos;
import com.ralvilin.util.RingUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class Guide extends Activity{
	/**
	 * Codes carried in Message.arg1, not in Message.what, and read back by the handler's switch.
	 */
	public static final  int LOAD_BEGIN=101;
	public static final  int LOAD_FINISH=102;
	PackageInfos pkgObj;
	PackageInfo info;
	private ProgressDialog load_dialog = null;
	public static String pkgName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.guide);

		getPermission(this);
		// Set before any PackageInfos call below, with a trailing slash so file names can be
		// appended directly.
		PackageInfos.filesDirPath = getFilesDir() + "/";
	    InitPkgInfo();
	    
	      
	      // Runs on the UI thread, so every asset copy finishes before the background task starts.
	      InitPackage();
	    String zipFile = RingUtil.getZipFilePath();
	    // InitPkgInfo must run first, because it sets updateStatus; a new version drops the old
	    // zip and its unpacked folder.
	    if (pkgObj.updateStatus == true) {
	      FileUtil.delFile(zipFile);
	      try {
	        String zipFold = RingUtil.getTempPath() + "ringtonenew_xml";
	        FileUtil.delAllFile(zipFold);
	      }
	      catch (IOException e1) {
	        e1.printStackTrace();
	      }
	      System.out.println("------shifoujinru1l1--");
	    }
	    
	   
	     // onPreExecute posts LOAD_BEGIN and onPostExecute posts LOAD_FINISH, so the spinner
	     // appears before navigation.
	     new  UnzipFileTask().execute();
	    
	}
	
	
	  /**
	   * 得到权限信息
	   *
	   * @param con Context
	   */
	  private void getPermission(Context con) {
	    PackageManager pm = con.getPackageManager();
	    PackageInfo pi;
	    try {
	      pi = pm.getPackageInfo(con.getPackageName(), 0);
	      // Stored in the static field so it can be read without a Context.
	      pkgName=pi.packageName;
	       System.out.println("---------"+pkgName);
	      pi = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
	      String[] perm = pi.requestedPermissions;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	      e.printStackTrace();
	    }
	  }
	  
	  private void InitPkgInfo() {
	//获取application version
			try {
	      // A null result means nothing was saved yet, which is treated as a first run.
	      pkgObj = PackageInfos.getShareAdObject();
	      String pkgVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	     
	      if (pkgObj == null) {
	        pkgObj = new PackageInfos();
	        pkgObj.updateStatus = true;
	        pkgObj.pkgVersion = pkgVersion;
	        PackageInfos.SetShareADObject(pkgObj);
	      } else if (! (pkgObj.pkgVersion.equalsIgnoreCase(pkgVersion))) {
	        pkgObj.updateStatus = true;
	        pkgObj.pkgVersion = pkgVersion;
	      }
	      else {
	        pkgObj.updateStatus = false;
	      }
	      // Saved on every path so the flag and the new version persist for the next start.
	      PackageInfos.SaveShareADObject();
	    }
	    catch (Exception ex) {
	      ex.printStackTrace();
	    }
	  }
	  
	  /**
	   * Created during field initialisation on the UI thread, so handleMessage runs there and may
	   * touch dialogs and start activities.
	   */
	  Handler handler = new Handler() {
		  public void handleMessage(android.os.Message msg) {
			 super.handleMessage(msg);
			 switch (msg.arg1) {
			case LOAD_BEGIN: {
				setProgressDialog();
				break;
			}
			case LOAD_FINISH: {
				// The dialog exists only if LOAD_BEGIN was handled first.
				if (load_dialog != null) {
					load_dialog.dismiss();
				}
				Intent intent = new Intent().setClass(
						Guide.this , MenuActivity.class);
				startActivity(intent);
				// Finishing the splash keeps Back in the menu from returning here.
				finish();
				break;
			}

			}
	}
	};
	  private class UnzipFileTask extends AsyncTask {

		    @Override
		    protected void onCancelled() {
		      super.onCancelled();
		    }

		    @Override
		    protected Object doInBackground(Object ...params) {
		      // Runs on a worker thread; InitADInfo is called before startUpdate.
		      NewReObjectList.InitADInfo();
		      NewReObjectList.startUpdate();
		      try {
		    	  // Holds the splash for at least 1500 ms after the update returns.
		    	  Thread.sleep(1500);
		      } catch (InterruptedException e) {
			        e.printStackTrace();
			      }
		      return null;
		    }

		    @Override
		    protected void onPostExecute(Object result) {
		      // Routed through the handler so the dialog and navigation are handled in one place.
		      Guide.this.sendMessage(LOAD_FINISH);

		      super.onPostExecute(result);
		    }

		    @Override
		    protected void onPreExecute() {
		      Guide.this.sendMessage(LOAD_BEGIN);
		      super.onPreExecute();
		    }

		    @Override
		    protected void onProgressUpdate(Object ...values) {
		      super.onProgressUpdate(values);
		    }
		  }
	  
	  private void sendMessage(int choose) {
		    // obtainMessage takes a pooled Message already targeted at this handler.
		    Message msg = handler.obtainMessage();
		    msg.arg1 = choose;
		    handler.sendMessage(msg);
		  }

	  private void setProgressDialog() {

		     load_dialog = new ProgressDialog(this);
		     load_dialog.setMessage(getResources().getText(R.string.loading)
		       .toString());
		     load_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		     load_dialog.show();
		    }
	  
	//在sdcard中初始化包
	private void InitPackage()
	{
		//判断是否存在ThirdRing文件夹如果不存添加
		String strDir,strSoftFolderDir;
		// The external card is used when it is mounted; otherwise the copy goes to folders under
		// /data.
		if (Environment.getExternalStorageState().equals(
		         Environment.MEDIA_MOUNTED)){
			//判断sd卡是否存在
			strDir="/sdcard/ThirdRing/Audio/";
			strSoftFolderDir="/sdcard/ThirdRing/BookMark/";
		}
		else
		{
			strSoftFolderDir="/data/ThirdRing/BookMark/";
			strDir="/data/ThirdRing/Audio/";	
		}
		
		// Created first because the marker file lives in this folder.
		FileUtil.folderExistOrCreate(strSoftFolderDir);//创建文件夹
		// The marker is named after the app; if it exists, an earlier run finished copying and
		// everything below is skipped.
		String strSoftMark=strSoftFolderDir+getResources().getString(R.string.app_name);
		if(FileUtil.fileExist(strSoftMark))
		{			
			return;
		}
	    try {
	    	File file = new File(strDir);
	    	if (!file.exists()) {
				  file.mkdirs();	
	    }
	    
             /* 取得Assets中的文件名称 */
            String[] fsubFiles =getResources().getAssets().list("");
            // list("") returns the names at the asset root. For example, "a.png" goes to the root
            // path plus "/ThirdRing/ico_img/a.png", and "b.mp3" goes to strDir plus "b.mp3".
            for(int iIndex = 0; iIndex < fsubFiles.length ; iIndex ++)
            {            	
            	if(fsubFiles[iIndex].endsWith(".png"))
            	{
            		String strico = RingUtil.getRootPath()+"/ThirdRing/ico_img/";
            		file = new File(strico);
                	if (!file.exists()) {
    					  file.mkdirs();	
                	}
            		releaseAssetRes(fsubFiles[iIndex],strico+fsubFiles[iIndex]);
            	}else{
            		releaseAssetRes(fsubFiles[iIndex],strDir+fsubFiles[iIndex]);
            	}
            }

		    } catch (Exception e){
		    	e.printStackTrace();
		    	// No marker: the next start copies what is missing.
		    	return;
		    }
		// The marker keeps MainActivity from copying again, so the media scan it asks for is asked
		// here.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		 try {
			// Not reached when a copy failed partway, so that copy is retried on the next start.
			FileUtil.createFile(strSoftMark, strSoftMark);
		} catch (Exception e) {
		e.printStackTrace();
		}
	    
	}
	private void releaseAssetRes(String strSrcFile,String strDestFile) throws IOException {
        // 如果不存在，则生成文件，并读取assets中的内容,然后写入SDcard
        File file = new File(strDestFile);
        InputStream is = null;
        OutputStream os = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        // An existing destination is kept, so a rerun after a failure copies only the missing
        // files.
        if (false == file.exists()){
            try {
                is = getAssets().open(strSrcFile);
                bis = new BufferedInputStream(is);
                os = new FileOutputStream(strDestFile);
                bos = new BufferedOutputStream(os);
            
                /* 写入SDcard */
                byte[] b = new byte[1024];
                int len = 0;
                while(true)
                {
                    len = bis.read(b);
                    if(-1 == len)
                    {
                    	break;
                    }
                    bos.write(b, 0, len);
                    bos.flush();
                }
                
            
            } catch (IOException e1) {
                e1.printStackTrace();
                // A partly written file would pass for a copied one on later starts. A name that
                // cannot be opened (a folder) writes nothing and is passed over.
                if (null != os)
                {
                    file.delete();
                    throw e1;
                }
            }finally{
                // Each stream is closed separately so one failing close does not stop the rest.
                if (null != bis)
                {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != is)
                {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != bos)
                {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != os)
                {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

	  //从网上下载文件
	  private void getZipFile() {
	    // For example, a root of "x/a/b/" loses its trailing slash to become "x/a/b", loses its
	    // last segment to become "x/a/", and then becomes "x/a/ringtonenew_xml.zip".
	    String strZipFile = getString(R.string.url_root);

	    Log.v("zxl", "strZipFile input" + strZipFile);
	    //去掉/
	    if (strZipFile.endsWith("/")) {
	      strZipFile = strZipFile.substring(0, strZipFile.length() - 1);
	    }
	    //去掉最后一层
	    strZipFile = strZipFile.substring(0, strZipFile.lastIndexOf("/")+1);

	    Log.v("zxl", "strZipFile output" + strZipFile);

	    strZipFile += "ringtonenew_xml.zip";
	    //得到网上文件对应的本地文件
	    String strZipDest = RingUtil.getZipFilePath();
	    
	    Log.v("zxl", "strZipDest output = "+strZipDest);
	    
		//没下载过才下载
		    if (!FileUtil.fileExist(strZipDest))
		    {
		    Log.v("zxl", (new Date()).getTime() + " getWebFile started = "+strZipDest);
		    MainActivity.getWebFile(strZipFile,strZipDest);
		    Log.v("zxl", (new Date()).getTime() + " getWebFile ended = "+strZipDest);
		    }
	}
	}
