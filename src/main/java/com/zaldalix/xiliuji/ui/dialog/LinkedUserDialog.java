/*
 * A follow/unfollow choice dialog. setType decides from a bit mask which options appear and counts
 * them in mCnt. show() uses that count to refuse to open when no option is visible. A click passes
 * the chosen action and the object from setUserData to the listener, then closes the dialog.
 * setType must run before show(), because mCnt starts at 0.
 */
package com.zaldalix.xiliuji.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;

public class LinkedUserDialog extends Dialog implements View.OnClickListener {

    public static final int TYPE_FOLLOW   = 1;
    public static final int TYPE_UNFOLLOW = 2;

    private TextView mFollow;
    private TextView mUnFollow;
    private View mDivider;

    private Listener mListener;

    public interface Listener {
        public void onLinkedUserDialogClick(int event, Object extra);
    }

    private Object mUserData;
    int mCnt = 0;

    public LinkedUserDialog(Context context) {
        super(context);

        // The no-title feature has to be requested before setContentView, since Android rejects
        // feature requests once content has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_linked_user);

        mFollow = (TextView) findViewById(R.id.follow);
        mUnFollow = (TextView) findViewById(R.id.unfollow);
        mDivider = (View) findViewById(R.id.divider);

        mFollow.setOnClickListener(this);
        mUnFollow.setOnClickListener(this);
    }

    public LinkedUserDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    public LinkedUserDialog setUserData(Object data) {
        mUserData = data;
        return this;
    }

    /**
     * type is a bit mask. 3 (1|2) shows both options plus the divider and sets mCnt to 2. 1 shows
     * only follow. 0 hides everything, so show() becomes a no-op.
     */
    public LinkedUserDialog setType(int type) {
        mFollow.setVisibility(View.GONE);
        mUnFollow.setVisibility(View.GONE);
        mDivider.setVisibility(View.GONE);

        mCnt = 0;

        if ( (type & TYPE_FOLLOW) > 0) {
            mFollow.setVisibility(View.VISIBLE);
            mCnt++;
        }

        if ( (type & TYPE_UNFOLLOW) > 0) {
            mUnFollow.setVisibility(View.VISIBLE);
            mCnt++;
        }

        if (mCnt > 1) {
            mDivider.setVisibility(View.VISIBLE);
        }

        return this;
    }

    @Override
    public void show() {
        if (mCnt > 0) {
            super.show();
        }
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            if (view == mFollow) {
                mListener.onLinkedUserDialogClick(TYPE_FOLLOW, mUserData);
            } else if (view == mUnFollow) {
                mListener.onLinkedUserDialogClick(TYPE_UNFOLLOW, mUserData);
            }
        }
        // The dialog closes on any click, even when no listener is set.
        dismiss();
    }
}
