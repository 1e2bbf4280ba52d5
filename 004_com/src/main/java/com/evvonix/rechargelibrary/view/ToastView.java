/*
 * Builds a toast that shows an icon and a message in the shared custom dialog layout, centred
 * vertically, instead of the default toast text. Resources are resolved by name in the given
 * context's package. The static makeText returns a plain Toast, ready to show.
 */
package com.evvonix.rechargelibrary.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ToastView extends Toast 
{
    public ToastView(Context context) 
    {
        super(context);
    }
    public static Toast makeText(Context context, int imageId, String text, int duration)
    {
        Toast toast = new Toast(context);
        LayoutInflater inflater = 
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(context.getResources().
                getIdentifier("lntsdk_customdialog", "layout", context.getPackageName()), null);
        layout.getBackground().setAlpha(150);
        
        ImageView imageView = (ImageView) layout.findViewById(context.getResources().getIdentifier(
                "lntsdk_customdialog_img", "id", context.getPackageName()));
        TextView textView = (TextView) layout.findViewById(context.getResources().getIdentifier(
                "lntsdk_customdialog_text", "id", context.getPackageName()));
        imageView.setImageResource(imageId);
        textView.setText(text);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // duration is passed straight through, so Toast.LENGTH_SHORT or Toast.LENGTH_LONG are the
        // values expected.
        toast.setDuration(duration);
        return toast;
    }
}
