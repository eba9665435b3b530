/*
 * Shows a dialog with one text message on a full-screen theme, which a touch outside does not
 * cancel. The constructor inflates the layout and binds the message view, so setText can change
 * the message later, and dismiss can be called while the dialog is hidden.
 */
package com.telravel.mall.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telravel.mall.R;

/**
 * 载入加载动画或进度动画Dialog
 */
public class FlippingLoadingDialog extends Dialog {
	
	private String mText;

	private TextView mHtvText;

	public FlippingLoadingDialog(Context context, String text) {
		super(context, R.style.Theme_Light_FullScreenDialogAct);
		this.mText = text;
		// init must run here, before any setText call, because setText writes to the view that
		// init looks up.
		this.init();
		setCanceledOnTouchOutside(false);
	}


	private void init() {
		setContentView(R.layout.common_flipping_loading_dialog);
		mHtvText = (TextView) findViewById(R.id.loadingdialog_htv_text);
		mHtvText.setText(mText);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.NO_GRAVITY);
		params.x = 0;
		params.y = -100;
	}

	public void setText(String text) {
		this.mText = text;
		mHtvText.setText(this.mText);
	}

	@Override
	public void dismiss() {
		// Calling dismiss on a dialog that is not showing does nothing, so callers can dismiss
		// without checking first.
		if (isShowing()) {
			super.dismiss();
		}
	}

}
