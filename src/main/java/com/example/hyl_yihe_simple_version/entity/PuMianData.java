/*
 * Serializable record of one job: start time, speed, area, total length, a list of coordinate
 * pairs, a list of strings, a type, a height and a name. The three constructors fill different
 * subsets, and any field a constructor skips keeps its default (null lists and name, type 0,
 * height 0.0). Only Gps_latlng, type, hight and name have setters, so the other fields are fixed
 * once built. Getters return the stored list references as they are.
 */
package com.example.hyl_yihe_simple_version.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 用于存放铺面施工数据的实体类
 */
public class PuMianData implements Serializable {
	private String startTime;//施工开始时间 
	private double SP_speed;//施工速度
	private double S_area;//输出面积
	private double L_long; //总长度
	/**
	 * Coordinates are kept as the nested mLatLng so the elements are Serializable too.
	 */
	private List<mLatLng> R_latlng;
	/**
	 * Set only by the nine-argument constructor or setGps_latlng; null otherwise.
	 */
	private List<String> Gps_latlng;
	private int type;
	private double hight;
	private String name;
	public List<String> getGps_latlng() {
		return Gps_latlng;
	}

	public void setGps_latlng(List<String> gps_latlng) {
		Gps_latlng = gps_latlng;
	}

	public PuMianData(String startTime, double sP_speed, double s_area, double l_long, List<mLatLng> r_latlng, int type, double hight, String name) {
		super();
		this.startTime = startTime;
		this.SP_speed = sP_speed;
		this.S_area = s_area;
		this.L_long = l_long;
		this.R_latlng = r_latlng;
		this.type = type;
		this.hight = hight;
		this.name = name;
	}
	
	public PuMianData(String startTime, double sP_speed, double s_area, double l_long, List<mLatLng> r_latlng, int type, double hight, String name,
     List<String> gps_latlng) {
 super();
 this.startTime = startTime;
 this.SP_speed = sP_speed;
 this.S_area = s_area;
 this.L_long = l_long;
 this.R_latlng = r_latlng;
 this.type = type;
 this.hight = hight;
 this.name = name;
 this.Gps_latlng = gps_latlng;
}

	/**
	 * Leaves both lists and name null, type 0 and hight 0.0; callers using getR_latlng or
	 * getGps_latlng on such an object get null.
	 */
	public PuMianData(String startTime, double sP_speed, double s_area,
			double l_long) {
		super();
		this.startTime = startTime;
		this.SP_speed = sP_speed;
		this.S_area = s_area;
		this.L_long = l_long;
	}

	public String getStartTime() {
		return startTime;
	}

	public double getSP_speed() {
		return SP_speed;
	}

	public double getS_area() {
		return S_area;
	}

	public double getL_long() {
		return L_long;
	}

	public List<mLatLng> getR_latlng() {
		return R_latlng;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getHight() {
		return hight;
	}

	public void setHight(double hight) {
		this.hight = hight;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Static nested class, so it holds no reference to an outer PuMianData and serializes on its
	 * own; latitude and longitude are fixed at construction.
	 */
	public static class mLatLng implements Serializable{
		double latitude;
		double longitude;
		public mLatLng(double latitude, double longitude) {
			super();
			this.latitude = latitude;
			this.longitude = longitude;
		}
		public double getLatitude() {
			return latitude;
		}
		public double getLongitude() {
			return longitude;
		}
	}
}
