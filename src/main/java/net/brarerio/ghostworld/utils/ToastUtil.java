/*
 * Shows short toasts through one shared Toast, so a new message replaces the current text instead
 * of queuing; failures are ignored.
 */
package net.brarerio.ghostworld.utils;

import android.annotation.SuppressLint;
import android.widget.Toast;

import net.brarerio.ghostworld.App;

public class ToastUtil {
	private static Toast toast;

	@SuppressLint("WrongConstant")
	public static void showToast(String content) {
		try {
			if (toast == null) {
				toast = Toast.makeText(App.sApp, content, Toast.LENGTH_SHORT);
			} else {
				toast.setText(content);
			}
			toast.show();
		} catch (Exception e) {
		}
	}
}
