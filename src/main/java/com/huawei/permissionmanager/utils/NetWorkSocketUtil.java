package com.huawei.permissionmanager.utils;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds one lazily opened connection to the reserved "netd" socket and reuses it across calls.
 */
public class NetWorkSocketUtil {

	private String LOG_TAG = "SocketUtil";

	private LocalSocket mSocket = null;
	private LocalSocketAddress mSocketAddress;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;

	/*
	 * apply all App network iptables rules at the same time
	 * @param isBlock: 2 to block, 1 to allow
	 */
	public boolean applyIptablesRulesForAllapp(String networkType, int isBlock) {
				
		boolean isCmdExecuted = false;   /* netd has executed the command we just wrote socket */
		String ack = null; /* Message return from netd and read from mInputStream */
		int sendCmdCount = 0;

		// Connects on first use. On failure, or when a write or read fails, the socket is closed
		// and reset so the next call connects again; the null streams make this call return false.
		if (mSocket == null) {
			mSocket = new LocalSocket();
			mSocketAddress = new LocalSocketAddress("netd",
					LocalSocketAddress.Namespace.RESERVED);
			try {
				mSocket.connect(mSocketAddress);
				mInputStream = mSocket.getInputStream();
				mOutputStream = mSocket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				closeSocket();
			}
		}
		if (mInputStream == null || mOutputStream == null) {
			return false;
		}
		
		try {
			String cmd= null;
			// 2 blocks and 1 allows. Any other value writes nothing.
			if (isBlock == 2) {
				if (networkType.equals("mobile")) {
					// These commands carry no uid and no sequence number.
					cmd = "0 bandwidth firewall block_all mobile";
				} else {
					cmd = "0 bandwidth firewall block_all wifi";
				}
			} else if (isBlock == 1) {
				if (networkType.equals("mobile")) {
					cmd = "0 bandwidth firewall allow_all mobile";
				} else {
					cmd = "0 bandwidth firewall allow_all wifi";
				}
			} else {
				Log.d(LOG_TAG,"applyIptablesRulesForAllapp isBlock is error,isBlock = "+isBlock);
			}
			if (cmd != null) {
				StringBuilder mStringBuilder = new StringBuilder(cmd);
				mStringBuilder.append('\0');
				Log.d(LOG_TAG,"cmd = " + cmd);
				mOutputStream.write(mStringBuilder.toString().getBytes());
				mOutputStream.flush();
			}else{
				Log.e(LOG_TAG,"cmd is null ");
			}
		} catch (IOException e) {
			e.printStackTrace();
			closeSocket();
			return false;
		}
		try {
			// Reads up to 16 unmatched acks without resending. An "Unknown bandwidth" ack ends the
			// loop with false at once.
			while (isCmdExecuted == false) {
				if (sendCmdCount >= 16) {
					return false;
				}
				ack = getSocketAck(mInputStream);
				// Any isBlock other than 2 expects an allow_all reply.
				isCmdExecuted = ack.contains(getAllSuccessMsgKeyword(networkType, isBlock));
				if (isCmdExecuted == false) {
					if (getNetdState(ack) == true) {
						sendCmdCount++;
						Log.i(LOG_TAG,"error: netd refuse to run command. message return = " + ack + " ---> retry read from mSocketInputStream");
						continue;
					} else {
						return false;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			closeSocket();
			return false;
		}
		return isCmdExecuted;
	}
	
	/*
	 * @param networkType
	 * @param uid
	 * @return true if the allow rule is applied for the uid according to netd return
	 * 			otherwise false
	 */
	public boolean removeIptablesRulesForApp(String networkType, int uid) {			
		if (mSocket == null) {
			mSocket = new LocalSocket();
			mSocketAddress = new LocalSocketAddress("netd", LocalSocketAddress.Namespace.RESERVED);
			try {
				mSocket.connect(mSocketAddress);
				mInputStream = mSocket.getInputStream();
				mOutputStream = mSocket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				closeSocket();
			}
		}
		if (mInputStream == null || mOutputStream == null) {
			return false;
		}
		
		try {
			mOutputStream.write(getAllowCmd(networkType, uid));
			mOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			closeSocket();
			return false;
		}
		// 1 selects the allow keyword, matching the allow command just written.
		return checkResponse(networkType, uid, 1);
	}

	/*
	 * @param networkType
	 * @param uid
	 * @param isBlock: 2 to block, 1 to allow
	 * judge if the network transaction according to networkType and uid is blocked or not
	 * according to the return message from netd after sending command to netd
	 * @return true if the blocked status of the application with specified uid is as same as
	 *         isBlock
	 */
	private boolean checkResponse(String networkType, int uid, int isBlock) {
		// Same loop as in applyIptablesRulesForAllapp. Returns true on a matching ack, and false
		// after 16 other acks, on an "Unknown bandwidth" ack or on a read error.
		boolean isCmdExecuted = false;
		int sendCmdCount = 0;
		while (isCmdExecuted == false) {
			if (sendCmdCount >= 16) {
				return false;
			}
			String ack = null;
			try {
				ack = getSocketAck(mInputStream);
				isCmdExecuted = ack.contains(getSuccessMsgKeyword(networkType, uid, isBlock));
				if (isCmdExecuted == true) {
					continue;
				}
				if (getNetdState(ack) == true) {
					sendCmdCount++;
					continue;
				}
			} catch (IOException e) {
				e.printStackTrace();
				closeSocket();
				return false;
			}
			// Reached only when the ack neither matched nor looked normal.
			return false;
		}
		return isCmdExecuted;
	}
	/*
	 * @return true if netd state is normal, false if netd state is abnormal
	 */
	public boolean getNetdState(String ack) {
		boolean isNetdAvailable = true;
		if (ack.contains("Unknown bandwidth") == false) {
			isNetdAvailable = true; // netd state normal
		} else {
			isNetdAvailable = false; // netd state abnormal
		}
		return isNetdAvailable;
	}
	/*
	 * @param InputStream of socket used to read netd return message
	 * @return message from netd read through mSocketInputStream
	 */
	public String getSocketAck(InputStream inputStream) throws IOException {
		byte [] byAck = new byte[1024];
		int len = inputStream.read(byAck);
		// One byte longer than the data, so the string ends with a NUL char. contains() checks are
		// not affected.
		byte [] byAckNew = new byte[len + 1];
		for (int i = 0; i < len; i++) {
			byAckNew[i] = byAck[i];
		}
		return new String(byAckNew);
	}

	/*
	 * @param networkType: "mobile" or "wifi"
	 * @param isBlock 2 to block, otherwise allow
	 * @return command expected to be executed by netd that can be read
	 *         from mSocketInputStream to confirm that the firewall rules apply successfully.
	 */

	public String getAllSuccessMsgKeyword(String networkType, int isBlock) {
		String successMsgKeyword = "";
		if (networkType.equals("mobile")) {
			if (isBlock == 2) {
				successMsgKeyword = "block_all mobile";
			} else {
				successMsgKeyword = "allow_all mobile";
			}
		}else if(networkType.equals("wifi")){
			if (isBlock == 2) {
				successMsgKeyword = "block_all wifi";
			} else {
				successMsgKeyword = "allow_all wifi";
			}
		}
		return successMsgKeyword;
	}
	/*
	 * @param networkType: "mobile" or "wifi"
	 * @return command expected to be executed by netd that can be read
	 *         from mSocketInputStream to confirm that the configuration of
	 *         netd is successfully modified.
	 */
	public String getSuccessMsgKeyword(String networkType, int uid, int isBlock) {
		String successMsgKeyword = "";
		Log.d(LOG_TAG,"type = " + networkType);
		if (networkType.equals("mobile")) {
			// Any isBlock other than 2 gives the allow keyword.
			if (isBlock == 2) {
				successMsgKeyword = "block mobile " + uid;
			} else {
				successMsgKeyword = "allow mobile " + uid;
			}
		}else if(networkType.equals("wifi")){
			if (isBlock == 2) {
				successMsgKeyword = "block wifi " + uid;
			} else {
				successMsgKeyword = "allow wifi " + uid;
			}
		}
		return successMsgKeyword;
	}
	/*	
	 * @param networkType
	 * @param uid
	 * @return Command written to socket OutputStream that is
	 *         expected to be executed by netd to allow application network transaction
	 *         through netd configuration.
	 */
	public byte [] getAllowCmd(String networkType, int uid) {
		String cmd = "";
		if (networkType.equals("mobile")) {
			cmd = "0 bandwidth firewall allow mobile " + uid + " " + NumberUtil.getSocketCmdSequence();
		}else if(networkType.equals("wifi")){
			cmd = "0 bandwidth firewall allow wifi " + uid + " " + NumberUtil.getSocketCmdSequence();
		}
		// Increments the process-wide sequence shared with FirewallCheckBox, so commands from both
		// classes get distinct numbers.
		NumberUtil.increaseSocketCmdSequence();
		StringBuilder mStringBuilder = new StringBuilder(cmd);
		mStringBuilder.append('\0');
		Log.d(LOG_TAG,"cmd = " + cmd);
		return mStringBuilder.toString().getBytes();
	}

	/*
	 * closes a failed or broken connection to netd, so that the next call connects again
	 */
	private void closeSocket() {
		try {
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mSocket = null;
		mInputStream = null;
		mOutputStream = null;
	}
}
