/*
 * Gives the device a support level by matching its uppercased brand and model against a built-in
 * list of models. If that finds nothing, it also checks each extraModels entry, split into an
 * array before matching.
 */
package com.rd.recorder;

import android.os.Build;
import android.text.TextUtils;

import com.rd.lib.utils.DeviceSupportUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 设备信息辅助</br>
 * 
 */
final class DeviceSupport {

	/**
	 * 初始化不能优化预览的机型</br>
	 * 说明：</br>
	 * {厂商,型号</br>
	 * } 是一个字符串数组。</br>
	 */
	private static String[][] unsupportedModels = new String[][] { { "SAMSUNG", "N7100" }, /* 三星的n7100,不能预览处理，只能解决绿屏了 */

	};
	static private ArrayList<String> extraModels;

	/**
	 * 设备信息,是否受支持
	 * 
	 * @return
	 */
	private static boolean isSupportedDevice() {
		// When either the brand or the model is empty, the device counts as supported without any
		// matching.
		String str_manu = Build.BRAND.toUpperCase(Locale.getDefault());
		String str_model = Build.MODEL.toUpperCase(Locale.getDefault());
		if (TextUtils.isEmpty(str_model) || TextUtils.isEmpty(str_manu) || unsupportedModels == null
				|| unsupportedModels.length == 0) {
			return true;
		}
		int nSize = unsupportedModels.length;
		boolean bln = true;
		if (nSize > 0) {
			for (int i = 0; i < nSize; i++) {
				if (DeviceSupportUtils.isExists(unsupportedModels[i], str_manu, str_model)) {
					bln = false;
					break;
				}
			}
		}

		// extraModels is checked only when the built-in list found no match, and any hit returns
		// false at once.
		if (bln && null != extraModels) {
			nSize = extraModels.size();
			String[] tmp = null;
			for (int i = 0; i < nSize; i++) {
				try {
					tmp = extraModels.get(i).split("^!!___.^");
				} catch (Exception e) {

				}

				if (DeviceSupportUtils.isExists(tmp, str_manu, str_model)) {
					return false;
				}
			}
		}

		return bln;
	}

	/**
	 * 判断设备支持等级：受支持的设备返回2，否则返回1
	 * 
	 * @return Returns a support level value of the device
	 */
	static int getSupportLevel() {
		return isSupportedDevice() ? 2 : 1;
	}

}
