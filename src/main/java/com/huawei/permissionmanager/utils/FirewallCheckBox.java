package com.huawei.permissionmanager.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CheckBox;

import com.huawei.permissionmanager.db.DBHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A CheckBox used to block or allow network transaction of the app with a specified uid. A change
 * configures netd and updates the database, so the UI keeps the right status later on.
 */
public class FirewallCheckBox extends CheckBox {
	/**
	 * The constructors only pass through to CheckBox. initSocket and setPackageName must be called
	 * before a user toggle can reach netd.
	 */
	public FirewallCheckBox(Context context) {
		super(context);
		
	}

	public FirewallCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FirewallCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/*
	* socket connection to netd and its streams
	*/
	private LocalSocket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;

	/*
	* network type ("wifi" / "mobile")
	*/

	private String mNetWorkType;

	/*
	* application UID
	*/
	private int mUid;

	/*
	* while initflag == true, a status change only updates the UI;
	* netd and the database are left untouched.
	*/
	private boolean initflag = false;
	/**
	 * Used both as the package name for the database and as the key in note_preferences. It stays
	 * null until setPackageName is called.
	 */
	private String mPackageName = null;

	/*
	* @param networkType: "mobile" / "wifi"
	* @param uid: application UID
	* @param socket: socket connection to netd
	* @throws NullPointerException
	*/
	public void initSocket(String networkType, int uid, LocalSocket socket) throws NullPointerException, IOException {
		// Type and uid are stored before the null check, so they are kept even when the socket
		// argument is null.
		mNetWorkType = networkType;
		mUid = uid;
		if (socket == null) {
			// throw NullPointerException
			throw new NullPointerException("parameter socket is null");
		}
		mSocket = socket;
		// The streams are cached here. setChecked calls this again when either stream is still
		// null.
		mInputStream = socket.getInputStream();
		mOutputStream = socket.getOutputStream();
	}

