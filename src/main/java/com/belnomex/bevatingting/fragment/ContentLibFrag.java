/*
 * Hosts the content library screen: a themed title bar with a search button above a tabbed pager
 * whose tabs come from the server. initData asks HomeController for "ContentLib" while no data is
 * held. onLoadSuccess splits the response into the tab list and the remaining recommends, and
 * turns each known tab type into a Tab for a recommend, anchor or tag fragment. The pager creates
 * each tab's fragment through tabPagesCallback, which also links the recommend fragment's "more"
 * clicks to goToTag so they switch to the matching tag tab.
 */
package com.belnomex.bevatingting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.beans.recommend.Recommend;
import com.belnomex.bevatingting.beans.recommend.Recommends;
import com.belnomex.bevatingting.beans.recommend.SubRecommend;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.HomeController;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.widget.viewpager.tabpage.Tab;
import com.gy.widget.viewpager.tabpage.TabPages;

import java.util.ArrayList;
import java.util.List;

public class ContentLibFrag extends BaseTtFrag implements IDataLoadCallback{

    @ViewInject(R.id.include_title)
    private View mVTitle;
    @ViewInject(R.id.iv_title)
    private ImageView mIvTitle;
    @ViewInject(R.id.rlyt_title_right_btn)
    private View mVSearch;
    @ViewInject(R.id.iv_title_right_btn)
    private ImageView mIvSearch;
    @ViewInject(R.id.tp_tab_pages)
    private TabPages mTpTabPages;
    @ViewInject(R.id.flyt_empty)
    private View mVEmpty;

    /**
     * Recommends shown in the recommend tab, with the tab-list entry removed. It is null until the
     * first load succeeds, and once set it stops initData from loading again.
     */
    private List<Recommend> mData;
    /**
     * Sub-recommends describing the tabs, taken from the type "6" recommend.
     */
    private List<SubRecommend> mTabData;

    /**
     * Tabs in pager order; goToTag searches this list, so an index in it is a pager position.
     */
    private List<Tab> tabs;

