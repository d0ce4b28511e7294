/*
 * Shows stored search keywords as a grid with a clear button, inside SearchActivity. Every start
 * and show/hide change re-reads Table_Search_History into searchHistory, and MAdapter reads that
 * field directly, so replacing the list and notifying is enough to refresh. With a network
 * connection, tapping a keyword shows SearchResultFrag in flyt_content with the keyword under "wd"
 * and copies it into the activity's search box.
 */
package com.belnomex.bevatingting.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.SearchActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.search.SearchKeyword;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.SearchController;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.constants.WindowConstants;

import java.util.List;

/**
 * 搜索页历史
 */
public class SearchRecFrag extends BaseTtFrag {

	@ViewInject(R.id.tv_rec_title)private TextView mTvHistoryRecText;
	@ViewInject(R.id.v_rec_title_color)private View mVHistoryRecColor;
	@ViewInject(R.id.gv_history)private GridView mGvHistory;
	@ViewInject(R.id.tv_clear)private TextView mTvClearHistory;
	
	/**
	 * Shared with MAdapter, which reads this field on every call rather than holding its own copy.
	 */
	private List<SearchKeyword> searchHistory;
	private MAdapter mAdapter;
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search_rec, container,false);
	}

	@Override
	protected void initViews(View rootView, Bundle savedInstanceState) {
		mTvHistoryRecText.setText("搜索历史");
		mVHistoryRecColor.setBackgroundColor(TTConstants.getColor(mActivity, R.color.theme_color));
		mTvClearHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null where-clause deletes every history row. The in-memory list is then
				// cleared so the grid empties without another query.
				BTApplication.getDBHelper().delete("Table_Search_History", null, null);
				if(null!=searchHistory){
					searchHistory.clear();
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		initData();
	}

	@Override
	public void onStart() {
		super.onStart();
		initData();
	}

	private void initData(){
		// Each call replaces the list object, and the existing adapter sees it because it reads
		// the field; rows keep the order the query returns.
		searchHistory = BTApplication.getDBHelper().query(SearchKeyword.class, "select * from Table_Search_History", null);
		// Adapter, click listener and selector are set up once; later calls only notify.
		if(null==mAdapter){
			mAdapter = new MAdapter();
			mGvHistory.setAdapter(mAdapter);
			mGvHistory.setOnItemClickListener(onItemClickListener);
			mGvHistory.setSelector(R.drawable.selector_light_gray);
		}else{
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		return SearchController.getInstance(mActivity);
	}
	
	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(BTApplication.getWifiUtils().isNetworkConnected()){
				// The item is the searchHistory entry at the tapped position.
				SearchKeyword searchKeyword = (SearchKeyword) parent.getAdapter().getItem(position);
				Bundle bundle = new Bundle();
				bundle.putString("wd", searchKeyword.keyword);
				mController.showFragment(mActivity.getSupportFragmentManager(), true, null, R.id.flyt_content, SearchResultFrag.class, bundle);
				((SearchActivity)mActivity).setEditorText(searchKeyword.keyword);
				Analytics.onEvent(mActivity, "bb3_contentLib_search");
			}else{
				TipToast.makeText(mActivity, "网络未连接", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private class MAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			// A null list, before the first query, yields an empty grid instead of an exception.
			return null==searchHistory?0:searchHistory.size();
		}

		@Override
		public Object getItem(int position) {
			return searchHistory.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call and convertView is not reused.
			TextView tvHistory = new TextView(mActivity);
			tvHistory.setTextSize(14);
			tvHistory.setTextColor(TTConstants.getColor(mActivity, R.color.text_color_black));
			// 10 dp is converted to pixels for the top and bottom padding.
			int paddingV = (int) WindowConstants.getInstance(mActivity).convertDpToPix(10);
			tvHistory.setPadding(0, paddingV, 0, paddingV);
			tvHistory.setBackgroundResource(R.drawable.shap_btn_light_gray_bg);
			tvHistory.setGravity(Gravity.CENTER);
			AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			tvHistory.setLayoutParams(lParams);
			String keyword = ((SearchKeyword)getItem(position)).keyword;
			// Keywords longer than four characters are cut: "abcdefg" becomes "abcd...", while
			// "abcd" is shown unchanged.
			if(keyword.length()>4){
				keyword = keyword.substring(0, 4)+"...";
			}
			tvHistory.setText(keyword);
			return tvHistory;
		}
	}
	
}
