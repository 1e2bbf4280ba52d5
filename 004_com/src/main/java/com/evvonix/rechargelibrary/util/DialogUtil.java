/*
 * Shows a one-line message in a borderless dialog built from the host package's lntsdk_dialog
 * layout, and dismisses it on request. The work is done through a separate inner Dialog field.
 */
package com.evvonix.rechargelibrary.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class DialogUtil extends Dialog {

	private Context context;

	private Dialog dialog;
	private TextView dialog_title;

	public void dialogShow(String meessage) {
		// A new dialog is built only when none is showing; otherwise the visible one is reused and
		// only its title text changes, so repeated calls update one dialog instead of stacking
		// several.
		if (dialog == null || !dialog.isShowing()) {
			dialog = new Dialog(context);
			dialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			Window window = dialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(0));
			// The content view is set after show(), once the window exists and its background has
			// been made transparent.
			window.setContentView(CPResourceUtil.getLayoutId(context,
					"lntsdk_dialog"));
			dialog_title = (TextView) window.findViewById(CPResourceUtil
					.getId(context, "lntsdk_dialog_title"));
		}
		dialog_title.setText(meessage);
	}

	public DialogUtil(Context context) {
		super(context);
		this.context = context;
	}

	public void dialogDismiss() {

		if (dialog != null && dialog.isShowing()) {
			Log.i("LNT", "dialog dismiss");
			dialog.dismiss();
		}

	}

}
