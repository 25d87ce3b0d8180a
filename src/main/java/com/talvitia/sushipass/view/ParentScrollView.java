/*
 * A ScrollView for the upper part of a list screen that never takes a gesture away from its
 * children. Interception feeds only down and cancel events into the ScrollView's own touch
 * handling and always returns false, so children still get every event. Any event that does reach
 * onTouchEvent is consumed.
 */
package com.talvitia.sushipass.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * リスト画面上部のスクロールをとらえ、店舗リストのスクロールとの両立を可能にするためのカスタムScrollView。<br/>
 * 
 * ＜<string>onInterceptTouchEvent()</string>について&gt;<br/>
 * 
 * レイアウトファイル内のディスペーチャであるLinearLayoutがcatch
 * した(onInterceptTouchEventがtrueを返すとき)ときのイベントは子供には流れなくなる。<br/>
 * このレイアウトでは、親ScrollViewが<string>onInterceptTouchEvent</string>をtrueにするときにわざわざディスペーチャへ伝えるため、この操作をしないとレイアウト上部での<string>onInterceptTouchEvent</string>が<string>true</string>になる。 それに伴い親ScrollViewの<string>onTouchEvent</string>に流れ、下にある親リストがスクロールされなくなってしまう。<br/>
 */
public class ParentScrollView extends ScrollView {

	public ParentScrollView(Context context) {
		super(context);
	}

	public ParentScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParentScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * ドション等のtouch eventが来たときの処理。<br/>
	 * このメソッドの処理を<string>super.onTouchEvent()</string>とすると親レイアウトがスクロールしない。<br/>
	 * そのため親レイアウトよりも下にあるこのレイアウトでスクロールイベントが起こるよう制御しなければならない。d
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// Only down and cancel are forwarded, so the ScrollView's own state sees where a gesture
		// starts and when it is aborted.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			super.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_CANCEL:
			super.onTouchEvent(ev);
			break;
		}
		// Returning false keeps the gesture flowing to the children; true would send the rest of
		// it here instead.
		return false;
	}

	/**
	 * ドション等のtouch eventが来たときの処理。<br/>
	 * 
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		// Always true, whatever super returned, so this view keeps receiving the rest of a gesture
		// that reached it.
		return true;
	}
}
