/*
 * Modal dialog with one button that opens the system Settings screen. Touching outside does not
 * close it, and the button does not dismiss it either, so the dialog stays up until the caller or
 * the back key closes it.
 */
package com.evvonix.rechargelibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.evvonix.rechargelibrary.util.CPResourceUtil;

public class DialogOpenNfc extends Dialog {

    public DialogOpenNfc(final Context context) {
        super(context, CPResourceUtil.getStyleId(context, "Lntsdk_CustomDialog"));
        super.setCanceledOnTouchOutside(false);
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = mInflater.inflate(CPResourceUtil.getLayoutId(context, "lntsdk_dialog_opennfc"),
                null);
        // Alpha 150 of 255 makes the root background partly transparent.
        layout.getBackground().setAlpha(150);

        Button mButton = (Button) layout.findViewById(CPResourceUtil.getId(context, "lntsdk_btn_joinset"));
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the general Settings screen through the context passed to the constructor,
                // which is why it is final.
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                context.startActivity(intent);
            }
        });
        setContentView(layout);
    }

    public void dialogShow(){
    }
}
