package net.brarerio.ghostworld.utils;

public interface ConfirmCallback
{
	/**
	 * @param confirm 是否同意
	 */
	void onDismiss(boolean confirm);
}
