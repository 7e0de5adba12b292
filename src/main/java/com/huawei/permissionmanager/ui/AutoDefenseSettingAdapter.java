/*
 * Backs a sectioned list of header rows (isTag) and app rows whose switch shows whether the
 * screen's permission is blocked for that app. getView builds each row once per position and keeps
 * its holder in mViewHolderMap; it ignores convertView. On each bind, app rows take their icon,
 * label and checked state from the wrapper's AppInfo through Permission.isPermissionBlocked, their
 * enabled state from the static isEnabledSwitch, and a fresh listener from
 * Permission.getOnCheckedChangeListener. Header rows show a trusted or untrusted label with a
 * count, and isEnabled marks them as not clickable.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.db.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class AutoDefenseSettingAdapter extends BaseAdapter {
    private String LOG_TAG = "AutoDefenseSettingAdapter";

    /**
     * Scratch values for the row being bound; each app-row bind in getView overwrites them, so
     * they only hold the last bound row.
     */
    private Drawable mAppIcon;
    private int mUid;
    private String mLabel;
    private String mPkgName;
    private boolean mIsBlocked;
    private LayoutInflater mInflater = null;

    /**
     * Held by reference, not copied, so getCount, getItem and the next-row check in getView all
     * read the caller's list as it stands.
     */
    private ArrayList<AppInfoWrapper> mPermissionAppsList = null;
    private Context mContext;
    /**
     * Row holders keyed by position. A position is inflated once and reused afterwards; the casts
     * in getView assume the row at a position keeps its kind, header or app, for the adapter's
     * lifetime.
     */
    private Map<Integer, TagViewHolder> mViewHolderMap;
    private Permission mPermission;

    /**
     * Static, so every instance shares it; it is read on each app-row bind, so a change reaches a
     * row only when that row is bound again.
     */
    public static boolean isEnabledSwitch = true;

    @Override
    public int getCount() {
        Log.d(LOG_TAG, "size " + mPermissionAppsList.size());
        return mPermissionAppsList.size();
    }

    public AutoDefenseSettingAdapter(Context context, ArrayList<AppInfoWrapper> permissionAppsList,
            Permission perObject) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPermissionAppsList = permissionAppsList;
        mContext = context;
        mPermission = perObject;

        mViewHolderMap = new HashMap<Integer, TagViewHolder>();
    }

    @Override
    public Object getItem(int position) {
        return mPermissionAppsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewItem = convertView;
        TagViewHolder holder = null;
        AutoDefenseViewHolder viewholder = null;

        Log.d(LOG_TAG, "getView at " + position);

        final AppInfoWrapper wrapper = (AppInfoWrapper) getItem(position);

        // Views are cached per position rather than recycled through convertView
        if (mViewHolderMap.get(position) == null) {
            if (wrapper.isTag == true) {
                viewItem = mInflater.inflate(R.layout.autodefense_list_tab_item_tag, null);
                holder = new TagViewHolder(viewItem);

                mViewHolderMap.put(position, holder);
            } else {
                viewItem = mInflater.inflate(R.layout.autodefense_cfg_list_item, null);
                viewholder = new AutoDefenseViewHolder(viewItem);

                mViewHolderMap.put(position, viewholder);
            }
        } else {
            if (wrapper.isTag == true) {
                holder = (TagViewHolder) mViewHolderMap.get(position);

                viewItem = holder.mView;
            } else {
                viewholder = (AutoDefenseViewHolder) mViewHolderMap.get(position);

                viewItem = viewholder.mView;
            }
        }

        // App rows are rebound on every call, even when the holder came from the cache, so the
        // switch follows the current stored config each time the row is drawn.
        if (wrapper.isTag == false && viewholder != null) {
            DBAdapter.AppInfo appInfo = wrapper.appInfo;

            mAppIcon = appInfo.mAppIcon;
            mUid = appInfo.mAppUid;
            mLabel = appInfo.mAppLabel;
            mPkgName = appInfo.mPkgName;
            int permissionCode = appInfo.mPermissionCode;
            int orgCfg = appInfo.mPermissionCfg;
            // Checked means blocked, not granted: the switch is on when isPermissionBlocked
            // returns true for this app's stored config.
            mIsBlocked = mPermission.isPermissionBlocked(orgCfg);

            viewholder.appIcon.setImageDrawable(mAppIcon);
            viewholder.tvAppLabel.setText(mLabel);
            // The checked state is set before the new listener is attached. The listener left from
            // an earlier bind of this cached row is detached first, so it does not receive this
            // change.
            viewholder.block.setOnCheckedChangeListener(null);
            viewholder.block.setChecked(mIsBlocked);
            viewholder.block.setEnabled(isEnabledSwitch);

            Log.d(LOG_TAG, "mLabel = " + mLabel + "  mIsBlocked = " + mIsBlocked
                    + " isEnabledSwitch = " + isEnabledSwitch);

            // The new listener carries this row's package, uid, permission code and stored config,
            // plus the code of the permission this screen shows, and the switch it belongs to.
            CompoundButton.OnCheckedChangeListener listener = mPermission.getOnCheckedChangeListener(
                    mContext, mPkgName, mUid, permissionCode, orgCfg, mPermission
                            .getPermissionCode(), viewholder.block);

            viewholder.block.setOnCheckedChangeListener(listener);
        } else if (wrapper.isTag && holder != null) {
            // The count is appended directly to the label string, so a count of 3 adds "3" right
            // after the label text with no separator.
            if (wrapper.isTrust) {
                holder.tvPermissionTypeName.setText(mContext.getResources().getString(
                        R.string.appInTrust)
                        + wrapper.number);
            } else {
                holder.tvPermissionTypeName.setText(mContext.getResources().getString(
                        R.string.appUnTrust)
                        + wrapper.number);
            }
        } else {
            Log.e(LOG_TAG, "error: viewHolder is null");
        }

        final int permissionListSize = mPermissionAppsList.size();

        // The last item of each section has no divider background
        if (position + 1 < permissionListSize) {
            AppInfoWrapper aiw = mPermissionAppsList.get(position + 1);

            if (aiw.isTag == true) {
                viewItem.setBackgroundResource(0);
            }
        } else if (position + 1 == permissionListSize) {
            viewItem.setBackgroundResource(0);
        }

        return viewItem;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows report disabled, so the list does not treat them as clickable; app rows
        // report enabled.
        AppInfoWrapper aiw = (AppInfoWrapper) getItem(position);

        if (aiw.isTag) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Holder for an app row; it looks up the icon, name and switch views once, in the row view
     * handed to the superclass.
     */
    static class AutoDefenseViewHolder extends TagViewHolder {
        ImageView appIcon;
        TextView tvAppLabel;
        Switch block;

        public AutoDefenseViewHolder(View view) {
            super(view);

            appIcon = (ImageView) mView.findViewById(R.id.PermissionCfgAppIcon);
            tvAppLabel = (TextView) mView.findViewById(R.id.PermissionCfgAppName);
            block = (Switch) mView.findViewById(R.id.PermissionCfgAppSwitch);
        }
    }

}
