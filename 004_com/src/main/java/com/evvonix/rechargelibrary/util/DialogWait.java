/*
 * A modal waiting dialog with a tip text and an animated image, styled and laid out from resources
 * looked up by name in the host package. The constructor inflates the layout, so setTips works
 * before or after show. show starts the image's frame animation.
 */
package com.evvonix.rechargelibrary.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.TextView;

public class DialogWait extends Dialog {
	private Context context;

	private TextView tipsText;

	public DialogWait(Context context) {
		super(context, context.getResources().getIdentifier("dialog_wait",
				"style", context.getPackageName()));
		this.context = context;

		super.setCanceledOnTouchOutside(false);// 不能点击外部
		initView(context);

	}

	

	private void initView(final Context context) {
		this.setContentView(context.getResources().getIdentifier(
				"lntsdk_dialog_wait", "layout", context.getPackageName()));

		this.tipsText = (TextView) findViewById(context.getResources()
				.getIdentifier("progressbar_tv_tips", "id",
						context.getPackageName()));
	}

	public void setTips(final String tips) {
		this.tipsText.setText(tips);
	}

	public void setTips(final int stringId) {
		this.tipsText.setText(stringId);
	}

	@Override
	public void show() {
		super.show();
		// Posting to the text view's queue delays start() until after the dialog has been laid
		// out. The progress_image view's background must be an AnimationDrawable, or the cast
		// fails.
		this.tipsText.post(new Runnable() {
			@Override
			public void run() {

				AnimationDrawable progress_image = (AnimationDrawable) DialogWait.this.findViewById(
						DialogWait.this.context.getResources().getIdentifier("progress_image", "id",
								DialogWait.this.context.getPackageName())).getBackground();
				progress_image.start();
			}
		});

	}

}
