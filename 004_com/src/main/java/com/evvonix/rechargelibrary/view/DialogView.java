/*
 * Builds a modal dialog that shows an icon and a message from a shared custom layout, with the
 * style, layout and views looked up by name through CPResourceUtil.
 */
package com.evvonix.rechargelibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvonix.rechargelibrary.util.CPResourceUtil;

public class DialogView extends Dialog 
{
    public DialogView(Context context, int imageId, String text) 
    {
        super(context, CPResourceUtil.getStyleId(context, "Lntsdk_CustomDialog"));

        // A touch outside the dialog doesn't dismiss it; it closes only through code or
        // cancellation such as the back key.
        super.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = 
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(CPResourceUtil.getLayoutId(context, 
                "lntsdk_customdialog"), null);
        // Alpha 150 of 255 makes only the layout's background partly see-through; the icon and
        // text stay fully opaque.
        layout.getBackground().setAlpha(150);
        
        ImageView imageView = (ImageView) layout.findViewById(CPResourceUtil.getId(context, 
                "lntsdk_customdialog_img"));
        TextView textView = (TextView) layout.findViewById(CPResourceUtil.getId(context, 
                "lntsdk_customdialog_text"));
        imageView.setImageResource(imageId);
        textView.setText(text);

        setContentView(layout);
    }
}
