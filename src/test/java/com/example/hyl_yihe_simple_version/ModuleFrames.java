package com.example.hyl_yihe_simple_version;

/**
 * Frames as the GPS module sends them: bytes written as hex pairs, each followed by a comma.
 */
public class ModuleFrames {

	/** A status frame "24,...,2A," (25 fields): GPS state, satellites, HDOP in tenths, battery in 0.1 mV. */
	public static String status(int gpsFlag, int satellites, int hdopTenths, int batteryRaw) {
		String[] f = fields(25, "24", "2A");
		f[1] = hex(gpsFlag);
		f[13] = hex(satellites);
		f[15] = hex(hdopTenths);
		put(f, 20, bytes(batteryRaw, 2));
		return join(f);
	}

	/**
	 * A measure frame "23,...,40,40," (35 fields): position in degrees, area in square metres,
	 * perimeter in decimetres, satellites, HDOP and speed (m/s) in tenths, height in decimetres,
	 * battery in 0.1 mV.
	 */
	public static String measure(double lat, double lng, long area, long perimeterDm, int satellites,
			int hdopTenths, int speedTenths, int heightDm, int batteryRaw) {
		String[] f = fields(35, "23", "40");
		f[33] = "40";
		f[1] = f[2] = f[3] = f[4] = "00";
		put(f, 5, degrees(lng));
		put(f, 10, degrees(lat));
		put(f, 15, bytes(area, 4));
		put(f, 19, bytes(perimeterDm, 4));
		f[23] = hex(satellites);
		f[24] = hex(hdopTenths);
		put(f, 25, bytes(speedTenths, 2));
		put(f, 27, bytes(heightDm, 2));
		put(f, 29, bytes(batteryRaw, 2));
		return join(f);
	}

	/** The final frame: a measure frame whose fields 1 to 4 read FFFFFFFF. */
	public static String last(double lat, double lng, long area, long perimeterDm) {
		String[] f = measure(lat, lng, area, perimeterDm, 8, 9, 0, 0, 39000).split(",");
		f[1] = f[2] = f[3] = f[4] = "FF";
		return join(f);
	}

	/** A breakpoint block "28,28,...,29,29,": the points missed while the link was down, {lat, lng} each. */
	public static String breakpoints(double[]... points) {
		StringBuilder block = new StringBuilder("28,28,");
		for (double[] point : points) {
			block.append(join(degrees(point[1]))).append(join(degrees(point[0])));
		}
		return block.append("29,29,").toString();
	}

	// degrees, minutes, thousandths of a second as hundredths (2 bytes) and the last digit in tenths
	private static String[] degrees(double value) {
		long millis = Math.round(value * 3600 * 1000);
		long degree = millis / 3600000;
		long minute = millis % 3600000 / 60000;
		long rest = millis % 60000;
		String[] f = new String[5];
		f[0] = hex(degree);
		f[1] = hex(minute);
		put(f, 2, bytes(rest / 10, 2));
		f[4] = hex(rest % 10 * 10);
		return f;
	}

	private static String[] fields(int count, String first, String last) {
		String[] f = new String[count];
		java.util.Arrays.fill(f, "00");
		f[0] = first;
		f[count - 1] = last;
		return f;
	}

	private static void put(String[] f, int from, String[] bytes) {
		System.arraycopy(bytes, 0, f, from, bytes.length);
	}

	private static String[] bytes(long value, int bytes) {
		String[] f = new String[bytes];
		for (int i = bytes - 1; i >= 0; i--) {
			f[i] = String.format("%02X", value & 0xFF);
			value >>= 8;
		}
		return f;
	}

	private static String hex(long value) {
		return bytes(value, 1)[0];
	}

	private static String join(String[] f) {
		StringBuilder s = new StringBuilder();
		for (String x : f) {
			s.append(x).append(',');
		}
		return s.toString();
	}
}
