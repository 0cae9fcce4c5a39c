/*
 * Connects GLSurfaceView's render callbacks to the native engine. Input and pause/resume handlers
 * forward straight to native methods. The first surface change after a hardware-rendered create
 * does first-time setup: environment, native init and the pre-Lua-load hook. Later changes
 * re-initialise the native side at the new size and call the Lua "changeSurface". After each
 * surface creation, three frames are skipped before rendering begins.
 */
package com.lanveria.made;

import android.opengl.GLSurfaceView;

import com.lanveria.entity.common.FPSController;
import com.lanveria.util.ScreenShotUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AppRenderer implements GLSurfaceView.Renderer {
	// ===========================================================
	// Fields
	// ===========================================================
	private boolean mFirstChange = false;
	private boolean mGLInit = false;

	/**
	 * Counts skipped frames; reset to 0 in onSurfaceCreated and in first-time setup.
	 */
	private int mWaitNum = 0;

	public static final String LUA_THREAD_NAME = "GLThread.Lua";

	public static final long NANOSECONDSPERSECOND = 1000000000L;
	public static final long NANOSECONDSPERMINISECOND = 1000000L;
	/**
	 * 1,000,000,000 / 60 ≈ 16,666,666 ns, one frame at 60 fps.
	 */
	public static long animationInterval = 16666666L;

	private void callChangeSurface() {
		AppActivity.call_lua("changeSurface");
	}

	private native static void nativeInit(int sw, int sh, int vw, int vh, int callbackMode);
	private native static void nativeOnPause();
	private native static void nativeOnResume();
	private native static int nativeRender();
	private native static void nativeTouchesBegin(int id, float x, float y);
	private native static void nativeTouchesEnd(int id, float x, float y);
	private native static void nativeTouchesMove(int[] ids, float[] xs, float[] ys);
	private native static void nativeTouchesCancel(int[] ids, float[] xs, float[] ys);
	private native static boolean nativeKeyDown(int keyCode);
	
	/**
	 * Interruption and any other exception are swallowed, so the sleep may end early.
	 */
	private void sleep(long elapsedTime) {
		try {
			Thread.sleep(elapsedTime);
		} catch (Exception e) {
		}
	}

	public void handleActionCancel(int[] ids, float[] xs, float[] ys) {
		nativeTouchesCancel(ids, xs, ys);
	}

	public void handleActionDown(int id, float x, float y) {
		nativeTouchesBegin(id, x, y);
	}

	public void handleActionMove(int[] ids, float[] xs, float[] ys) {
		nativeTouchesMove(ids, xs, ys);
	}

	public void handleActionUp(int id, float x, float y) {
		nativeTouchesEnd(id, x, y);
	}

	public void handleKeyDown(int keyCode)
	{
		nativeKeyDown(keyCode);
	}

	public void handleOnPause() {
		nativeOnPause();
	}

	public void handleOnResume() {
		nativeOnResume();
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// surface重建后先跳过三帧再开始渲染
		if(mWaitNum < 3) {
			// Starting from 0, frames one to three only increment the count to 3; the fourth frame
			// renders.
			mWaitNum++;
		} else {
			nativeRender();
			FPSController.onDrawFrame();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Set in both surface callbacks, so the GL thread carries this name whichever callback
		// runs first.
		Thread.currentThread().setName(LUA_THREAD_NAME);
		if (mFirstChange) {
			AppActivity.mActivity.OnSetEnv();
			// The surface size is passed as both screen and view size, with callback mode 0.
			nativeInit(width, height, width, height, 0);
			mGLInit = true;
			mWaitNum = 0;
			mFirstChange = false;
			AppActivity.mActivity.OnBeforeLuaLoad();
		} else {
			nativeInit(width, height, width, height, 0);
			callChangeSurface();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Thread.currentThread().setName(LUA_THREAD_NAME);
		// Gives ScreenShotUtil the GL handle so it can read frames.
		ScreenShotUtil.mGL = gl;
		// PixelFlinger 表示使用的是软件渲染
		String rendererInfo = gl.glGetString(GL10.GL_RENDERER);
		// Software rendering sends HANDLER_OPENGL_NOT_SUPPORT and leaves mFirstChange false, so
		// first-time setup in onSurfaceChanged is skipped.
		if(rendererInfo.contains("PixelFlinger")) {
			AppActivity.getHandler().sendEmptyMessage(AppActivity.HANDLER_OPENGL_NOT_SUPPORT);
		} else {
			mFirstChange = true;
		}

		final int[] maxTextureSize = new int[1];
		// The maximum texture size reported by the GPU is stored as AppBitmap's upper limit.
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		AppBitmap.TEXTURE_MAX = maxTextureSize[0];
		mWaitNum = 0;
		FPSController.onSurfaceCreated();
	}
}
