package com.calvemex.warsound;

import android.view.View;
import android.widget.BaseAdapter;

import com.ralvilin.util.Protocals;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ringtones of one catalogue folder (the extra "currentdir"). They fill the list that
 * CategoryActivity shows its search results in, so playing, downloading and setting them work as
 * they do there.
 */
public class RingLibraryActivity extends CategoryActivity {

	@Override
	protected synchronized void refreshGridView() {
		Protocals.MyInfo info = Protocals.getInstance(getResources()).getCategoryInfos(getIntent().getStringExtra("currentdir"));
		mSearchLists = new ArrayList<HashMap<String, String>>();
		scmusname.clear();
		scmuspath.clear();
		scmussize.clear();
		scmustime.clear();
		if (info != null) {
			for (Object obj : info.list) {
				Protocals.CategoryInfo ring = (Protocals.CategoryInfo) obj;
				mSearchLists.add(new HashMap<String, String>());
				scmusname.add(ring.strname);
				// the zip entry the ring is listed in, as the search index gives it
				scmuspath.add("ringtonenew_xml/" + info.strparentdir + "/index1.xml");
				scmussize.add(ring.strSize);
				scmustime.add(ring.strduration);
			}
		}
		findViewById(R.id.gridview).setVisibility(View.GONE);
		lv_search.setVisibility(View.VISIBLE);
		((BaseAdapter) lv_search.getAdapter()).notifyDataSetChanged();
	}
}
