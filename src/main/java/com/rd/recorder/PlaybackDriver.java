/*
 * Drives a FlashAnimation with a Handler loop. start posts a message, and handling it advances the
 * animation by one frame duration and schedules frameTick after that many milliseconds; frameTick
 * then posts the message again. stop cancels both kinds of pending work, and draw renders only
 * while playing.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

class PlaybackDriver {
	private boolean playing = false;

	private FlashAnimation animation;

	/**
	 * Opening stops playback and its ticks first and restarts it only if the new file opens.
	 */
	void open(String path) {
		stop();
		animation.open(path);
		if (animation.isOpen())
			start();
	}

	boolean isOpen() {
		return animation.isOpen();
	}

	boolean isPlaying() {
		return playing;
	}

	public PlaybackDriver(Context context) {
		animation = new FlashAnimation(context);
	}

	void start() {
		playing = true;
		// Pending ticks are cleared first, so repeated starts keep a single loop running.
		handler.removeCallbacks(frameTick);
		handler.removeMessages(frameMessage);
		handler.sendEmptyMessage(frameMessage);
	}

	void stop() {
		if (playing) {
			playing = false;
		}
		handler.removeCallbacks(frameTick);
		handler.removeMessages(frameMessage);
	}

	private final int frameMessage = 6000;
	/**
	 * The handler binds to the looper of the thread that constructs the driver, so ticks run on
	 * that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == frameMessage) {
				// The delay is the duration truncated to whole milliseconds.
				int duration = (int) animation.getDuration();
				animation.advance(animation.getDuration());
				handler.postDelayed(frameTick, duration);
			}
		}
	};
	private Runnable frameTick = new Runnable() {

		@Override
		public void run() {
			handler.removeCallbacks(this);
			handler.sendEmptyMessage(frameMessage);
		}
	};

	void draw(Canvas canvas, int rotation, int width, int height, int centerX, int centerY,
			int[] leftEye, int[] rightEye, int[] mouth, RectF face) {
		if (playing)
			animation.draw(canvas, rotation, width, height, centerX, centerY, leftEye, rightEye, mouth,
					face);
	}
}
