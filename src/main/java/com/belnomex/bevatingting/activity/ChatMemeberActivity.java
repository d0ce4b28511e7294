/*
 * Shows the management screen for the ChatGroup passed in the intent: the group name, the story
 * machine number, a grid of members and a QR code. Renaming and dissolving are only wired up when
 * the current user is the group manager. sortUser moves the manager to the front of groupUsers
 * before the adapter is created, and MAdapter depends on that order because it marks position 0 as
 * admin. QRCodeTask encodes the string from TTConstants.formatDeviceInfo off the main thread and
 * then puts the bitmap in mIvQRCode.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.beans.chat.User;
import com.belnomex.bevatingting.constant.TTConstants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.string.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMemeberActivity extends BaseTtActivity implements View.OnClickListener{
	
	@ViewInject(R.id.rlyt_title_left_img_btn)
	private View mVBack;
	@ViewInject(R.id.iv_title_left_btn)
	private ImageView mIvBack;
	@ViewInject(R.id.tv_title)
	private TextView mTvTitle;
	

	@ViewInject(R.id.gv_member_member)
	private GridView mGvMember;
	@ViewInject(R.id.tv_member_name)
	private TextView mTvName;
	@ViewInject(R.id.iv_member_nameEdit)
	private ImageView mIvNameEdit;
	@ViewInject(R.id.tv_member_uid)
	private TextView mTvUid;
	@ViewInject(R.id.rlyt_member_QRCode)
	private RelativeLayout mRlytQRCode;
	@ViewInject(R.id.iv_member_QRCode)
	private ImageView mIvQRCode;
	@ViewInject(R.id.tv_member_dissolve)
	private TextView mTvDissolveGroup;
	
	
	
	private MAdapter mAdapter;
	/**
	 * Read from the intent in initViews. Every later method uses it and expects group, user and
	 * groupUsers to be filled in.
	 */
	private ChatGroup chatGroup;
	
	public static void startSelf(Context mContext,ChatGroup chatGroup){
		Intent intent = new Intent(mContext,ChatMemeberActivity.class);
		intent.putExtra("chatGroup", chatGroup);
		mContext.startActivity(intent);
	}
	@Override
	protected void setContent(Bundle savedInstanceState) {
		setTransluentStatus(true);
		setContentView(R.layout.activity_chat_member);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		chatGroup = getIntent().getParcelableExtra("chatGroup");
		mVBack.setOnClickListener(this);
		mVBack.setVisibility(View.VISIBLE);
		mIvBack.setImageResource(R.mipmap.img_default_back);
		mTvTitle.setText("家庭聊天室管理");
		
		mTvName.setText(chatGroup.group.name);
		mTvUid.setText("贝瓦故事机编号："+chatGroup.group.dsn);
		// Manager rights are decided by comparing group.manager with the current user's id. equals
		// is called on manager, so manager is expected to be non-null.
		if(chatGroup.group.manager.equals(chatGroup.user.userId)){
			mIvNameEdit.setOnClickListener(this);
			mTvName.setOnClickListener(this);
			mTvDissolveGroup.setVisibility(View.VISIBLE);
			mTvDissolveGroup.setOnClickListener(this);
		}else{
			// Non-managers get no click listeners on the name, and the text is recoloured grey to
			// show it cannot be edited.
			mIvNameEdit.setVisibility(View.GONE);
			mTvName.setTextColor(Color.parseColor("#474747"));
			//非管理员不显示解散群组
			mTvDissolveGroup.setVisibility(View.GONE);
		}
		QRCodeTask mTask = new QRCodeTask();
		// The encoded string is built from the code "10", the device DSN and the group name.
		String formatDeviceStr = TTConstants.formatDeviceInfo("10",chatGroup.group.dsn,chatGroup.group.name);
		mTask.execute(formatDeviceStr);
		
		// This must run before the adapter is attached, because getView shows the admin badge for
		// whoever is at index 0.
		sortUser();
		mAdapter = new MAdapter();
		mGvMember.setAdapter(mAdapter);
		
	}
	
	/**
	 * 将创建者排序在第一位
	 */
	private void sortUser(){
		// The group's own list is reordered in place, and the same list is assigned back.
		List<User> mAllUser = chatGroup.groupUsers;
		User managerUser = null;
		// The loop keeps the last member whose id matches the manager.
		for(User mUser : mAllUser){
			if(chatGroup.group.manager.equals(mUser.userId)){
				managerUser = mUser;
			}
		}
		mAllUser.remove(managerUser);
		// The matched member is removed and reinserted at index 0; for example, [A, M, B] becomes
		// [M, A, B].
		mAllUser.add(0, managerUser);
		chatGroup.groupUsers = mAllUser;
	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		return null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rlyt_title_left_img_btn:
				finish();
				break;

			default:
				break;
		}
	}

	private class MAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return chatGroup.groupUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return chatGroup.groupUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing convertView, so each row is
			// built fresh from the current user.
			View rootV = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_portrait, parent, false);
			ImageView ivPt = (ImageView) rootV.findViewById(R.id.iv_portrait);
			ImageView ivIden = (ImageView) rootV.findViewById(R.id.iv_identify);
			TextView tvName = (TextView) rootV.findViewById(R.id.tv_name);
			User user = (User) getItem(position);
			int srcId = 0;
			// head holds a portrait index as text. A non-numeric head leaves srcId at 0, the first
			// portrait.
			if(StringUtils.isNumeric(user.head)){
				srcId = Integer.parseInt(user.head);
			}
			// Index 0 always gets the admin badge. Other rows get the "me" badge only when they
			// are the current user, and no badge otherwise.
			if(position == 0){
				ivIden.setVisibility(View.VISIBLE);
				ivIden.setImageResource(R.mipmap.img_chat_member_admin);
			}else{
				if(user.userId.equals(chatGroup.user.userId)){
					ivIden.setVisibility(View.VISIBLE);
					ivIden.setImageResource(R.mipmap.img_chat_member_me);
				}else{
					ivIden.setVisibility(View.GONE);
				}
			}
			// Out-of-range indexes fall back to portrait 0; for example, head "9" with eight
			// portraits shows the first image.
			if(srcId < 0 || srcId >= ChatActivity.ChatPortraitIds.length){
				srcId = 0;
			}
			ivPt.setImageResource(ChatActivity.ChatPortraitIds[srcId]);
			tvName.setText(user.nickName);
			return rootV;
		}
		
		
	}
	
	/**
	 * 生成二维码图片
	 */
	class QRCodeTask extends AsyncTask<String, Integer, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap mBitmap = null;
			String content = params[0];
			try {
				// The encoder is asked directly for 300×300, so the bitmap is used at that size
				// and not scaled afterwards.
				int widthPix = 300;
				int heightPix = 300;
				MultiFormatWriter writer = new MultiFormatWriter();
				Map<EncodeHintType, Object> mMap = new HashMap<>();
				mMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
				// The content is encoded as UTF-8 because it contains the group name. Level H is
				// ZXing's highest error-correction level.
				mMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

				// 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,以防模糊导致识别失败
				BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, widthPix,heightPix, mMap);

				// 二维矩阵转为一维像素数组,也就是一直横着排了
				int[] pixels = new int[widthPix * heightPix];

				for ( int y = 0; y < heightPix; y++) {
					for (int x = 0; x < widthPix; x++) {
						if (matrix.get(x, y)) {
							// Pixels are stored row by row: pixel (x, y) goes to index y*300+x, so
							// (5, 2) lands at 605. Set modules are opaque black and all other
							// pixels opaque white.
							pixels[y * widthPix + x] = 0xff000000;
						}else{
							pixels[y * widthPix + x] = 0xffffffff;
						}
					}
				}
				// 生成二维码图片的格式,使用ARGB_8888
				mBitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
				mBitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);

			} catch (Exception e) {
				// If encoding fails, the task returns null, and setImageBitmap(null) leaves the QR
				// view without an image.
				e.printStackTrace();
				mBitmap = null;
			}
			return mBitmap;
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			super.onPostExecute(result);
			// onPostExecute already runs on the main thread, so runOnUiThread runs this Runnable
			// straight away.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mIvQRCode.setImageBitmap(result);
				}
			});
			
		}
	}
}
