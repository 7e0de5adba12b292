/*
 * Adapts a list of DBAdapter.DBLogItem records into read-only list rows, one per record, showing
 * the app icon, label, permission description, blocked-status text and a relative timestamp.
 * getView inflates a row once, caches its child views in a ViewHolder stored as the view tag, and
 * refills those views when the row is reused. Rows report themselves disabled, so the list ignores
 * taps on them.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.permissionmanager.R;
import com.huawei.permissionmanager.db.DBAdapter;

import java.util.List;

class LogTabAdapter extends BaseAdapter {
    /**
     * Holds the caller's list by reference; getCount and getItem read it directly, so changes to
     * it must be followed by notifyDataSetChanged.
     */
    private List<DBAdapter.DBLogItem> mlistBlockInfo = null;
    private LayoutInflater mInflater = null;
    private Context mContext;

    public LogTabAdapter(Context context, List<DBAdapter.DBLogItem> apps) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mlistBlockInfo = apps;
        this.mContext = context;
    }

    @Override
    public boolean isEnabled(int position) {
        super.isEnabled(position);
        // Returns false for every position, so no log row can be selected or clicked, whatever the
        // base class reports.
        return false;
    }

    public int getCount() {
        return mlistBlockInfo.size();
    }

    public Object getItem(int position) {
        return mlistBlockInfo.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell log entries apart.
        return 0;
    }

    public View getView(int position, View convertview, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        // A recycled view without a ViewHolder tag is treated like a missing view, and a fresh row
        // is inflated.
        if (convertview == null || convertview.getTag() == null) {
            view = mInflater.inflate(R.layout.permission_log_tab_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertview;
            holder = (ViewHolder)convertview.getTag();
        }
        DBAdapter.DBLogItem blockInfo = (DBAdapter.DBLogItem)getItem(position);
        holder.appIcon.setImageDrawable(blockInfo.mAppIcon);
        holder.tvAppLabel.setText(blockInfo.mAppLabel);
        holder.tvBlockTypeInfo.setText(blockInfo.mPermissionDescriptionString);
        holder.tvBlockValue.setText(blockInfo.mIsBlockedString);
        holder.tvTime.setText(formatTimeStampString(mContext, blockInfo.mActionTime, false));
        view.setClickable(false);
        return view;
    }

    public static CharSequence formatTimeStampString(Context context, long when, boolean fullFormat) {
        int format_flags = DateUtils.FORMAT_NUMERIC_DATE;

        // Formats the time relative to now at minute resolution. For example, an entry 300000 ms
        // old gives a minutes-ago phrase, while entries more than about a week away fall back to a
        // numeric date because of FORMAT_NUMERIC_DATE.
        return DateUtils.getRelativeTimeSpanString(
            when, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, format_flags);
    }

    static class ViewHolder {
        ImageView appIcon;
        TextView tvAppLabel;
        TextView tvBlockTypeInfo;
        TextView tvBlockValue;
        TextView tvTime;

        public ViewHolder(View view) {
            appIcon = (ImageView)view.findViewById(R.id.BlockAppIcon);
            tvAppLabel = (TextView)view.findViewById(R.id.BlockAppLabel);
            tvBlockTypeInfo =  (TextView)view.findViewById(R.id.BlockTypeInfo);
            tvBlockValue =  (TextView)view.findViewById(R.id.BlockValueTextView);
            tvTime = (TextView)view.findViewById(R.id.BlockTimeTextView);
        }
    }
}
