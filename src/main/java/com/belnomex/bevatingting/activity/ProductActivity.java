/*
 * Shows a paged list of products fetched through ProductController under the key "ProductsByTag",
 * using the "id" and title passed in the launching intent. Each request asks for 20 items starting
 * at the current count, and each successful reply is appended to mData. The adapter and the scroll
 * and click listeners are attached only after the first successful page. hasMore, taken from the
 * reply, and isLoadMore together decide whether scrolling may send another request. A failure
 * shows an error fragment only while nothing has been loaded.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.beans.product.Product;
import com.belnomex.bevatingting.beans.product.Products;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.ProductController;
import com.belnomex.bevatingting.fragment.DefaultErrorFrag;
import com.belnomex.bevatingting.fragment.DefaultLoadingFrag;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.widget.listview.PushLoadMoreListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 多个商品列表
 */
public class ProductActivity extends BaseTtActivity implements View.OnClickListener , IDataLoadCallback {
    /**
     * Created on the first successful load, so until then the list has no adapter and no load-more
     * or item-click listener.
     */
    private MAdapter mAdapter;

    private String name;
    /**
     * Null means no page has arrived yet: initData fetches only in that state, and onLoadError
     * shows the full error view only then.
     */
    private List<Product> mData;
    /**
     * Read by canLoadMore; starts true so the first page can be followed by more, then set from
     * each reply.
     */
    private boolean hasMore = true;
    private String id;

    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;
    @ViewInject(R.id.flyt_empty)
    private View mVEmpty;
    @ViewInject(R.id.lv_content)
    private PushLoadMoreListView mLvContent;
    @ViewInject(R.id.include_title)
    private View mVTitle;
    @ViewInject(R.id.rlyt_title_left_img_btn)
    private View mVBack;
    @ViewInject(R.id.iv_title_left_btn)
    private ImageView mIvBack;

    /**
     * Button 1 opens the download screen and button 2 retries; the retry can fetch again because
     * mData stays null when the first load failed.
     */
    private DefaultErrorFrag.DefaultNetErrorFragCallback defaultNetErrorFragCallback = new DefaultErrorFrag.DefaultNetErrorFragCallback() {
        @Override
        public void onButton1Click() {
            ActivityStarter.startDownloadActivity(ProductActivity.this);
        }

        @Override
        public void onButton2Click() {
            initData();
        }
    };

