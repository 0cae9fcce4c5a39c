package com.lanveria.app.common;

/**
 * 说明：受Activity管理的对话框，Activity销毁时统一关闭。
 * 
 */
public interface IUnderControlDialog {
}
