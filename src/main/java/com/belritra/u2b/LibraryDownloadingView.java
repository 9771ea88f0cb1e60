/*
 * Shows the list of downloading items from a DownloadingAdapter, with a background view that
 * appears when the list is empty. Adapter callbacks are posted so that view changes run on the UI
 * thread.
 */
package com.belritra.u2b;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class LibraryDownloadingView extends RelativeLayout 
	implements DownloadingAdapter.DownloadingAdapterListener{
	
	private ListView mListView;
	private LinearLayout mBgLayout;
	private DownloadingAdapter mAdapter;
	
	public LibraryDownloadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.layout_library_downloading, this);

        // 引入控件
        mBgLayout = findViewById(R.id.lib_downloading_bgview);
        mListView = findViewById(R.id.lib_downloading_list);
        mAdapter=new DownloadingAdapter(getContext(),this);
        mAdapter.setListener(this);
        mListView.setAdapter(mAdapter);

        // Only hides the background at start; when the adapter starts empty the background keeps
        // its inflated visibility.
        if(mAdapter.getCount()>0){
            mBgLayout.setVisibility(View.GONE);
        }
	}

	@Override
	public void onRowCountChanged(int rowCount) {
		
		// Recounts the rows on the UI thread, switches the empty-state background to match, and
		// reports to the activity whether any download remains so it can show or hide its
		// indicator.
		post(new Runnable() {
			
			@Override
			public void run() {
				int nCount = mAdapter.getCount();
				boolean  bHas = false;
				
		        if(nCount > 0 ) {
		        	mBgLayout.setVisibility(View.GONE);
		    		bHas = true;
		        }
		        else {
			        mBgLayout.setVisibility(View.VISIBLE);
				}
		        
		        MainActivity.Instance().showDownloadingBtnState(bHas);
			}
		});
	}

	@Override
	public void onDataChanged() {
		post(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	public DownloadingAdapter getAdapter() {
		return mAdapter;
	}
}
