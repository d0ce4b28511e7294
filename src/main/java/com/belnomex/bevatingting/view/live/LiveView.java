/*
 * Block showing today's live schedule. Given a program list, it finds the program running now and
 * shows it between its neighbors in three rows. updateState switches between a join prompt and a
 * playing state with a vertical wave animation. Clicks go out through OnLiveClickListener with the
 * full program list, so setData and setOnLiveClickListener must both have run before clicks report
 * anything.
 */
package com.belnomex.bevatingting.view.live;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.beans.live.LiveProgram;
import com.belnomex.bevatingting.beans.live.Program;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class LiveView extends LinearLayout {

	private VerticalWaveAnimView mAnimVLive;

	private TextView mTvJoinLive;

	private View mVJoinLive;

	private TextView mTvLive1;

	private TextView mTvLive2;

	private TextView mTvLive3;

	private OnLiveClickListener listener;

	/**
	 * Programs in schedule order, as given by setData; while null, both click handlers stay
	 * silent.
	 */
	private ArrayList<Program> datas;

	public LiveView(Context context) {
		super (context);
		initViews ();
	}

	public LiveView(Context context, AttributeSet attrs) {
		super (context, attrs);
		initViews ();
	}

	public LiveView(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		initViews ();
	}

	private void initViews() {
		View rootV = LayoutInflater.from (getContext ()).inflate (R.layout.view_contentlib_liveblock, this, false);
		addView (rootV);

		mVJoinLive = rootV.findViewById (R.id.rlyt_joinLive);
		mTvJoinLive = (TextView) rootV.findViewById (R.id.tv_joinLive);
		mTvLive1 = (TextView) rootV.findViewById (R.id.tv_item_live1);
		mTvLive2 = (TextView) rootV.findViewById (R.id.tv_item_live2);
		mTvLive3 = (TextView) rootV.findViewById (R.id.tv_item_live3);
		mAnimVLive = (VerticalWaveAnimView) rootV.findViewById (R.id.hsc_live_anim);
		mAnimVLive.setPaintColor (Color.parseColor ("#ffd200"));

		// A click on the whole block reports onLiveClick; the join area gets its own listener only
		// in updateState(false).
		setOnClickListener (onLiveClickListener);
	}

	public void setData(LiveProgram liveProgram) {
		// programs must actually be an ArrayList, otherwise this cast throws ClassCastException.
		datas = (ArrayList<Program>) liveProgram.programs;
		initLiveList ();
	}

	public void updateState(boolean isPlaying) {
		if (isPlaying) {
			mTvJoinLive.setVisibility (GONE);
			mAnimVLive.setVisibility (VISIBLE);
			// 27 dp in pixels, e.g. 81 px at density 3, passed as the wave height because the wave
			// view may not be measured yet.
			mAnimVLive.startAnim ((int) (27 * getResources ().getDisplayMetrics ().density));
			// While playing, the join area no longer reacts to clicks.
			mVJoinLive.setOnClickListener (null);

			// The middle row holds the current program, so it takes the wave color while playing.
			mTvLive2.setTextColor (Color.parseColor ("#ffd200"));
		} else {
			mTvJoinLive.setVisibility (VISIBLE);
			mAnimVLive.setVisibility (GONE);
			mAnimVLive.stopAnim ();
			mVJoinLive.setOnClickListener (onJoinLiveClickListener);

			mTvLive2.setTextColor (Color.parseColor ("#474747"));
		}
	}

	private View.OnClickListener onLiveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (datas != null && listener != null) {
				listener.onLiveClick (datas);
			}
		}
	};

	private View.OnClickListener onJoinLiveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (datas != null && listener != null) {
				listener.onJoinLiveClick (datas);
			}
		}
	};

	private void initLiveList() {

		// A null or empty list leaves the rows as they were.
		if (datas == null || datas.size () <= 0) {
			return;
		}

		// 获取当前时间
		GregorianCalendar calendar = new GregorianCalendar ();
		int hour = calendar.get (Calendar.HOUR_OF_DAY);
		int min = calendar.get (Calendar.MINUTE);

		int index = -1;
		for (int i = 0; i < datas.size (); i++) {
			Program program = datas.get (i);
			// Times are expected as "HH:mm". Entries that do not split into exactly two parts are
			// skipped; non-numeric parts make parseInt throw NumberFormatException.
			String[] begintimes = program.beginTime.split (":");
			String[] endtimes = program.endTime.split (":");
			if (begintimes.length != 2 || endtimes.length != 2) {
				continue;
			}
			int bhour = Integer.parseInt (begintimes[0]);
			int bmin = Integer.parseInt (begintimes[1]);
			int ehour = Integer.parseInt (endtimes[0]);
			int emin = Integer.parseInt (endtimes[1]);

			// Start is inclusive and end exclusive, compared as hour then minute. At 14:30 a
			// 14:00-15:00 program matches, but one ending at 14:30 does not. A program crossing
			// midnight, e.g. 23:00-01:00, never matches. The first match wins.
			if ((bhour < hour || (bhour == hour && bmin <= min)) && (ehour > hour || (ehour == hour && emin > min))) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			// Checked before the last-element case, so a single-program list lands here and never
			// reads index - 1; its third row is hidden.
			if (index == 0) {
				mTvLive1.setVisibility (View.INVISIBLE);
				mTvLive2.setVisibility (View.VISIBLE);
				mTvLive3.setVisibility (View.VISIBLE);
				// 第一个
				mTvLive2.setText (getLiveStr (datas.get (index)));
				if (index + 1 < datas.size ()) {
					mTvLive3.setText (getLiveStr (datas.get (index + 1)));
				} else {
					mTvLive3.setVisibility (View.INVISIBLE);
				}
			} else if (index == datas.size () - 1) {
				mTvLive1.setVisibility (View.VISIBLE);
				mTvLive2.setVisibility (View.VISIBLE);
				mTvLive3.setVisibility (View.INVISIBLE);
				// 最后一个
				mTvLive1.setText (getLiveStr (datas.get (index - 1)));
				mTvLive2.setText (getLiveStr (datas.get (index)));
			} else {
				mTvLive1.setVisibility (View.VISIBLE);
				mTvLive2.setVisibility (View.VISIBLE);
				mTvLive3.setVisibility (View.VISIBLE);
				// 中间情况
				mTvLive1.setText (getLiveStr (datas.get (index - 1)));
				mTvLive2.setText (getLiveStr (datas.get (index)));
				mTvLive3.setText (getLiveStr (datas.get (index + 1)));
			}
		} else {
			// No program covers the current time, so all three rows show placeholders.
			mTvLive1.setVisibility (View.VISIBLE);
			mTvLive2.setVisibility (View.VISIBLE);
			mTvLive3.setVisibility (View.VISIBLE);
			mTvLive1.setText ("- - -");
			mTvLive2.setText ("- - -");
			mTvLive3.setText ("- - -");
		}

	}

	private String getLiveStr(Program program) {
		// For example "08:00-09:00  News", with two spaces before the name.
		return program.beginTime + "-" + program.endTime + "  " + program.name;
	}

	public void setOnLiveClickListener(OnLiveClickListener listener) {
		this.listener = listener;
	}

	public interface OnLiveClickListener {
		void onLiveClick(List<Program> programs);

		void onJoinLiveClick(List<Program> programs);
	}
}
