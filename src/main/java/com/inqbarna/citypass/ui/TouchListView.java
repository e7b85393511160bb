package com.inqbarna.citypass.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered: a long press on a row picks it up, the row follows the
 * finger, and releasing it over another row reports drop(from, to) to the DropListener.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	/**
	 * Position of the row being dragged, or INVALID_POSITION when no drag is going on.
	 */
	private int mDragPos = INVALID_POSITION;
	private View mDragView;
	private float mDownY;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (mDropListener == null) {
					return false;
				}
				mDragPos = position;
				mDragView = view;
				mDragView.setAlpha(0.5f);
				return true;
			}
		});
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a row is held, every move and the release come here instead of to the rows.
		if (mDragPos != INVALID_POSITION) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				mDownY = ev.getY();
			}
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mDragView.setTranslationY(ev.getY() - mDownY);
			break;
		case MotionEvent.ACTION_UP:
			int from = mDragPos;
			int to = dropPosition((int) ev.getY());
			stopDrag();
			if (to != INVALID_POSITION) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	/**
	 * The row under y; above the first row it is the first visible row, below the last one the
	 * last visible row.
	 */
	private int dropPosition(int y) {
		int count = getChildCount();
		if (count == 0) {
			return INVALID_POSITION;
		}
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getLastVisiblePosition();
	}

	private void stopDrag() {
		mDragView.setAlpha(1f);
		mDragView.setTranslationY(0);
		mDragView = null;
		mDragPos = INVALID_POSITION;
	}
}
