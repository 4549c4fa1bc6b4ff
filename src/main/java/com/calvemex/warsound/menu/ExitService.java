package com.calvemex.warsound.menu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds every Activity passed to addActivity so they can all be finished together; nothing in this
 * class removes entries, but it holds them weakly, so a destroyed Activity can still be collected.
 */
public class ExitService {
	private static final String TAG = "ExitService";
		private static ArrayList<WeakReference<Activity>> activitylist = new ArrayList<WeakReference<Activity>>();
		
		public static void addActivity(Activity activity){
			activitylist.add(new WeakReference<Activity>(activity));
		}
		
		public static void exitApplication(Context context){
			for (WeakReference<Activity> reference : activitylist){
				Activity activity = reference.get();
				if(activity != null){
					activity.finish();
					 System.gc();
				}
			}
		}
		
		
		public static void allexitApp(Context context){
			
				exitApplication(context);
			 ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			 int apiVersion=0;
			  // Build.VERSION.SDK is the API level as a string; if it is null, apiVersion stays 0
			  // and the below-8 branch runs.
			  if(Build.VERSION.SDK!=null)
			    {
				  apiVersion=Integer.parseInt(Build.VERSION.SDK);
			    }
			 	if(apiVersion<Build.VERSION_CODES.FROYO){
			  		am.restartPackage("com.gem.activity");
			  		System.exit(0);
			  	}else if (apiVersion==Build.VERSION_CODES.FROYO) {//销毁进行和进程相关的一切资源
			  		am.killBackgroundProcesses("com.gem.activity");
					 System.gc();
				}else{
					System.exit(0);
					 System.gc();
					 Log.d(TAG, "version error, exit system fail!");
				}	  		
		}
}
