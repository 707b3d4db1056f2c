/*
 * A SeekBar whose touch seeking can be switched off. Every constructor calls init, which starts it
 * seekable. setSeekable also swaps the thumb drawable and sets the thumb offset, so the default
 * thumb stays until it is first called.
 */
package com.norvilix.angelplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.norvilix.tomokidsJunglesurvival.R;

public class AngelSeekBar extends SeekBar {

	boolean m_bSeekable;
	/**
	 * Thumb offset in dp; it is turned into pixels on each setSeekable call.
	 */
	private final int SEEKBAR_THUMB_OFFSET = 1;

	public AngelSeekBar(Context context) {
		super(context);
		
		init();
	}

	public AngelSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public AngelSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	private void init() {
		m_bSeekable = true;
		
	}
	
	public void setSeekable(boolean bSeekable) {
		m_bSeekable = bSeekable;
		
		if (bSeekable) {
			setThumb(getResources().getDrawable(R.drawable.angel_play_acroll));	
		}
		else {
			setThumb(getResources().getDrawable(R.drawable.angel_play_acroll_1));	
		}
		
		// set seekbar thumb offset
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SEEKBAR_THUMB_OFFSET, getResources().getDisplayMetrics());
		setThumbOffset(px);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		if (m_bSeekable) {
			return super.onTouchEvent(event);
		}
		
		// Returning true consumes the event, so a locked bar ignores drags and taps without moving
		// its progress.
		return true;
	}
	
}