    /**
     * True from a load-more request until onLoadSuccess or onLoadError clears it, so repeated
     * scroll triggers send only one request at a time.
     */
    private boolean isLoadMore = false;
    private PushLoadMoreListView.OnLoadMoreListener onLoadMoreListener = new PushLoadMoreListView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if(!isLoadMore){
                //只有在无正在进行的加载更多的时候，才能发起加载更多的请求
                    Bundle bundle = new Bundle();
                    bundle.putString("id", id);
                    // The offset is the count already held, e.g. with 40 items loaded start is
                    // "40", which asks for items 40 to 59.
                    bundle.putString("start", "" + (mData == null ? 0 : mData.size()));
                    // A load-more request asks for a page of 20, as the first page does.
                    bundle.putString("num", "" + 20);
                    ((ProductController)mController).loadData("ProductsByTag",bundle,ProductActivity.this,true);
                    // Set after sending, so further scroll events before the reply are ignored by
                    // the check above.
                    isLoadMore = true;
            }
        }

        @Override
        public boolean canLoadMore() {
            // Becomes false once a reply's hasMore is anything other than "Y", which stops further
            // paging.
            return hasMore;
        }
    };
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter, so position indexes mData directly.
            Product product = (Product) parent.getAdapter().getItem(position);
            ActivityStarter.startRecActivity(ProductActivity.this,product.name,product.itemUrl,product.picUrl);
        }
    };

    @Override
    protected void setContent(Bundle savedInstanceState) {
        setTransluentStatus(true);
        setContentView(R.layout.activity_product);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // id is sent with every request; name is only shown as the title.
        name = getIntent().getStringExtra("name");
        id = getIntent().getStringExtra("id");

        mTvTitle.setText(name);

        mVTitle.setBackgroundColor(TTConstants.getColor(this,R.color.theme_color));
        mVBack.setOnClickListener(this);
        mVBack.setVisibility(View.VISIBLE);
        mIvBack.setImageResource(R.mipmap.img_default_back);

        mLvContent.setDivider(null);
        mLvContent.setVerticalScrollBarEnabled(false);
        mLvContent.setSelector(R.drawable.selector_light_gray);
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        return ProductController.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, but initData does nothing once a page has been stored, so coming
        // back to the screen does not refetch.
        initData();
    }

    private void initData() {
        if(mData == null){
            // The loading fragment fills flyt_empty, which onLoadSuccess hides when data arrives.
            mController.showFragment(getSupportFragmentManager(),true,null,R.id.flyt_empty, DefaultLoadingFrag.class);

            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            // mData is null inside this branch, so the first request always starts at "0".
            bundle.putString("start", "" + (mData == null ? 0 : mData.size()));
            bundle.putString("num", "" + 20);
            ((ProductController)mController).loadData("ProductsByTag",bundle,this,true);
        }
    }

    @Override
    public void onLoadSuccess(String key, Object data, Object extra) {
        // Hides the loading or error fragment as soon as any page arrives.
        mVEmpty.setVisibility(View.GONE);

        Products products = (Products) data;
        if(mData == null){
            mData = new ArrayList<>();
        }
        // Pages are appended in arrival order, so the list grows by one page per successful
        // request.
        mData.addAll(products.products);

        // Only the exact string "Y" keeps paging on; null or any other value stops it.
        hasMore = "Y".equals(products.hasMore);
        // The first reply creates the adapter and attaches the listeners; later replies only
        // refresh the existing rows.
        if(mAdapter == null){
            mAdapter = new MAdapter();
            mLvContent.setAdapter(mAdapter);
            mLvContent.setOnLoadMoreListener(onLoadMoreListener);
            mLvContent.setOnItemClickListener(onItemClickListener);
        }else{
            mAdapter.notifyDataSetChanged();
        }

        isLoadMore = false;
    }

    @Override
    public void onLoadFail(String key, Object extra) {

    }

    @Override
    public void onLoadError(String key, Object extra) {

        // With items already shown, a failed load-more keeps the list and only hides the footer.
        if(mData == null || mData.size()<=0){
            DefaultErrorFrag defaultErrorFrag = (DefaultErrorFrag) mController.showFragment(getSupportFragmentManager(),true,null,R.id.flyt_empty, DefaultErrorFrag.class);
            defaultErrorFrag.setCallback(defaultNetErrorFragCallback);
            defaultErrorFrag.setContent(R.mipmap.img_default_net_error,getResources().getString(R.string.default_load_error),getResources().getString(R.string.mine_download),getResources().getString(R.string.default_reload));
        }
        mLvContent.hideLoadMoreFooter();
        // Clearing the flag lets the user retry by scrolling again.
        isLoadMore = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rlyt_title_left_img_btn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Reads mData directly; it is only created after mData has been filled, so getCount never sees
     * null.
     */
    private class MAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row is inflated and its views cached in a ViewHolder tag; recycled rows reuse
            // the cached views.
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_rec_product,parent,false);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_item_icon);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_item_name);
                viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_item_price);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Product product = (Product) getItem(position);
            imageLoader.displayImage(product.picUrl,viewHolder.ivIcon);
            viewHolder.tvName.setText(product.name);
            viewHolder.tvPrice.setText(product.price);
            return convertView;
        }

        class ViewHolder{
            public ImageView ivIcon;
            public TextView  tvName;
            public TextView  tvPrice;
        }
    }

    /**
     * name becomes the title, and id is sent with each product request.
     */
    public static void startSelf(Context context , String name , String id){
        Intent intent = new Intent(context,ProductActivity.class);
        intent.putExtra("name",name);
        intent.putExtra("id" , id);
        context.startActivity(intent);
    }
}