    private View.OnClickListener onSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityStarter.startSearchActivity(mActivity);
        }
    };

    private TabPages.OnTabClickListener onTabClickListener = new TabPages.OnTabClickListener() {
        @Override
        public void onTabClick(int pos, String name) {
            // Reports the tapped tab's position and name.
            Analytics.onEvent(mActivity, "bb3_contentLib_textNav", new String[]{"position", "name"}, new String[]{pos + "", name});
        }
    };

    private TabPages.TabPagesCallback tabPagesCallback = new TabPages.TabPagesCallback() {
        @Override
        public Fragment createFragment(Tab tab) {
            Fragment fragment = mController.createFragment(tab.fragClazz, tab.arguments);
            mController.setController(fragment);

            // Classes are compared by simple name; only the recommend fragment gets the listener
            // that routes its "more" clicks to goToTag.
            if(tab.fragClazz.getSimpleName().equals(ContentLibRecFrag.class.getSimpleName())){
                ((ContentLibRecFrag)fragment).setOnRecTagMoreClickListener(onRecTagMoreClickListener);
            }
            return fragment;
        }
    };

    private ContentLibRecFrag.OnRecTagMoreClickListener onRecTagMoreClickListener = new ContentLibRecFrag.OnRecTagMoreClickListener() {
        @Override
        public void onMoreClick(View v, String tagId) {
            goToTag(tagId);
        }
    };


    /**
     * Selects the tag tab whose "id" matches. Recommend and anchor tabs carry no id and tabs with no
     * arguments are skipped.
     */
    public void goToTag(String tagId){
        if(tabs!=null&&tabs.size()>0){
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.get(i);
                if(tab.arguments!=null){
                   String id =tab.arguments.getString("id");
                    // Every tab is checked, so if several share the id the last match ends up
                    // selected; an id with no match leaves the current tab.
                    if(!TextUtils.isEmpty(id)&&id.equals(tagId)){
                        mTpTabPages.setCurrentItem(i);
                    }
                }
            }
        }

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contentlib, container, false);
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        mVTitle.setBackgroundColor(TTConstants.getColor(mActivity, R.color.theme_color));
        mIvTitle.setVisibility(View.VISIBLE);

        mVSearch.setVisibility(View.VISIBLE);
        mIvSearch.setImageResource(R.mipmap.img_contentlib_search);
        mVSearch.setOnClickListener(onSearchClickListener);

        mTpTabPages.setTabPagesCallback(tabPagesCallback);
        mTpTabPages.setOnTabClickListener(onTabClickListener);
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        return HomeController.getInstance(mActivity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start but loads only while mData is null.
        initData();
    }

    private void initData() {
        if (mData == null) {
            mVEmpty.setVisibility(View.VISIBLE);
            // The loading page covers the pager until a load callback replaces it.
            mController.showFragment(getChildFragmentManager(), true, null, R.id.flyt_empty, DefaultLoadingFrag.class);
            ((HomeController) mController).loadData("ContentLib", null, this, true);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadSuccess(String key, Object data, Object extra) {
        mVEmpty.setVisibility(View.GONE);
        Recommends recommends = (Recommends)data;
        mData = recommends.recommends;
        // the recommend of type "6" carries the tab list and is not shown as content
        for(Recommend recommend:mData){
            if("6".equals(recommend.type)){
                mTabData = recommend.subRecs;
                // The removal during iteration is followed at once by break, so the loop never
                // steps past the changed list.
                mData.remove(recommend);
                break;
            }
        }

        // Tabs follow mTabData's order. Type "12" becomes the recommend tab, "11" the anchor tab
        // and "6" a tag tab that carries its tagId as "id"; any other type gets no tab.
        tabs = new ArrayList<>();
        for (SubRecommend subRecommend:mTabData){
            if("12".equals(subRecommend.type)){
                Bundle bundle = new Bundle();
                bundle.putString("name", subRecommend.name);
                // putParcelableArrayList takes an ArrayList, so the list is cast; the method's
                // unchecked warning is suppressed for this.
                bundle.putParcelableArrayList("data", (ArrayList)mData);
                Tab tab = new Tab(subRecommend.name, ContentLibRecFrag.class, bundle);
                tabs.add(tab);
            }else if("11".equals(subRecommend.type)){
                Bundle bundle = new Bundle();
                bundle.putString("name", subRecommend.name);
                Tab tab = new Tab(subRecommend.name, ContentLibAnchorFrag.class, bundle);
                tabs.add(tab);
            }else if("6".equals(subRecommend.type)){
                Bundle bundle = new Bundle();
                bundle.putString("name", subRecommend.name);
                bundle.putString("id", subRecommend.tagId);
                Tab tab = new Tab(subRecommend.name, ContentLibTagFrag.class, bundle);
                tabs.add(tab);
            }
        }
        mTpTabPages.bindTabs(tabs, getChildFragmentManager());
    }

    @Override
    public void onLoadFail(String key, Object extra) {

    }

    @Override
    public void onLoadError(String key, Object extra) {
        // The error page uses the same container, and its reload button runs initData again, which
        // shows the loading page and repeats the request because mData is still null.
        DefaultErrorFrag defaultErrorFrag = (DefaultErrorFrag) mController.showFragment(getChildFragmentManager(), true, null, R.id.flyt_empty, DefaultErrorFrag.class);
        defaultErrorFrag.setCallback(defaultNetErrorFragCallback);
        defaultErrorFrag.setContent(R.mipmap.img_default_net_error, getResources().getString(R.string.default_load_error), getResources().getString(R.string.mine_download), getResources().getString(R.string.default_reload));
    }

    private DefaultErrorFrag.DefaultNetErrorFragCallback defaultNetErrorFragCallback = new DefaultErrorFrag.DefaultNetErrorFragCallback() {
        @Override
        public void onButton1Click() {
            ActivityStarter.startDownloadActivity(mActivity);
        }

        @Override
        public void onButton2Click() {
            initData();
        }
    };
}
