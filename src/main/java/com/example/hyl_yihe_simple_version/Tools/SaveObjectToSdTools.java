/*
 * Serializes objects into a fixed cache folder under external storage and reads them back by file
 * name. It also exports one plot's boundary points as a tab-separated text file in a separate
 * export folder. Static blocks create both folders when the class loads. Writing and reading build
 * the same path from the cache folder and the cache name. Export converts each stored point with
 * CoordinateTools.toWGS84Point before writing it.
 */
package com.example.hyl_yihe_simple_version.Tools;

import android.content.Context;
import android.os.Environment;

import com.amap.api.services.core.LatLonPoint;
import com.example.hyl_yihe_simple_version.entity.PuMianData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.DecimalFormat;

/**
 * 
 * @描述：保存的工具，目标对象最好继承Serializable，但T可选空 
 */
public class SaveObjectToSdTools<T> {
	// 获得根目录
	private final static String ROOT_PATH = Environment
			.getExternalStorageDirectory().getPath();

	// 用于保存缓存文件
	public final static String TEXT_CHCHE_PATH = ROOT_PATH + File.separator
			+ "HYL" + File.separator + "yihe_simple" + File.separator;
	static {
		// Runs once when the class loads, so later writes find the folder; the result of mkdirs is
		// not checked.
		File file = new File(TEXT_CHCHE_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}

	}
	
	// 用于保存导出文件
	public final static String TEXT_EXPORT_PATH = ROOT_PATH + File.separator
			+ "Android" + File.separator + "data" + File.separator + "a易力数据" + File.separator;
	static {
		File file = new File(TEXT_EXPORT_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}

	}

	/**
	 * Six decimals padded with zeros, e.g. 113.5 prints as "113.500000"; dfs keeps two, e.g. 2.0
	 * prints as "2.00".
	 */
	private DecimalFormat df = new DecimalFormat("######0.000000");
	private DecimalFormat dfs = new DecimalFormat("######0.00");// 数字格式化，保留两位小数
	float pfm;

	/*
	 * 缓存保存到本地
	 */
	public boolean WriteObjectToLocal(Context context, String CacheName,
										T CacheObjectToSaveLocal) {
		File file = new File(TEXT_CHCHE_PATH, CacheName);

		try {
			// If the file already exists, createNewFile returns false and FileOutputStream
			// truncates it, so a cache with the same name is overwritten.
			file.createNewFile();

			try (FileOutputStream fos = new FileOutputStream(file);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeObject(CacheObjectToSaveLocal);
			}

			// Returns true only after writeObject has finished. An object that cannot be
			// serialized throws an IOException and ends in false.
			return true;

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/*
	 * 缓存从本地读取
	 */
	@SuppressWarnings("unchecked")
	public T ReadObjectFromLocal(Context context, String CacheName) {
		// The path is joined by concatenation, which works because TEXT_CHCHE_PATH ends with a
		// separator. A missing file, a corrupt stream or an unknown class all return null.
		try (FileInputStream fis = new FileInputStream(TEXT_CHCHE_PATH + CacheName);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			return (T) ois.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 导出数据
	 */
	public boolean exportDataToSd(PuMianData mPuMianData, float pfm) {

		String fileName = mPuMianData.getName();
		
		if (fileName.equals(mPuMianData.getStartTime())) {// 如果两个字符串相等，说明没有命名，而非空命名
			fileName = "未命名";
		}
		// Area is divided by pfm, e.g. name "A" with an area of 1333.4 and pfm 666.7 gives "A
		// 2.00亩   <startTime>.txt".
		fileName = fileName + "   " + dfs.format(mPuMianData.getS_area()/pfm)
				+ "亩" + "   " + mPuMianData.getStartTime();
		File file = new File(TEXT_EXPORT_PATH, fileName + ".txt");
		try {
			file.createNewFile();
			try (FileOutputStream fos = new FileOutputStream(file)) {
				// getBytes uses the platform default charset for the header and the rows.
				fos.write("序号\t".getBytes());
				fos.write("经度\t\t".getBytes());
				fos.write("纬度\t\t\r\n".getBytes());
				int i = 1;
				for(PuMianData.mLatLng l: mPuMianData.getR_latlng()) {
					// Points are converted to WGS84 before writing, and longitude is written
					// before latitude to match the header; rows are numbered from 1.
					LatLonPoint point = CoordinateTools.toWGS84Point(l.getLatitude(), l.getLongitude());
					fos.write((i + "\t\t").getBytes());
					fos.write((df.format(point.getLongitude()) + "\t").getBytes());// 保留6位小数，不足补零
					fos.write((df.format(point.getLatitude()) + "\t\r\n").getBytes());
					i++;
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
        return false;
	}
}
