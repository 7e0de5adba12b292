/*
 * Builds and refreshes the row views of a permission list from three kinds of list objects:
 * section tags, permission entries and per-app entries. createItemView picks a layout by the
 * object's class, then by category name for permissions or by permission type for apps. It
 * inflates that layout, fills a holder, and stores the holder under the row position in
 * mViewHolderMap. updateItemView later finds that holder by position and rewrites its widgets in
 * place, so createItemView must have run for a position first, which isViewCreated reports.
 * Network rows share one local socket, opened lazily the first time such a row is built and handed
 * to both of its firewall check boxes.
 */
package com.huawei.permissionmanager.ui;

import android.app.INotificationManager;
import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.db.DBAdapter;
import com.huawei.permissionmanager.utils.FirewallCheckBox;
import com.huawei.permissionmanager.utils.NumberUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PermissionListViewItemFactory
{
    private static final String TAG = "PermissionListViewItemFactory";
    
    private LayoutInflater mInflater = null;
    /**
     * Keyed by list position; each value is the holder built for that row. It is replaced whenever
     * createItemView runs again for the same position and is never cleared here.
     */
    private Map<Integer, ListViewHolder> mViewHolderMap = null;
    private Context mContext = null;
    /**
     * Resource id of the accent color resolved in the constructor; 0 means the resource was not
     * found, and text colors are then left as the layouts define them.
     */
    private int textColorId = 0;

    /**
     * Header row holder; only the tag text is bound.
     */
    class TagHolder extends ListViewHolder {
        TextView tvTagText = null;

        public TagHolder(View view) {
            super(view);
            tvTagText = (TextView) view.findViewById(R.id.tvTagName);
        }
    }

    /**
     * Private-category row; unlike the security holder it also shows how many apps request the
     * permission.
     */
    class PrivatePermissionHolder extends ListViewHolder {
        ImageView ivPermissionIcon;
        TextView tvPermissionName;
        TextView tvPermissionDescription;
        TextView tvApplicationCount;

        public PrivatePermissionHolder(View view) {
            super(view);
            ivPermissionIcon = (ImageView) view.findViewById(R.id.PermissionIcon);
            tvPermissionName = (TextView) view
                    .findViewById(R.id.PermissionName);
            tvPermissionDescription = (TextView) view
                    .findViewById(R.id.PermissionDescription);
            tvApplicationCount = (TextView) view
                    .findViewById(R.id.ApplicationCount);
        }
    }

    /**
     * Shared by the security and management categories, which use the same layout and fields.
     */
    class SecurityPermissionHolder extends ListViewHolder {
        ImageView ivPermissionIcon;
        TextView tvPermissionName;
        TextView tvPermissionDescription;

        public SecurityPermissionHolder(View view) {
            super(view);
            ivPermissionIcon = (ImageView) view
                    .findViewById(R.id.PermissionIcon);
            tvPermissionName = (TextView) view
                    .findViewById(R.id.PermissionName);
            tvPermissionDescription = (TextView) view
                    .findViewById(R.id.PermissionDescription);
        }
    }

    /**
     * Per-app row with one Switch; the switch is checked when the permission is allowed or
     * notifications are enabled, not when something is blocked.
     */
    class OtherTypeViewHolder extends ListViewHolder {
        ImageView appIcon = null;
        TextView tvAppLabel = null;
        Switch block = null;

        public OtherTypeViewHolder(View view) {
            super(view);

            appIcon = (ImageView) view.findViewById(R.id.PermissionCfgAppIcon);
            tvAppLabel = (TextView) view
                    .findViewById(R.id.PermissionCfgAppName);
            block = (Switch) view.findViewById(R.id.PermissionCfgAppSwitch);
            Log.d(TAG, "appIcon = " + appIcon + " tvAppLabel = " + tvAppLabel + " block = " + block);
        }
    }

    /**
     * Per-app row for the network type, with a separate firewall check box and traffic total for
     * mobile and for Wi-Fi.
     */
    class NetWorkTypeViewHolder extends ListViewHolder {
        ImageView appIcon = null;
        TextView NetWorkAppLabel = null;
        FirewallCheckBox GPRSBlock = null;
        FirewallCheckBox WIFIBlock = null;
        TextView GPRSData = null;
        TextView WIFIData = null;

        public NetWorkTypeViewHolder(View view) {
            super(view);

            appIcon = (ImageView) view.findViewById(R.id.PermissionCfgAppIcon);
            NetWorkAppLabel = (TextView) view.findViewById(R.id.PermissionCfgAppName);
            GPRSBlock = (FirewallCheckBox) view.findViewById(R.id.PermissionCfgAppGPRS);
            WIFIBlock = (FirewallCheckBox) view.findViewById(R.id.PermissionCfgAppWIFI);
            GPRSData = (TextView) view.findViewById(R.id.mobile_data);
            WIFIData = (TextView) view.findViewById(R.id.wifi_data);
        }
    }

    public PermissionListViewItemFactory(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViewHolderMap = new HashMap<Integer, ListViewHolder>();
        // getIdentifier returns 0 when no resource has this name, which the binding code treats as
        // "keep the layout color".
        textColorId = context.getResources().getIdentifier("androidhwext:color/emui_blue_light", null, null);
    }

    /**
     * Inflates a fresh row for listViewObj and records its holder under position. Returns null
     * when the map is missing or the object is of an unknown kind. A Permission whose category
     * matches none of the three checked names also gets a null view, and no holder is stored for
     * it.
     */
    public View createItemView(ListViewObject listViewObj, int position)
    {
        View resultView = null;

        if (mViewHolderMap == null) {
            Log.e(TAG, "mViewHolderMap does not initilized.");
            return null;
        }

        if (listViewObj instanceof TagObj) {
            TagObj tag = (TagObj) listViewObj;
            resultView = mInflater.inflate(R.layout.permission_list_tab_item_tag, null);

            TagHolder tagHolder = new TagHolder(resultView);
            String holdText = tag.getTagText(mContext);
            tagHolder.tvTagText.setText(holdText);
            if (textColorId != 0) {
                tagHolder.tvTagText.setTextColor(mContext.getResources().getColor(textColorId));
            }
            // Storing the holder lets updateItemView refresh this row later without inflating it
            // again.
            mViewHolderMap.put(position, tagHolder);

        } else if (listViewObj instanceof Permission) {

            Permission permissionObj = (Permission) listViewObj;
            // The category is chosen by equality with string resources rather than by a code. A
            // name equal to none of the three leaves resultView null.
            if (permissionObj.getPermissionCategoryName().equals(mContext.getString(R.string.PrivatePermissionType))) {
                resultView = mInflater.inflate(R.layout.private_permission_list_view_item, null);
                PrivatePermissionHolder privateHolder = new PrivatePermissionHolder(resultView);

                privateHolder.ivPermissionIcon.setImageDrawable(permissionObj.getmPermissionIcon());
                privateHolder.tvPermissionName.setText(permissionObj.getmPermissionNames());
                privateHolder.tvPermissionDescription.setText(permissionObj.getmPermissionDescriptions());
                // The database is queried for the count on every create. For example, a count of 3
                // is shown as "3" followed by the app_cnt_suffix string.
                int applicationCount = DBAdapter.getInstance(mContext).getAppCountRequestedPermission(permissionObj);
                privateHolder.tvApplicationCount.setText(Integer.toString(applicationCount) + mContext.getString(R.string.app_cnt_suffix));
                // Only applied at creation; updateItemView reuses the same TextView, so the color
                // set here persists.
                if (textColorId != 0) {
                    privateHolder.tvApplicationCount.setTextColor(mContext.getResources().getColor(textColorId));
                }
                mViewHolderMap.put(position, privateHolder);

            } else if (permissionObj.getPermissionCategoryName().equals(mContext.getString(R.string.SecurityPermissionType))
                    || permissionObj.getPermissionCategoryName().equals(mContext.getString(R.string.ManagementPermissionType))) {
                resultView = mInflater.inflate(R.layout.security_permission_list_view_item, null);
                SecurityPermissionHolder securityHolder = new SecurityPermissionHolder(resultView);

                securityHolder.ivPermissionIcon.setImageDrawable(permissionObj.getmPermissionIcon());
                securityHolder.tvPermissionName.setText(permissionObj.getmPermissionNames());
                securityHolder.tvPermissionDescription.setText(permissionObj.getmPermissionDescriptions());
                mViewHolderMap.put(position, securityHolder);
            }

        } else if (listViewObj instanceof AppInfoWrapper) {

            AppInfoWrapper appInfoWrapper = (AppInfoWrapper) listViewObj;
            // The value 32768 selects the network layout; every other type uses the single-switch
            // layout.
            if (appInfoWrapper.mPermissionType == 32768) {
                resultView = mInflater.inflate(R.layout.networkpermission_cfg_list_item, null);
                resultView.setFocusable(false);
                NetWorkTypeViewHolder mNetWorkTypeViewHolder = new NetWorkTypeViewHolder(resultView);

                mNetWorkTypeViewHolder.appIcon.setImageDrawable(appInfoWrapper.appInfo.mAppIcon);
                // Only the text after the last dot is shown. For example, "com.example.app"
                // becomes "app". A label with no dot gives lastIndexOf -1, so substring starts at
                // 0 and keeps the whole label.
                int dotIndex = appInfoWrapper.appInfo.mAppLabel.lastIndexOf(".");
                String mAppName = appInfoWrapper.appInfo.mAppLabel.substring(dotIndex + 1, appInfoWrapper.appInfo.mAppLabel.length());
                mNetWorkTypeViewHolder.NetWorkAppLabel.setText(mAppName);
                // Formatted traffic totals; these two texts are the only parts a network row
                // refreshes in updateItemView.
                mNetWorkTypeViewHolder.GPRSData.setText(NumberUtil.trafficToString(mContext, appInfoWrapper.mMobileTotal));
                mNetWorkTypeViewHolder.WIFIData.setText(NumberUtil.trafficToString(mContext, appInfoWrapper.mWifiTotal));

                int permissionCfg = appInfoWrapper.appInfo.mPermissionCfg;
                Permission permissionObj = PermissionTableManager.getInstance(mContext).getPermissionObjectByPermissionType(appInfoWrapper.mPermissionType);

                mNetWorkTypeViewHolder.GPRSBlock.setPackageName(appInfoWrapper.appInfo.mPkgName);
                mNetWorkTypeViewHolder.WIFIBlock.setPackageName(appInfoWrapper.appInfo.mPkgName);
                // Both blocked states come from the app's permission configuration. Each check box
                // is checked when that network is allowed, so it shows the negation.
                boolean isMobileBlock = permissionObj.isMobilePermissionBlocked(permissionCfg);
                boolean isWifiBlock = permissionObj.isWifiPermissionBlocked(permissionCfg);

                // The init flags are set true before the two setChecked calls and false right
                // after. These initial-state changes therefore happen while the flag is true, and
                // any later change happens while it is false.
                mNetWorkTypeViewHolder.GPRSBlock.setInitFlag(true);
                mNetWorkTypeViewHolder.WIFIBlock.setInitFlag(true);
                mNetWorkTypeViewHolder.GPRSBlock.setChecked(!isMobileBlock);
                mNetWorkTypeViewHolder.WIFIBlock.setChecked(!isWifiBlock);
                mNetWorkTypeViewHolder.GPRSBlock.setInitFlag(false);
                mNetWorkTypeViewHolder.WIFIBlock.setInitFlag(false);

                // The socket is opened only when mSocket is null and then shared by every network
                // row. If connecting fails, initSocket leaves mSocket null, so the next network
                // row tries again.
                try {
                    if (mSocket == null) {
                        initSocket();
                    }
                    // Each check box gets its network name, the app uid and the shared socket.
                    // IOException or NullPointerException here is only printed, so the row is
                    // still stored and returned.
                    mNetWorkTypeViewHolder.GPRSBlock.initSocket("mobile", appInfoWrapper.appInfo.mAppUid, mSocket);
                    mNetWorkTypeViewHolder.WIFIBlock.initSocket("wifi", appInfoWrapper.appInfo.mAppUid, mSocket);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                mViewHolderMap.put(position, mNetWorkTypeViewHolder);

            } else {
                // Every non-network app type uses this single-switch layout.
                resultView = mInflater.inflate(R.layout.permission_cfg_list_item, null);

                OtherTypeViewHolder otherTypeViewHolder = new OtherTypeViewHolder(resultView);
                Log.d(TAG, "appInfoWrapper.appInfo = " + appInfoWrapper.appInfo.mAppIcon +"    +++++++");
                otherTypeViewHolder.appIcon.setImageDrawable(appInfoWrapper.appInfo.mAppIcon);
                otherTypeViewHolder.tvAppLabel.setText(appInfoWrapper.appInfo.mAppLabel);
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = null;
                // 4096 is the one type whose switch state is read from the notification service
                // instead of from the stored permission configuration.
                if (appInfoWrapper.mPermissionType == 4096) {
                    Log.d(TAG, "Set notification permission switch!");
                    INotificationManager nm = INotificationManager.Stub.asInterface(
                            ServiceManager.getService(Context.NOTIFICATION_SERVICE));
                    // Defaults to enabled, so the switch shows checked when the service call or
                    // reflection fails.
                    boolean isNotificationEnabled = true;
                    try {
                        isNotificationEnabled = areNotificationsEnabledForPackage(nm, appInfoWrapper.appInfo.mPkgName);
                        Log.d(TAG, "Get NotificationEnabled from nm, app = " + appInfoWrapper.appInfo.mPkgName + " enabled = " + isNotificationEnabled);
                    } catch (RemoteException e) {
                        Log.d(TAG, "Exception made by nm");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Set notification permission switch, app = " + appInfoWrapper.appInfo.mAppLabel + " enabled = " + isNotificationEnabled);
                    otherTypeViewHolder.block.setChecked(isNotificationEnabled);
                    // This branch reads no configuration values, so the listener gets zeros for
                    // its code and configuration arguments.
                    Permission permissionObj = PermissionTableManager.getInstance(mContext).getPermissionObjectByPermissionType(4096);
                    onCheckedChangeListener = permissionObj.getOnCheckedChangeListener(mContext,
                            appInfoWrapper.appInfo.mPkgName,
                            appInfoWrapper.appInfo.mAppUid,
                            0,
                            0,
                            0,
                            otherTypeViewHolder.block);

                } else {
                    int mPermissionCode = appInfoWrapper.appInfo.mPermissionCode;
                    int mPermissionCfg = appInfoWrapper.appInfo.mPermissionCfg;
                    Permission permissionObj = PermissionTableManager.getInstance(mContext)
                            .getPermissionObjectByPermissionType(appInfoWrapper.mPermissionType);
                    // The switch is checked when the permission is allowed, so it shows the
                    // negation of the blocked state read from mPermissionCfg.
                    boolean isBlock = permissionObj.isPermissionBlocked(mPermissionCfg);
                    otherTypeViewHolder.block.setChecked(!isBlock);
                    // The listener receives the app's current code and configuration, this
                    // permission's own code, and the switch it belongs to.
                    onCheckedChangeListener = permissionObj.getOnCheckedChangeListener(mContext,
                            appInfoWrapper.appInfo.mPkgName,
                            appInfoWrapper.appInfo.mAppUid,
                            mPermissionCode,
                            mPermissionCfg,
                            permissionObj.getPermissionCode(),
                            otherTypeViewHolder.block);
                }
                // Attached only after setChecked, so setting the initial state while building the
                // row does not fire it.
                otherTypeViewHolder.block.setOnCheckedChangeListener(onCheckedChangeListener);
            }
        } else {
            Log.e(TAG, "Try to create a ItemView by a unkown listViewObject");
            return null;
        }

        return resultView;
    }

    // Looked up by reflection since the method is not part of the public interface.
    boolean areNotificationsEnabledForPackage(INotificationManager nm, String pkg) throws Exception {
        // The Boolean result is unboxed on return. A failed method lookup or invocation, or a null
        // result, comes out as an Exception. Both callers catch it and keep their enabled default.
        return (Boolean) nm.getClass().getMethod("areNotificationsEnabledForPackage",
                String.class).invoke(nm, pkg);
    }

    /**
     * Rebinds the holder stored for position with data from listViewObj and returns that holder's
     * existing view, or null if no holder was stored. The object must be of the same kind and type
     * as when the row was created; otherwise the holder cast throws ClassCastException.
     */
    public View updateItemView(ListViewObject listViewObj, int position) {
        ListViewHolder holder = mViewHolderMap.get(position);
        View view = null;
        if (holder == null) {
            Log.e(TAG, "holder is null");
            return view;
        }
        view = holder.getView();

        // actully update list view item.
        if (listViewObj.getClass() == TagObj.class) {
            TagObj obj = (TagObj) listViewObj;
            TagHolder tagHolder = (TagHolder) holder;
            tagHolder.tvTagText.setText(obj.getTagText(mContext));
        } else if (listViewObj.getClass() == Permission.class) {
            Permission permission = (Permission) listViewObj;
            if (permission.getPermissionCategoryName().equals(mContext.getString(R.string.PrivatePermissionType))) {
                PrivatePermissionHolder privateHolder = (PrivatePermissionHolder) holder;
                privateHolder.ivPermissionIcon.setImageDrawable(permission.getmPermissionIcon());
                privateHolder.tvPermissionName.setText(permission.getmPermissionNames());
                privateHolder.tvPermissionDescription.setText(permission.getmPermissionDescriptions());

                // The count is queried again, so the row shows the current number of requesting
                // apps rather than the number at creation.
                int appCountRequestedPermission = DBAdapter.getInstance(mContext).getAppCountRequestedPermission(permission);
                privateHolder.tvApplicationCount.setText(Integer.toString(appCountRequestedPermission) + mContext.getString(R.string.app_cnt_suffix));
            } else if (permission.getPermissionCategoryName().equals(mContext.getString(R.string.SecurityPermissionType))
                    || permission.getPermissionCategoryName().equals(mContext.getString(R.string.ManagementPermissionType))) {
                SecurityPermissionHolder securityHolder = (SecurityPermissionHolder) holder;
                securityHolder.ivPermissionIcon.setImageDrawable(permission.getmPermissionIcon());
                securityHolder.tvPermissionName.setText(permission.getmPermissionNames());
                securityHolder.tvPermissionDescription.setText(permission.getmPermissionDescriptions());
            }
        } else if (listViewObj instanceof AppInfoWrapper) {
            AppInfoWrapper wrapper = (AppInfoWrapper) listViewObj;

            // Network rows refresh only their traffic totals. Icon, label and check box states
            // keep what createItemView set.
            if (wrapper.mPermissionType == 32768) {
                NetWorkTypeViewHolder holderNetWorkTypeViewHolder = (NetWorkTypeViewHolder) holder;
                holderNetWorkTypeViewHolder.GPRSData.setText(NumberUtil.trafficToString(mContext, wrapper.mMobileTotal));
                holderNetWorkTypeViewHolder.WIFIData.setText(NumberUtil.trafficToString(mContext, wrapper.mWifiTotal));

            } else {
                OtherTypeViewHolder holderOtherTypeViewHolder = (OtherTypeViewHolder) holder;

                holderOtherTypeViewHolder.appIcon.setImageDrawable(wrapper.appInfo.mAppIcon);
                holderOtherTypeViewHolder.tvAppLabel.setText(wrapper.appInfo.mAppLabel);
                // The listener of the earlier bind is detached first, so setting the refreshed
                // state below does not fire it.
                holderOtherTypeViewHolder.block.setOnCheckedChangeListener(null);
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = null;
                if (wrapper.mPermissionType == 4096) {
                    Log.d(TAG, "Update notification permission switch!");
                    INotificationManager nm = INotificationManager.Stub.asInterface(
                            ServiceManager.getService(Context.NOTIFICATION_SERVICE));
                    // Same enabled default as in createItemView; a RemoteException here is ignored
                    // without logging.
                    boolean isNotificationEnabled = true;
                    try {
                        isNotificationEnabled = areNotificationsEnabledForPackage(nm, wrapper.appInfo.mPkgName);
                    } catch (RemoteException e) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Logged after the lookup, so it shows either the service's answer or the
                    // enabled default.
                    Log.d(TAG, "Update notification permission switch, app = " + wrapper.appInfo.mAppLabel + " enabled = " + isNotificationEnabled);
                    holderOtherTypeViewHolder.block.setChecked(isNotificationEnabled);
                    Permission permissionObj = PermissionTableManager.getInstance(mContext).getPermissionObjectByPermissionType(4096);
                    onCheckedChangeListener = permissionObj.getOnCheckedChangeListener(mContext,
                            wrapper.appInfo.mPkgName,
                            wrapper.appInfo.mAppUid,
                            0,
                            0,
                            0,
                            holderOtherTypeViewHolder.block);

                } else {
                    // Code and configuration are re-read from the wrapper, so the switch and the
                    // new listener reflect the app's current stored state.
                    int mPermissionCode = wrapper.appInfo.mPermissionCode;
                    int mPermissionCfg = wrapper.appInfo.mPermissionCfg;
                    Permission permissionObj = PermissionTableManager.getInstance(mContext).
                            getPermissionObjectByPermissionType(wrapper.mPermissionType);

                    boolean isBlocked = permissionObj.isPermissionBlocked(mPermissionCfg);
                    // Safe from the earlier listener firing because it was detached above; the new
                    // listener is attached only after this.
                    holderOtherTypeViewHolder.block.setChecked(!isBlocked);
                    onCheckedChangeListener = permissionObj.getOnCheckedChangeListener(mContext,
                            wrapper.appInfo.mPkgName,
                            wrapper.appInfo.mAppUid,
                            mPermissionCode,
                            mPermissionCfg,
                            permissionObj.getPermissionCode(),
                            holderOtherTypeViewHolder.block);
                }
                holderOtherTypeViewHolder.block.setOnCheckedChangeListener(onCheckedChangeListener);
            }
        }
        return view;
    }

    /**
     * True once createItemView has stored a holder for this position, telling a caller whether
     * updateItemView can refresh the row.
     */
    public boolean isViewCreated(int position) {
        return mViewHolderMap.get(position) != null;
    }

    /**
     * Shared by every network row this factory builds. It is null until the first network row is
     * created, and again after a failed connect.
     */
    private LocalSocket mSocket;

    /**
     * Kept alongside the socket and rebuilt on each connection attempt.
     */
    private LocalSocketAddress mSocketAddress;

    // Connects to the reserved "netd" socket; leaves mSocket null on failure.
    private void initSocket() {
        if (mSocket == null) {
            // The command sequence in NumberUtil restarts at 1 whenever a new socket is created.
            NumberUtil.setSocketCmdSequence(1);
            mSocket = new LocalSocket();
            mSocketAddress = new LocalSocketAddress(
                    "netd", LocalSocketAddress.Namespace.RESERVED);
            try {
                mSocket.connect(mSocketAddress);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    mSocket.close();
                } catch (IOException closeFailed) {
                    closeFailed.printStackTrace();
                }
                mSocket = null;
            }
        }
    }
}
