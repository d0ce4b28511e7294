/*
 * Fills a grid with the selectable chat portraits, one cell per image, each labelled with the
 * default name at the same index.
 */
package com.belnomex.bevatingting.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnomex.bevatingting.R;

public class ChatPortraitGridAdapter extends BaseAdapter {

    /**
     * Index i here pairs with ChatDefaultNames[i]; both arrays must keep the same length and
     * order.
     */
    public static final int[] ChatPortraitIds = {
            R.mipmap.img_chat_portrait_beva, R.mipmap.img_chat_portrait_bela, R.mipmap.img_chat_portrait_dudu, R.mipmap.img_chat_portrait_pike,
            R.mipmap.img_chat_portrait_yan, R.mipmap.img_chat_portrait_miao, R.mipmap.img_chat_portrait_haha, R.mipmap.img_chat_portrait_kak
    };
    public static final String[] ChatDefaultNames = {
            "贝瓦", "贝拉", "贝嘟嘟", "皮克",
            "严", "苗", "贝哈哈", "贝卡卡"
    };

    @Override
    public int getCount() {
        // The cell count follows the portrait table, so names are read only at indices the
        // portraits have.
        return ChatPortraitIds.length;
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
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A new cell is inflated for every call; convertView is not reused.
        View rootV = inflater.inflate(R.layout.item_chat_portrait, parent, false);
        ImageView ivPortrait = (ImageView) rootV.findViewById(R.id.iv_portrait);
        ImageView ivIdentify = (ImageView) rootV.findViewById(R.id.iv_identify);
        TextView tvName = (TextView) rootV.findViewById(R.id.tv_name);

        ivPortrait.setImageResource(ChatPortraitIds[position]);
        tvName.setText(ChatDefaultNames[position]);
        return rootV;
    }
}
