/*
 * Wraps a Dialog built from the confim_dialog layout, with a title, a yes button, a no button and
 * a divider between them. Both constructors call initView first, because every setter uses the
 * views it looks up. The four-argument constructor hides a button, together with the divider, when
 * that button's label is null or empty. Callers attach the button listeners and then call show;
 * the buttons do not dismiss the dialog unless a listener does.
 */
package com.velberia.lighting.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velberia.lighting.R;

public class AskDialog  {

	private Dialog mDialog;
	private TextView mYesButton;
	private TextView mNoButton;
	private TextView mTitle;
	private View mButtonSeparator;

	public AskDialog(Context context) {
		initView(context);

	}

	public AskDialog(Context context, String title , String yesButton , String noButton) {
		initView(context);
		setTitle(title);

		if (!TextUtils.isEmpty(yesButton)) {
			setYseButtonText(yesButton);
		}else{
			mYesButton.setVisibility(View.GONE);
			mButtonSeparator.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(noButton)) {
			setNoButtonText(noButton);
		}else{
			mNoButton.setVisibility(View.GONE);
			mButtonSeparator.setVisibility(View.GONE);
		}
	}

	public void setCustomView(View v){
		// Only a view without a parent is accepted, since Android refuses to add a view that
		// already has one. The new view replaces the whole layout, and the title and button fields
		// keep referring to views from the replaced layout.
		if (v != null && v.getParent() == null) {
			mDialog.setContentView(v);
		}
	}

	private void initView(Context context){
		mDialog = new Dialog(context, R.style.SettingsDialog);
		mDialog.setContentView(R.layout.confim_dialog);
		mYesButton = (TextView) mDialog.findViewById(R.id.confirm_yes);
		mNoButton = (TextView) mDialog.findViewById(R.id.confirm_no);
		mTitle = (TextView)mDialog.findViewById(R.id.confirm_title);
		mButtonSeparator = mDialog.findViewById(R.id.divider);
		// A tap outside the dialog cancels it without calling either button listener.
		mDialog.setCanceledOnTouchOutside(true);
	}

	public void show(){
		mDialog.show();
	}

	public void dismiss(){
		mDialog.dismiss();
	}

	public void setYseButtonText(String text){
		mYesButton.setText(text);
	}

	public void setYseButtonText(int rid){
		mYesButton.setText(rid);
	}

	public void setNoButtonText(String text){
		mNoButton.setText(text);
	}

	public void setNoButtonText(int rid){
		mNoButton.setText(rid);
	}

	public void setTitle(String text){
		mTitle.setText(text);
	}

	public void setTitle(int rid){
		mTitle.setText(rid);
	}

	public void setYseButtonListener(View.OnClickListener listener){
		mYesButton.setOnClickListener(listener);
	}

	public void setNoButtonListener(View.OnClickListener listener){
		mNoButton.setOnClickListener(listener);
	}

}
