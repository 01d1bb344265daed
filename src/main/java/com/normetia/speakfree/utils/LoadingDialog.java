/*
 * Wraps a title-less Dialog with a transparent background, a tinted spinner and two text lines.
 * The Activity constructor builds the dialog once. show sets both texts and opens the dialog if
 * needed, setContent changes the first line, and cancel closes it.
 */
package com.normetia.speakfree.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normetia.speakfree.R;

public class LoadingDialog {
    private Activity mActivity;
    private Dialog mLoadingDialog;
    private TextView mLoadingtext;
    ProgressBar progress;
    private TextView waitTv;


    public LoadingDialog(Activity mActivity) {
        this.mActivity = mActivity;
        mLoadingDialog = new Dialog(mActivity);
        mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mLoadingDialog.setContentView(R.layout.loading_dialog);
        // Touching outside does not close the dialog; cancelling with the back button is not
        // turned off here.
        mLoadingDialog.setCanceledOnTouchOutside(false);
        progress=(ProgressBar)mLoadingDialog.findViewById(R.id.progressBarCircularIndeterminate);
        mLoadingtext=(TextView) mLoadingDialog.findViewById(R.id.progressLoadingText);
        mLoadingtext.setTextColor(Color.WHITE);
        progress.getIndeterminateDrawable().setColorFilter(mActivity.getResources().getColor(R.color.greyBg), PorterDuff.Mode.SRC_IN);
        waitTv=(TextView)mLoadingDialog.findViewById(R.id.wait_tv);
    }

    /**
     * Leaves every field null. show and cancel then only print the exception, while setContent and
     * isShowing throw.
     */
    public LoadingDialog() {
    }

    public void show(String content,String content1) {
        try {
            mLoadingtext.setText(content);
            waitTv.setText(content1);
            // Calling show again while the dialog is open only updates the texts. The mActivity
            // check skips display when the activity is null.
            if (!mLoadingDialog.isShowing() && mActivity != null) {
                mLoadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setContent(String content) {
        mLoadingtext.setText(content);
    }

    public void cancel() {
        try {
            // Does nothing when the dialog is not showing, so a second call has no effect.
            if (mLoadingDialog.isShowing()){
                mLoadingDialog.cancel();
                mLoadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isShowing(){
        return  mLoadingDialog.isShowing();
    }

}
