/*
 * Formats byte counts for display and keeps the sequence number that FirewallCheckBox and
 * NetWorkSocketUtil append to each netd command. Those callers read it with getSocketCmdSequence,
 * then call increaseSocketCmdSequence. The counter itself is one static value in ShareCfg.
 */
package com.huawei.permissionmanager.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.huawei.permissionmanager.R;

public class NumberUtil {
	/*
	 * Formats a byte count with two decimals and a B/K/M/G unit.
	 */
	@SuppressLint("DefaultLocale")
	public static String trafficToString(Context context, long value){
		StringBuilder sbTraffic = new StringBuilder();
		if(value==0){
			sbTraffic.append("0 "+context.getString(R.string.b_unit));
			return sbTraffic.toString();
		}
		// Negative values get a leading minus and are then formatted by magnitude, so -2048
		// becomes "-2.00" with the K unit.
		if(value<0){
			value=Math.abs(value);
			sbTraffic.append("-");
		}
		if(value<1024){
			double dTraffic=value;
			sbTraffic.append(String.format("%1$.2f", dTraffic)).append(" "+context.getString(R.string.b_unit));
		} else if(value>=1024&&value<(1024*1024)){
			double trafficConvertK = value/1024.0;
			sbTraffic.append(String.format("%1$.2f", trafficConvertK)).append(" "+context.getString(R.string.k_unit));
		} else if(value>=(1024*1024)&&value<(1024*1024*1024)){
			// For example, 1572864 / (1024.0*1024) gives "1.50" with the M unit.
			double trafficConvertM=value/(1024.0*1024);
			sbTraffic.append(String.format("%1$.2f", trafficConvertM)).append(" "+context.getString(R.string.m_unit));
		}else if(value>=(1024*1024*1024)){
			double trafficConvertG=value/(1024.0*1024*1024);
			sbTraffic.append(String.format("%1$.2f", trafficConvertG)).append(" "+context.getString(R.string.g_unit));
		}
		return sbTraffic.toString();
	}
	/*
	 * @return the current CMD Sequence number.
	 */
	public static int getSocketCmdSequence() {
		return ShareCfg.getCmdSequenceNumber();
	}
	/*
	 * set new CMD Sequence number, falling back to 1 when out of range
	 */
	public static void setSocketCmdSequence(int cmdSequence) {
		// Zero, negative values and Integer.MAX_VALUE all set the counter to 1, so it stays
		// positive.
		if (cmdSequence > 0 && cmdSequence < Integer.MAX_VALUE) {
			ShareCfg.setCmdSequenceNumber(cmdSequence);
		}else {
			ShareCfg.setCmdSequenceNumber(1);
		}
	}
	/*
	 * Increase cmdSequence
	 */
	public static void increaseSocketCmdSequence() {
		// Wraps to 1 at Integer.MAX_VALUE instead of overflowing.
		if (ShareCfg.getCmdSequenceNumber() < Integer.MAX_VALUE) {
			ShareCfg.setCmdSequenceNumber(ShareCfg.getCmdSequenceNumber() + 1);
		}else {
			ShareCfg.setCmdSequenceNumber(1);
		}
	}
}
