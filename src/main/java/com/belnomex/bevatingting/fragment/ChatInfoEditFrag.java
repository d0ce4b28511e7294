/*
 * Collects a nickname and a chosen avatar for the device named by the "dsn" argument and asks
 * ChatController to create a chat group. The talk button checks the name and calls
 * loadData("CreateChatGroup") with this fragment as the callback. onLoadSuccess saves the returned
 * ChatGroup through the DB helper and replaces this fragment with ChatFragment, passing the group.
 * The grid adapter and its click listener share selectedPortrait to draw the check mark.
 */
package com.belnomex.bevatingting.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ChatActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.ChatController;
import com.belnomex.bevatingting.database.TtDBHelper;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.constants.DeviceConstants;

/**
 * 填写资料
 */
public class ChatInfoEditFrag extends BaseTtFrag implements View.OnClickListener,IDataLoadCallback {

	@ViewInject(R.id.include_title)
	private View               mVTitle;

	/**
	 * 导航标题
	 */
	@ViewInject(R.id.tv_title)
	private TextView           mTvTitle;

	/**
	 * 导航返回是否显示区域
	 */
	@ViewInject(R.id.rlyt_title_left_img_btn)
	private View               mVBack;

	/**
	 * 导航返回按钮
	 */
	@ViewInject(R.id.iv_title_left_btn)
	private ImageView          mIvBack;

	/**
	 * 设备名称
	 */
	@ViewInject(R.id.tv_device_name)
	private TextView           mTvDeviceName;

	/**
	 * 加载框
	 */
	@ViewInject(R.id.pb_progress)
	private ProgressBar        mPbProgress;

	/**
	 * 可选择头像列表
	 */
	@ViewInject(R.id.gv_portrait)
	private GridView           mGvPortrait;

	/**
	 * 设备昵称
	 */
	@ViewInject(R.id.edt_name)
	private EditText           mEdtName;

	/**
	 * 开始聊天
	 */
	@ViewInject(R.id.tv_talk)
	private View               mVTalk;

	/**
	 * Built once in initViews and refreshed on every avatar tap.
	 */
	private MGridAdapter       mAdapter;

	/**
	 * 选中的头像
	 */
	private int                selectedPortrait;

	/**
	 * Sent as the "dsn" request parameter and shown when no "name" argument is given.
	 */
	private String             deviceDsn;


	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chat_info_edit, container, false);
	}

	@Override
	protected void initViews(View view, Bundle savedInstanceState) {
		mVTitle.setBackgroundColor(TTConstants.getColor(mActivity, R.color.theme_color));

		mTvTitle.setText("填写信息");
		mVBack.setVisibility(View.VISIBLE);
		mIvBack.setImageResource(R.mipmap.img_default_back);
		mVBack.setOnClickListener(this);

		mVTalk.setOnClickListener(this);

		deviceDsn = getArguments().getString("dsn");
		String name = getArguments().getString("name");
		if (name == null) {
			name = deviceDsn;
		}
		mTvDeviceName.setText(name);

		mAdapter = new MGridAdapter();
		mGvPortrait.setAdapter(mAdapter);
		mGvPortrait.setOnItemClickListener(onItemClickListener);
		// A transparent selector leaves the check icon as the only selection mark.
		mGvPortrait.setSelector(new ColorDrawable(Color.TRANSPARENT));

		mPbProgress.setVisibility(View.GONE);
	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		return ChatController.getInstance(mActivity);
	}

	@Override
	public void onLoadSuccess(String tag, Object result, Object tagExtra) {
		ChatGroup chatGroup = (ChatGroup) result;
		TtDBHelper ttDBHelper = BTApplication.getDBHelper();
		// Saved locally before this fragment is replaced.
		ttDBHelper.saveChatGroup(chatGroup);
		mPbProgress.setVisibility(View.GONE);

		Bundle bundle = new Bundle();
		bundle.putParcelable("chatGroup", chatGroup);
		mController.replaceFragment(mActivity.getSupportFragmentManager(), R.id.flyt_content, ChatFragment.class, bundle);
	}

	@Override
	public void onLoadFail(String tag, Object tagExtra) {
	}

	@Override
	public void onLoadError(String tag, Object tagExtra) {
		// Only clears the progress bar; the entered name and avatar stay so the user can tap
		// again.
		TipToast.makeText(mActivity, "创建群组失败", Toast.LENGTH_SHORT).show();
		mPbProgress.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rlyt_title_left_img_btn: // 返回
				mActivity.finish();
				break;
			case R.id.tv_talk:
				// Appending "" turns the Editable into a String; only an empty string is refused,
				// so a name of spaces passes.
				String nickName = mEdtName.getText() + "";
				if (TextUtils.isEmpty(nickName)) {
					TipToast.makeText(mActivity, "昵称不能为空", Toast.LENGTH_SHORT).show();
				} else {
					Bundle params = new Bundle();
					params.putString("uuid", DeviceConstants.getUniqueCode(mActivity));
					params.putString("nickName", nickName);
					// Position sent as a decimal string, e.g. 3 becomes "3".
					params.putString("head", selectedPortrait + "");
					params.putString("dsn", deviceDsn);
					((ChatController) mController).loadData("CreateChatGroup", params, ChatInfoEditFrag.this, true);
					// Shown until onLoadSuccess or onLoadError hides it.
					mPbProgress.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
														@Override
														public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
															selectedPortrait = position;
															// Redraws every cell so the check mark moves to the
															// new position.
															mAdapter.notifyDataSetChanged();
														}
													};

	private class MGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Count follows ChatPortraitIds; getView also indexes ChatDefaultNames, which must be
			// at least as long.
			return ChatActivity.ChatPortraitIds.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call.
			View rootV = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_portrait, parent, false);
			ImageView ivPortrait = (ImageView) rootV.findViewById(R.id.iv_portrait);
			ImageView ivIdentify = (ImageView) rootV.findViewById(R.id.iv_identify);
			TextView tvName = (TextView) rootV.findViewById(R.id.tv_name);

			// Only the selected position shows the check icon.
			if (position == selectedPortrait) {
				ivIdentify.setVisibility(View.VISIBLE);
				ivIdentify.setImageResource(R.mipmap.img_chat_portrait_selected);
			} else {
				ivIdentify.setVisibility(View.GONE);
			}
			ivPortrait.setImageResource(ChatActivity.ChatPortraitIds[position]);
			tvName.setText(ChatActivity.ChatDefaultNames[position]);

			return rootV;
		}
	}
}