	@Override
	public void setChecked(boolean checked) {
		// The state is unchanged, so nothing is sent to netd, but the call still goes to CheckBox.
		if (isChecked() == checked) {
			// There is no need to change current status if it keeps the same
			// as destination status.

			super.setChecked(checked);
			Log.i("FirewallCheckBox","isChecked() == checked");
		} else if (initflag) {
			// Only the UI status changes if initflag == true.
			super.setChecked(checked);
		} else {
			/* prepare for network transaction */
			if (mSocket == null) {
				/* mSocket has not been initialized */
				super.setChecked(isChecked());
				Log.i("FirewallCheckBox","mSocket is null, make sure you call initSocket(int) before calling " +
							  "setCheched(boolean)");
				return;
			}
			if (mInputStream == null || mOutputStream == null) {
				// mSocketInpustream/mSocketOutputstream has not been initialized
				try {
					// Retries stream setup on the stored socket. Any failure leaves the box in its
					// current state.
					initSocket(mNetWorkType, mUid, mSocket);
				} catch (NullPointerException e) {
					super.setChecked(isChecked());
					Log.i("FirewallCheckBox","mSocket is null, make sure you call initSocket(int) before calling " +
					"setCheched(boolean)");
					e.printStackTrace();
					return;
				}catch (IOException e) {
					// initialize mInputStream/mOutputStream failed
					super.setChecked(isChecked());
					Log.i("FirewallCheckBox","initialize mInputStream/mOutputStrem failed, please check if socket is " + 
					"correctly connected");
					e.printStackTrace();
					return;
				}
			}
			/* Let's do the work */

			boolean isBlock;
			// Unchecked means blocked, so the box shows whether network access is allowed.
			if (checked == false) {
				isBlock = true;
			} else {
				isBlock = false;
			}

			// Stays -1 if the type is neither mobile nor wifi, which sends the flow into the
			// restore branch below.
			long returnValue = -1;
			//broadcast sent once the change is saved
			Intent intent = new Intent("com.huawei.permission.checkboxchanged");
			// The database is written only after netd has confirmed the command.
			if (processNetwork(mNetWorkType, mUid, isBlock) == true) {

					// 1 = allow, 2 = forbid
					int mOpType = 1;
					if (isBlock) {
						mOpType = 2;
					}
					// Each network type is stored under its own operation code.
					if (mNetWorkType.equals("mobile") == true) {
						returnValue = DBHelper.getInstance(mContext).setAppOperation(mUid,mPackageName,
								8192,mOpType);
					} else if (mNetWorkType.equals("wifi") == true) {
						returnValue = DBHelper.getInstance(mContext).setAppOperation(mUid,mPackageName,
								16384,mOpType);
					} else {
						Log.e("FirewallCheckBox","mNetWorkType is wrong = " + mNetWorkType);
					}

					// Only a positive result from setAppOperation counts as saved. Only then does
					// the box change state and the broadcast carry the uid.
					if (returnValue > 0) {
						// netd configuration and database update succeeded
						super.setChecked(checked);
						intent.putExtra("AppUid", mUid);
						mContext.sendBroadcast(intent);

					} else {
						// failed to update database
						// try to restore setting of netd
						Log.e("FirewallCheckBox","update database error ,restore netd set!");
						// Sends the opposite command to undo the netd change. Its result is not
						// checked, and the box keeps its old state.
						processNetwork(mNetWorkType, mUid, !isBlock);
						super.setChecked(isChecked());
					}

					/* delete the note flags of the app whose setting changed */
					// Runs whenever netd accepted the command, whether or not the database update
					// succeeded.
					SharedPreferences prefs = mContext.getSharedPreferences("note_preferences", Context.MODE_PRIVATE);
					String noteFlags = prefs.getString(mPackageName, "");
					SharedPreferences.Editor editor = prefs.edit();
					// commit() writes synchronously on the calling thread.
					if (!noteFlags.isEmpty()) {
						editor.remove(mPackageName);
						editor.commit();
					}
			} else {
				/* Failed to block/allow network transaction for the target app */
				super.setChecked(isChecked());
				/* Log*/
				Log.i("FirewallCheckBox","block / allow network failed! uid = " + mUid);
			}
		}
	}
	/* 
	 * @param networkType
	 * @param uid
	 * @param block: true if it is to block network transaction
	 */
	private boolean processNetwork(String networkType, int uid, boolean block) {

		// Writes exactly one command, then reads acks until one names the same action, type and
		// uid. Returns false if the write or a read fails, on an "Unknown bandwidth" ack, or after
		// 16 other acks.
		boolean isCmdExecuted = false;   /* netd has executed the command we just wrote socket */
		String ack = null; /* Message return from netd and read from mInputStream */
		int sendCmdCount = 0;
		try {
			Log.d("FirewallCheckBox","---------------- isBlock = " + block + " -----------------");

			if (block == true) {
				mOutputStream.write(getBlockCmd(networkType, uid));
				mOutputStream.flush();
			} else {
				mOutputStream.write(getAllowCmd(networkType, uid));
				mOutputStream.flush();
			}
			/* Command is written to socket outputstream just now */
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("FirewallCheckBox","exception : mOutputStream write failed");

			return false;
		}
		try {
			while (isCmdExecuted == false) {
				// The counter counts unmatched acks, not resends. The command is written only
				// once.
				if (sendCmdCount >= 16) {
					Log.i("FirewallCheckBox","error: net refuse to run command for 16 times! cmd won't be sent any more");
					return false;
				}
				ack = getSocketAck(mInputStream);
				isCmdExecuted = ack.contains(getSuccessMsgKeyword(networkType, uid, block));
				if (isCmdExecuted == false) {
					if (getNetdState(ack) == true) {
						sendCmdCount++;
						Log.i("FirewallCheckBox","error: netd refuse to run command. message return = " + ack +
						" ---> retry read from mSocketInputStream");
						continue;
					} else {
						// An "Unknown bandwidth" reply disables the box, so no further toggles are
						// tried.
						setEnabled(false);
						return false;
					}
				}
			}
			/* Come here only when command is executed by netd */
			Log.d("FirewallCheckBox","ACK = " + ack);
			Log.d("FirewallCheckBox","isCmdExecuted = " + isCmdExecuted);
			Log.d("FirewallCheckBox"," ");
			if (isCmdExecuted == false) {
				Log.i("FirewallCheckBox","error: netd refuse to run command. message return = " + ack);
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("FirewallCheckBox","exception : mInputStream read failed");
			return false;
		}
		return true;
	}
	/*
	* @return true if netd state is normal, false if netd state is abnormal
	*/
	private boolean getNetdState(String ack) {
		boolean isNetdAvailable = true;
		// True unless the ack contains "Unknown bandwidth". Every other reply, including an error
		// reply, counts as normal.
		if (ack.contains("Unknown bandwidth") == false) {
			isNetdAvailable = true; // netd state normal
		} else {
			isNetdAvailable = false; // netd state abnormal
		}
		return isNetdAvailable;
	}
	/*
	 * read network ack from netd
	 * @param InputStream of socket used to read netd return message
	 * @return message from netd read through mSocketInputStream
	 */
	private String getSocketAck(InputStream inputStream) throws IOException {
		// A single read of up to 1024 bytes, so a longer reply is split across calls.
		byte [] byAck = new byte[1024];
		int len = inputStream.read(byAck);
		// The array is one byte longer than the data, so the string ends with a NUL char.
		// contains() checks are not affected.
		byte [] byAckNew = new byte[len + 1];
		for (int i = 0; i < len; i++) {
			byAckNew[i] = byAck[i];
		}
		// Decodes with the platform default charset.
		return new String(byAckNew);
	}
	/*
	 * @param networkType
	 * @param uid
	 * @return Command written to socket OutputStream that is
	 *         expected to be executed by netd to block application network transaction
	 *         through netd configuration.
	 */
	private byte [] getBlockCmd(String networkType, int uid) {
		String cmd = "";
		if (networkType.equals("mobile")) {
			// Example: uid 10050 with sequence 7 gives "0 bandwidth firewall block mobile 10050
			// 7". Any other type leaves cmd empty, so only the NUL is sent.
			cmd="0 bandwidth firewall block mobile "+uid+ " " +NumberUtil.getSocketCmdSequence();
		}else if(networkType.equals("wifi")){
			cmd="0 bandwidth firewall block wifi "+uid+ " " +NumberUtil.getSocketCmdSequence();
		}
		// Advances the shared sequence even when cmd is empty, so each built command gets a new
		// number.
		NumberUtil.increaseSocketCmdSequence();
		StringBuilder mStringBuilder = new StringBuilder(cmd);
		// Each command ends with a NUL byte, which netd uses to split commands on the socket.
		mStringBuilder.append('\0');
		Log.d("FirewallCheckBox","cmd = " + cmd);
		return mStringBuilder.toString().getBytes();

	}
	/*
	 * @param networkType
	 * @param uid
	 * @return Command written to socket OutputStream that is
	 *         expected to be executed by netd to allow application network transaction
	 *         through netd configuration.
	 */
	private byte [] getAllowCmd(String networkType, int uid) {
		String cmd = "";
		if (networkType.equals("mobile")) {
			// Same format as the block command but with "allow". The sequence is advanced
			// afterwards in the same way.
			cmd ="0 bandwidth firewall allow mobile "+ uid+ " " + NumberUtil.getSocketCmdSequence();
		}else if(networkType.equals("wifi")){
			cmd ="0 bandwidth firewall allow wifi "+ uid+ " " + NumberUtil.getSocketCmdSequence();

		}
		NumberUtil.increaseSocketCmdSequence();
		StringBuilder mStringBuilder = new StringBuilder(cmd);
		mStringBuilder.append('\0');
		Log.d("FirewallCheckBox","cmd = " + cmd);
		return mStringBuilder.toString().getBytes();
	}

	/*
	 * @param networkType: "mobile" or "wifi"
	 * @return command expected to be executed by netd that can be read
	 *         from mSocketInputStream to confirm that the configuration of
	 *         netd is successfully modified.
	 */
	private String getSuccessMsgKeyword(String networkType, int uid, boolean isBlock) {
		String successMsgKeyword = "";
		Log.d("FirewallCheckBox","type = " + networkType);
		if (networkType.equals("mobile")) {
			if (isBlock == true) {
				// Matched against the ack text, so it must agree with the words and uid in the
				// command. The sequence number is not checked.
				successMsgKeyword = "block mobile " + uid;
			} else {
				successMsgKeyword = "allow mobile " + uid;
			}
		}else if(networkType.equals("wifi")){
			if (isBlock == true) {
				successMsgKeyword = "block wifi " + uid;
			} else {
				successMsgKeyword = "allow wifi " + uid;
			}
		}
		return successMsgKeyword;
	}
	/* 
	 * set the flag of initial state.
	 */
	public void setInitFlag(boolean flag) {
		// While true, setChecked changes only the UI, so the box can be set from stored state
		// without sending commands.
		initflag = flag;
	}
	public void setPackageName(String pName) {
		mPackageName = pName;
	}
}
