package com.evtatro.android_independent_video_sdk.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

/**
 * Handler-driven countdown. Ticks and onFinish run on the thread whose Looper the handler is bound
 * to.
 */
public abstract   class CountdownTimer {

  private final long millisInFuture;

  private final long countdownInterval;

  private long finishTime;

  private boolean cancelled = false;
  /**
   * Must be set before start. cancel removes only messages with the current value.
   */
  public int  messageWhat=1;
 
	/**
	 * @param millisInFuture
	 *            The number of millis in the future from the call to
	 *            {@link #start()} until the countdown is done and {@link #onFinish()}  is called.
	 * @param countDownInterval
	 *            The interval along the way to receive {@link #onTick(long)}
	 *            callbacks.
	 */
	public CountdownTimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countdownInterval = countDownInterval;
	}
	
	/**
	 * Cancel the countdown.
	 */
	final public void cancel() {
		synchronized (CountdownTimer.this) {
			cancelled = true;
			handler.removeMessages(messageWhat);
			Log.d("CCCCC", messageWhat+"   Cancle");
		}
	}

	/**
	 * Start the countdown.
	 */
	synchronized final public CountdownTimer start() {
		cancelled = false;
		// With no time left, onFinish runs synchronously on the calling thread and no tick
		// happens.
		if (millisInFuture <= 0) {
			onFinish();
		} else {
			// elapsedRealtime is unaffected by wall-clock changes, so the deadline holds if the
			// user changes the clock.
			finishTime = SystemClock.elapsedRealtime() + millisInFuture;
			handler.sendMessage(handler.obtainMessage(messageWhat));
		}
		return this;
	}

	/**
	 * Callback fired on regular interval.
	 * 
	 * @param millisUntilFinished
	 *            The amount of time until finished.
	 */
	abstract public void onTick(long millisUntilFinished);

	/**
	 * Callback fired when the time is up.
	 */
	abstract public void onFinish();

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the timer. That
	 * thread must have one.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			synchronized (CountdownTimer.this) {
				// Drops a message that was already being handled when cancel ran.
				if (cancelled) {
					return;
				}

				final long millisLeft = finishTime
						- SystemClock.elapsedRealtime();
				if (millisLeft <= 0) {
					onFinish();
				} else if (millisLeft < countdownInterval) {
					
					// Less than one interval is left, so it waits out the rest without another
					// tick.
					sendMessageDelayed(obtainMessage(messageWhat), millisLeft);
				} else {
					long lastTickStart = SystemClock.elapsedRealtime();
					onTick(millisLeft);

					long delay = lastTickStart + countdownInterval
							- SystemClock.elapsedRealtime();

					// Skips ticks missed by a slow onTick. With interval 1000 and a 2500 ms tick,
					// delay goes from -1500 to -500 to 500.
					while (delay < 0)
						delay += countdownInterval;

					sendMessageDelayed(obtainMessage(messageWhat), delay);
				}
			}
		}
	};
}
