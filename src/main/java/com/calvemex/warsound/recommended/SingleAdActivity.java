/*
 * Shows the first ad image of the first record in the shared NewReObjectList and opens its market
 * page when the image is tapped. The exit button only closes this screen, while the back key also
 * ends the whole process. The image is only read from ImageCache and is never downloaded here.
 */
package com.calvemex.warsound.recommended;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.ads.InterstitialAd;
import com.calvemex.warsound.R;
import com.ralvilin.util.RingUtil;

/**
 * 单图广告,点击广告图片直接打开
 */
public class SingleAdActivity extends Activity {
	private static final String LOG_TAG = "ExitPage";
	ImageView mImageView;
	private Button btnExit;
	private InterstitialAd interstitial;
	String imgPath;
	NewReObject nrObj = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.single_ad);
		mImageView = (ImageView) this.findViewById(R.id.adImageView);
		btnExit = (Button) this.findViewById(R.id.sortName);
		
		NewReObjectList objList = NewReObjectList.getShareObject();
		// Reads the first key of dataList, so the list must hold at least one entry; the record it
		// maps to may still be null.
		nrObj = objList.getNewReObject(objList.dataList.get(0));
		
		
		if (nrObj != null) {
			try {

				// For classDataName "a" and ImageID "b.png" the path is the root path followed by
				// "base/a/b.png". Any exception here leaves the view without an image, and the
				// click handlers below are still set.
				this.imgPath = RingUtil.getRootPath2() + "base/" + nrObj.classDataName + "/" + nrObj.adItemList.get(0).ImageID;
				ImageCache imgDown = ImageCache.getShareImageCache();
				Bitmap bm = imgDown.showCacheBitmap(imgPath);
				// A null bitmap means the image is not cached, so the layout's own image stays.
				if (bm != null) {
					mImageView.setImageBitmap(bm);
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		btnExit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.e("test", "mImageView.setOnClickListener...");
				// nrObj stays null when the lookup found nothing, so taps on the image then do
				// nothing, as they do for a record without items.
				if (nrObj != null && !nrObj.adItemList.isEmpty()) {
					String className = nrObj.classDataName;
					clickJump(nrObj.adItemList.get(0), className);
				}
			}
		});
	}
	
	private void clickJump(NewReObject.AdItem mAdItem, String className) {
		if (mAdItem != null) {
			// spreadLink is used as the package id of a market details page. Without an app
			// store nothing opens.
			Intent localIntent = new Intent(
					"android.intent.action.VIEW",
					Uri.parse("market://details?id=" + mAdItem.spreadLink));
			try {
				startActivity(localIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			
			
		}
	}
	
	/**
	 * finish() closes the screen, and System.exit(0) then ends the whole process, not only this
	 * activity.
	 */
	public void onBackPressed() {
    	finish();
    	System.exit(0);
	}	
	
}
