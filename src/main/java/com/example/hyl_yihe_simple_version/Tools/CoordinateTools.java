/*
 * Converts a map point in GCJ-02 back to WGS-84 by inverting the forward offset numerically.
 * toWGS84Point makes a guess, runs it through toGcj02, and subtracts the remaining miss from the
 * guess. It stops once the forward result lands within PRECISION of the input, or after
 * MAX_ITERATIONS rounds. toGcj02 builds the offset from transformLat, transformLon and the
 * ellipsoid constants, and returns points outside the SDK's offset area unchanged.
 */
package com.example.hyl_yihe_simple_version.Tools;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.services.core.LatLonPoint;

/**
 * 坐标转换：地图坐标（GCJ-02）转回 WGS-84，用于导出数据
 * 正向用公开的偏移公式（与 SDK 的 CoordinateConverter 相差约 1 米），偏移范围按 SDK 的判断
 */
public class CoordinateTools {

	// 偏移公式所用的椭球参数（长半轴、偏心率平方）
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	// 迭代停止的精度（度）
	private static final double PRECISION = 1e-9;
	private static final int MAX_ITERATIONS = 30;

	/**
	 * 地图坐标（GCJ-02）转 WGS-84：反复修正，直到正向偏移回到给定点
	 * 
	 * @param latitude
	 *            地图坐标纬度
	 * @param longitude
	 *            地图坐标经度
	 * @return WGS-84 坐标（SDK 不偏移的点原样返回）
	 */
	public static LatLonPoint toWGS84Point(double latitude, double longitude) {
		double[] forward = toGcj02(latitude, longitude);
		// The first guess subtracts the offset measured at the input point itself. For example, if
		// the forward step moves the latitude up by d, the guess starts at latitude − d.
		double lat = latitude - (forward[0] - latitude);
		double lon = longitude - (forward[1] - longitude);
		for (int i = 0; i < MAX_ITERATIONS; i++) {
			forward = toGcj02(lat, lon);
			double dLat = forward[0] - latitude;
			double dLon = forward[1] - longitude;
			// Each round removes the miss between forward(guess) and the target, so the guess
			// keeps closing in on the point whose offset lands exactly on the input.
			lat -= dLat;
			lon -= dLon;
			// The correction is applied before the check, so the returned point includes the last
			// step. After 30 rounds the current guess is returned even if the precision was not
			// reached.
			if (Math.abs(dLat) < PRECISION && Math.abs(dLon) < PRECISION) {
				break;
			}
		}
		return new LatLonPoint(lat, lon);
	}

	// WGS-84 转 GCJ-02，返回 {纬度, 经度}
	private static double[] toGcj02(double lat, double lon) {
		// For a point outside the area, the first guess equals the input and the first round gives
		// a miss of 0, so the loop ends at once.
		if (!CoordinateConverter.isAMapDataAvailable(lat, lon)) {
			return new double[] { lat, lon };
		}
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// Scales the raw offsets into degrees: latitude by the meridian radius of curvature at
		// radLat, and longitude by the parallel radius A/sqrtMagic·cos(radLat).
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lon + dLon };
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
				+ 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y
				+ 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
