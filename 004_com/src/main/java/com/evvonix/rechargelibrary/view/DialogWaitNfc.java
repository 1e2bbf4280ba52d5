/*
 * Wraps the same icon-and-text layout as DialogView in a waiting dialog whose icon background is a
 * frame animation, with an optional progress-bar row. After construction, dialogShow shows the
 * dialog with the progress row hidden and showProgressBar shows it with the row visible. Both
 * replace the message and start the animation. setprogressBar then moves the bar.
 */
package com.evvonix.rechargelibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvonix.rechargelibrary.util.CPResourceUtil;

public class DialogWaitNfc extends Dialog 
{
	private ImageView imageView;
	private TextView textView;
	private LinearLayout layoutBar;
	private ProgressBar progressBar;
	private Context context;

	public DialogWaitNfc(Context context, int imageId, String text) 
	{
		super(context, CPResourceUtil.getStyleId(context, "Lntsdk_CustomDialog"));

		this.context=context;

		super.setCanceledOnTouchOutside(false);
		LayoutInflater inflater = 
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(CPResourceUtil.getLayoutId(context, 
				"lntsdk_customdialog"), null);
		layout.getBackground().setAlpha(150);


		imageView = (ImageView) layout.findViewById(CPResourceUtil.getId(context, 
				"lntsdk_customdialog_img"));
		textView = (TextView) layout.findViewById(CPResourceUtil.getId(context, 
				"lntsdk_customdialog_text"));


		progressBar=(ProgressBar) layout.findViewById(CPResourceUtil.getId(context, 
				"progress"));
		
		layoutBar=(LinearLayout) layout.findViewById(CPResourceUtil.getId(context, 
				"lntsdk_connect_dialog_progress"));

		// The drawable goes on the background rather than the image because both show methods cast
		// the background to AnimationDrawable and start it. imageId must therefore be an
		// animation-list drawable, or the cast fails.
		imageView.setBackgroundResource(imageId);
		textView.setText(text);

		setContentView(layout);
	}
	public void dialogShow(String text) 
	{
		super.show();
		layoutBar.setVisibility(View.GONE);
		textView.setText(text);
		// Posting delays the start until the view's message queue runs after show. The id resolved
		// by name is the same one imageView was found with.
		imageView.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				AnimationDrawable background = (AnimationDrawable) findViewById(context.getResources().
						getIdentifier("lntsdk_customdialog_img", "id", context.getPackageName())).
						getBackground();
				background.start();
			}
		});
	}
	
	public void showProgressBar(String text)
	{
		super.show();
		layoutBar.setVisibility(View.VISIBLE);
		textView.setText(text);
		imageView.post(new Runnable()
		{

			@Override
			public void run() {
				AnimationDrawable background = (AnimationDrawable) findViewById(context.getResources().
						getIdentifier("lntsdk_customdialog_img", "id", context.getPackageName())).
						getBackground();
				background.start();
			}
			
		});
	}
	/**
	 * Shows only once showProgressBar has made the row visible; ProgressBar clamps the value to
	 * the range 0 through its max.
	 */
	public void setprogressBar(int progress)
	{
		progressBar.setProgress(progress);
	}
}
