/*
 * Throttles a render loop toward a target frame rate using static state shared by every caller.
 * onSurfaceCreated resets the clock and the running average. onDrawFrame runs once per frame: it
 * records how long the frame's work took, averages the last 30 samples, and sleeps for whatever
 * remains of the per-frame budget tps. setFPS changes that budget.
 */
package com.lanveria.entity.common;

import android.os.SystemClock;

public class FPSController {
	private static boolean sleep = true;
	private static int fps = 60;
	private static Mean mean = new Mean(30);
	private static long lastTime = 0;
	private static int tps = 1000000000 / fps;

	private static class Mean {
		private long[] data;
		private int index = 0;
		private int count;
		private boolean full;

		public Mean(int count) {
			this.count = count;
			data = new long[count];
		}

		public void add(long data) {
			if (index == this.data.length) {
				index = 0;
			}
			this.data[index] = data;
			index++;
			if (index == this.data.length) {
				full = true;
			}
		}

		public void clear() {
			full = false;
			index = 0;
		}

		/**
		 * Returns 0 until 30 samples have been recorded since creation or clear(), so no sleeping
		 * happens during the first frames after a surface is created.
		 */
		public long get() {
			if (full) {
				long sum = 0;
				for (int i = 0; i < count; i++) {
					sum += data[i];
				}
				return sum / count;
			}
			return 0;
		}
	}

	public static void onDrawFrame() {
		if (sleep) {
			// Time is measured from the end of the previous sleep, so frameTime covers only the
			// work and not the sleep. For example, at 60 fps tps is 16,666,666 ns, and a
			// 10,000,000 ns average leads to a sleep of (16,666,666 - 10,000,000) / 1,000,000 = 6
			// ms.
			long frameTime = System.nanoTime() - lastTime;
			mean.add(frameTime);
			long meanFrameTime = mean.get();
			if (meanFrameTime > 0) {
				if (tps > meanFrameTime) {
					SystemClock.sleep((tps - meanFrameTime) / 1000000);
				}
			}
			lastTime = System.nanoTime();
		}
	}

	public static void onSurfaceCreated() {
		mean.clear();
		lastTime = System.nanoTime();
	}

	public static void setFPS(int f) {
		fps = f;
		tps = 1000000000 / fps;
	}
}
