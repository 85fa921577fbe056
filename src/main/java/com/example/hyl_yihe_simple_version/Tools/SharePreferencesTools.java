/*
 * Static helpers over Android SharedPreferences. Each method opens the named preference file in
 * private mode and reads or writes values under the given key. Every save commits synchronously on
 * the calling thread. GetUserData supplies its own default for each of six known tags (pfm0–2,
 * yuan0–2) and returns 0 for any other tag without reading. MD5 turns a string into a lowercase
 * hex digest, and SaveUserIsCanUse stores a boolean under a key named MD5Code.
 */
package com.example.hyl_yihe_simple_version.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.MessageDigest;

/**
 * 使用SharedPreferences进行数据存储的各种工具操作
 * 
 */
public class SharePreferencesTools {

	/**
	 * 保存设置中的一组参数
	 * 
	 * @param context
	 * @param fileName
	 *            写入的文件名
	 * @param pfmKey
	 * @param valuePfm
	 * @param yuanKey
	 * @param valueYuan
	 */
	public static void SaveUserData(Context context, String fileName,
			String pfmKey, float valuePfm, String yuanKey, float valueYuan) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		// Both values go through one editor, and each put is committed separately, so two
		// synchronous disk writes happen.
		editor.putFloat(pfmKey, valuePfm).commit();
		editor.putFloat(yuanKey, valueYuan).commit();

	}

	/**
	 * 获得设置中的一个参数
	 * 
	 * @param context
	 * @param fileName
	 *            写入的文件名
	 * @param tag
	 */
	public static float GetUserData(Context context, String fileName,
			String tag) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);
		// Stays 0 for an unrecognised tag, because no branch matches and the file is never read.
		float value = 0;

		if (tag.equals("pfm0")) {
			// Each tag has its own fallback when the key has never been saved, e.g. an unsaved
			// "pfm1" returns 10000f and an unsaved "yuan2" returns 425f.
			value = preferences.getFloat(tag, 666.7f);// 第二个参数是如果没有找到key，那么返回的default值
		} else if (tag.equals("yuan0")) {
			value = preferences.getFloat(tag, 70f);
		} else if (tag.equals("pfm1")) {
			value = preferences.getFloat(tag, 10000f);
		} else if (tag.equals("yuan1")) {
			value = preferences.getFloat(tag, 1050f);
		} else if (tag.equals("pfm2")) {
			value = preferences.getFloat(tag, 4046f);
		} else if (tag.equals("yuan2")) {
			value = preferences.getFloat(tag, 425f);
		}

		return value;
	}

	/**
	 * 保存整数类型的位置值
	 * 
	 * @param context
	 * @param fileName
	 *            写入的文件名
	 * @param pos
	 * @param value
	 */
	public static void SaveUserDataPosition(Context context,
			String fileName, String pos, int value) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt(pos, value).commit();

	}

	/**
	 * 获得整数类型的位置值
	 * 
	 * @param context
	 * @param fileName
	 *            写入的文件名
	 * @param pos
	 */
	public static int GetUserDataPosition(Context context, String fileName,
			String pos) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);

		// A stored 0 cannot be told apart from a missing key.
		return preferences.getInt(pos, 0);// 默认值0表示没有数据
	}

	/**
	 * 保存所使用的蓝牙模块地址
	 * 
	 * @param context
	 * @param fileName
	 *            写入的文件名
	 * @param key
	 *            key值
	 * @param address
	 *            要保存的值
	 */
	public static void SaveBluetoothDeviceAddress(Context context,
			String fileName, String key, String address) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, address).commit();
	}

	/**
	 * 获得所用蓝牙模块的地址
	 * 
	 * @param context
	 * @param fileName
	 *            写入的文件名
	 * @param key
	 *            key值
	 */
	public static String GetBluetoothDeviceAddress(Context context,
			String fileName, String key) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);

		// Callers must treat "" as nothing saved.
		return preferences.getString(key, "");// 默认值空字符串，表示没有保存
	}

	/**
	 * 保存用户验证是否可以使用这个APP
	 */
	public static void SaveUserIsCanUse(Context context,
			String fileName, String MD5Code, boolean flag) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(MD5Code, flag).commit();
	}

	/**
	 * 获得用户验证是否可以使用这个APP
	 */
	public static boolean GetUserIsCanUse(Context context, String fileName,
			String key) {
        // Logs whether context is null before getSharedPreferences dereferences it on the next
        // line.
        Log.i("Context", "Context是否为空："+(context==null));
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);
        Log.i("GetUserIsCanUse", "preferences是否为空"+(preferences==null));
		// Returns false when the key was never saved.
		return preferences.getBoolean(key, false);// 默认值false，表示未验证
	}

	/**
	 * 保存用户验证的密钥
	 */
	public static void SaveCode(Context context, String fileName,
			String key, String code) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, code).commit();
	}

	/**
	 * 获得用户验证的密钥
	 */
	public static String GetCode(Context context, String fileName,
			String key) {

		SharedPreferences preferences = context.getSharedPreferences(fileName,
				Activity.MODE_PRIVATE);

		// Returns "" when no code has been saved under the key.
		return preferences.getString(key, "");// 默认值空字符串，表示没有密文
	}

	/**
	 * 进行一定的算法来生成加密的密钥
	 * 
	 * @return 生成密钥
	 */
	public static String MD5(String sourceStr) {
		String result = null;

		try {
			// getBytes uses the platform default charset, so the digest of non-ASCII input depends
			// on that charset.
			byte[] btInput = sourceStr.getBytes();
			// 获的md5实例
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);

			// digest() 最后确定返回md5的Hash值，hash值为16个字节
			byte[] md = mdInst.digest();

			// 把密文转换称16进制的字符串格式
			StringBuffer hex = new StringBuffer();

			for (int i = 0; i < md.length; i++) {
				// Masking turns the signed byte into 0–255, e.g. byte -1 becomes 255 and prints as
				// "ff".
				int val = ((int) md[i]) & 0xff;
				// Pads single hex digits so each byte takes exactly two characters, e.g. 10
				// becomes "0a". The 16-byte digest therefore gives 32 characters.
				if (val < 16)
					hex.append("0");
				hex.append(Integer.toHexString(val));
			}

			result = hex.toString();

		} catch (Exception e) {
		}
		// Stays null if any exception was caught, for example a NullPointerException when
		// sourceStr is null.
		return result;

	}
}
