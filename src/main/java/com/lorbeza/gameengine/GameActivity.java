package com.lorbeza.gameengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.UiLifecycleHelper;

/**
 * The game's activity. Its content view is a RelativeLayout that holds the views the engine's
 * classes add (web browser, video, ads, debug overlay).
 */
public class GameActivity extends Activity
{
	private RelativeLayout m_layout;
	private UiLifecycleHelper m_uiHelper;
	/**
	 * Callbacks of the activity results, by request code.
	 */
	private final SparseArray<IActivityResultCallback> m_activityResultCallbacks = new SparseArray<IActivityResultCallback>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made here, so getUiHelper returns it from onCreate on; no status callback is given.
		m_uiHelper = new UiLifecycleHelper(this, null);
		// The content view's only child; tests reach it as the first child of
		// android.R.id.content.
		m_layout = new RelativeLayout(this);
		setContentView(m_layout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A request code with no registered callback is ignored; registering again under the same
		// code replaces the earlier callback.
		IActivityResultCallback callback = m_activityResultCallbacks.get(requestCode);
		if (callback != null) {
			callback.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The game takes its input here: each touch is handed to the engine.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return onTouch(event);
	}

	//	Native notification
	public native boolean onTouch(MotionEvent event);

	public void addActivityResultCallback(int requestCode, IActivityResultCallback callback) {
		m_activityResultCallbacks.put(requestCode, callback);
	}

	public void removeActivityResultCallback(int requestCode) {
		m_activityResultCallbacks.remove(requestCode);
	}

	public UiLifecycleHelper getUiHelper() {
		return m_uiHelper;
	}

	/**
	 * Adds the view with its own layout params.
	 */
	public void addView(View view) {
		m_layout.addView(view);
	}

	/**
	 * Adds the view at x, y with that size.
	 */
	public void addView(View view, int x, int y, int width, int height) {
		m_layout.addView(view, placement(x, y, width, height));
	}

	/**
	 * Places a view already added at x, y with that size.
	 */
	public void moveView(View view, int x, int y, int width, int height) {
		view.setLayoutParams(placement(x, y, width, height));
	}

	/**
	 * Adds the view centred; a size of -1 fills the parent.
	 */
	public void addCenteredView(View view, int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_layout.addView(view, params);
	}

	public void removeView(View view) {
		m_layout.removeView(view);
	}

	/**
	 * Hands the touches on the view on to this activity's onTouchEvent, where the game takes its
	 * input.
	 */
	public void enableTouchRelay(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Goes through onTouchEvent rather than onTouch, so an override of onTouchEvent
				// also sees relayed touches.
				return onTouchEvent(event);
			}
		});
	}

	/**
	 * Places by left and top margins, so x and y are offsets from the layout's top-left corner:
	 * x=10, y=20 puts the view 10 px right and 20 px down.
	 */
	private static RelativeLayout.LayoutParams placement(int x, int y, int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		return params;
	}
}
