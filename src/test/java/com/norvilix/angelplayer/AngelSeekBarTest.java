/*
 * A Robolectric test of the seek bar's lock. With seeking off, a tap is consumed, leaves progress
 * at 0 and shows the locked thumb; with seeking on, the same tap moves progress.
 */
package com.norvilix.angelplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norvilix.GameTestBase;
import com.norvilix.tomokidsJunglesurvival.R;

import org.junit.Test;

public class AngelSeekBarTest extends GameTestBase {

	/**
	 * Sends a down and an up at x, with y fixed at 10; the return value is whether the down was
	 * handled.
	 */
	private static boolean touch(AngelSeekBar bar, float x) {
		long now = SystemClock.uptimeMillis();
		boolean handled = bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
		return handled;
	}

	@Test
	public void lockedItSwallowsTouchesAndShowsTheLockedThumbUnlockedItSeeks() {
		AngelSeekBar bar = new AngelSeekBar(app);
		bar.setMax(100);
		// Measure and layout give the bar a width of 1000 pixels, so a tap at x 800 falls near 80
		// of 100, above the 50 the test checks.
		bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 1000, 40);

		bar.setSeekable(false);
		assertEquals(R.drawable.angel_play_acroll_1, shadowOf(bar.getThumb()).getCreatedFromResId());
		assertTrue(touch(bar, 800));
		assertEquals(0, bar.getProgress());

		bar.setSeekable(true);
		assertEquals(R.drawable.angel_play_acroll, shadowOf(bar.getThumb()).getCreatedFromResId());
		touch(bar, 800);
		assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() > 50);
	}
}
