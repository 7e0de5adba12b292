package com.huawei.permissionmanager.utils;

/**
 * A class to store common values that are used from different classes.
 */

public class ShareCfg {
	public static int INVALID_PERM_BIT = 0xFFFFFFF;
	/* sequence number appended to commands sent to netd */
	private static int CMD_SEQUENCE_NUMBER=1;
	public static boolean DATA_IS_READY_FOR_DISPLAY = true;
	private static int sCurrentNoticationId = 100000;
	/**
	 * This static state is per process and starts at 1 each time the process starts. Nothing here
	 * persists it.
	 */
	public static int getCmdSequenceNumber(){
		return CMD_SEQUENCE_NUMBER;
	}
	public static void setCmdSequenceNumber(int cmdSequenceNumber){
		CMD_SEQUENCE_NUMBER=cmdSequenceNumber;
	}
	public static synchronized void changeDataReadyFlag(boolean flag){
		DATA_IS_READY_FOR_DISPLAY=flag;
	}
}
