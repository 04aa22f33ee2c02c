package com.mb.usb.component.callback;

/**
 * Callback for press and release events of the device buttons.
 */
public interface IButtonCallback {
	/**
	 * @param buttonId 버튼 1, 2 
	 * @param status 버튼이 눌린건지, 떼인건지
	 */
	public void onButton(int buttonId, int status);
}
