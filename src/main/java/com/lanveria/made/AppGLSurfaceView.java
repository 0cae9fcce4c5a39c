/*
 * A GLSurfaceView that owns an AppRenderer and forwards touch, key, pause and resume to it through
 * queueEvent. The renderer therefore handles every input on the GL thread, in arrival order. Touch
 * data is copied into arrays and finals before queueing, so the runnables never touch the
 * MotionEvent later. Back and menu keys are consumed here and handed to the engine.
 */
package com.lanveria.made;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 游戏画面：创建 AppRenderer，把触摸、按键和暂停、恢复交给 GL 线程上的引擎。
 */
public class AppGLSurfaceView extends GLSurfaceView {
	private AppRenderer mRenderer;

	public AppGLSurfaceView(Context context) {
		this(context, null);
	}

	public AppGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Lets the view take focus, which it needs to receive key events.
		setFocusableInTouchMode(true);
		mRenderer = new AppRenderer();
		// setRenderer starts the GL thread and may be called only once, so it is done here in the
		// constructor.
		setRenderer(mRenderer);
	}

	public AppRenderer getRenderer() {
		return mRenderer;
	}

	/**
	 * 只有渲染线程（AppRenderer 将其命名为 GLThread.Lua）可以调用引擎的字典接口。
	 */
	public boolean isGLThread() {
		return AppRenderer.LUA_THREAD_NAME.equals(Thread.currentThread().getName());
	}

	@Override
	public void onPause() {
		// Queued before super.onPause pauses the GL thread, so the event is queued while that
		// thread still runs.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.handleOnPause();
			}
		});
		super.onPause();
	}

	@Override
	public void onResume() {
		// Resumed first, so the GL thread runs again when the resume handler is queued.
		super.onResume();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.handleOnResume();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every pointer is copied for MOVE and CANCEL, which pass all pointers; DOWN and UP use
		// only the action pointer.
		final int count = event.getPointerCount();
		final int[] ids = new int[count];
		final float[] xs = new float[count];
		final float[] ys = new float[count];
		for (int i = 0; i < count; i++) {
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}
		// getActionIndex names the pointer that went down or up; for MOVE it is 0 and its values
		// go unused.
		final int index = event.getActionIndex();
		final int id = event.getPointerId(index);
		final float x = event.getX(index);
		final float y = event.getY(index);
		// Example: a second finger touching down gives ACTION_POINTER_DOWN with that finger's
		// index, so handleActionDown gets the second finger's id and position, not the first's.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.handleActionDown(id, x, y);
				}
			});
			break;
		case MotionEvent.ACTION_MOVE:
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.handleActionMove(ids, xs, ys);
				}
			});
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.handleActionUp(id, x, y);
				}
			});
			break;
		case MotionEvent.ACTION_CANCEL:
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.handleActionCancel(ids, xs, ys);
				}
			});
			break;
		}
		// Every touch is consumed, including actions not handled above.
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// 返回键和菜单键交给引擎（Lua）处理
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.handleKeyDown(keyCode);
				}
			});
			// Returning true stops the system's default back and menu handling, so the engine
			// alone decides what they do.
			return true;
		}
		// Other keys get the default view handling.
		return super.onKeyDown(keyCode, event);
	}
}
