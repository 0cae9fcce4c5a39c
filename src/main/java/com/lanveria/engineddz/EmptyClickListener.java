/*
 * Dialog click listener whose onClick does nothing, so a button using it only closes its dialog.
 */
package com.lanveria.engineddz;

import android.content.DialogInterface;

/**
 * 空按钮事件 不作任何处理
 */
class EmptyClickListener implements DialogInterface.OnClickListener {

    final Game game;
    EmptyClickListener(Game game) {
        this.game = game;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
