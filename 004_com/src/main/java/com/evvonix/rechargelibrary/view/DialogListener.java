/*
 * Button callbacks for dialogs: positive may carry arguments, negative carries none.
 */
package com.evvonix.rechargelibrary.view;

/**
 * 描述：弹窗按钮回调
 *
 */

public interface DialogListener {
    public void positive(Object... object);

    public void negative();
}
