package android.support.v4.view;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's ViewPager (support-v4): only its LayoutParams, which
 * RotateView casts its layout params to.
 */
public class ViewPager extends ViewGroup {

	public ViewPager(Context context) {
		super(context);
	}

	/**
	 * Lays out nothing; the real ViewPager positions its pages.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams() {
			super(MATCH_PARENT, MATCH_PARENT);
		}
	}
}
