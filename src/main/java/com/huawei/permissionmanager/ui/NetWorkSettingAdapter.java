/*
 * Backs a list of apps with per-app network traffic totals. The list is the caller's own object,
 * so sorting here also reorders it for the caller. bindStats zeroes each app's mobile and Wi-Fi
 * totals, adds received plus sent bytes from two stats sets matched by uid, sorts the list, then
 * tells the view to redraw. Row views come from PermissionListViewItemFactory, which remembers
 * which positions already have a view.
 */
package com.huawei.permissionmanager.ui;

import android.content.Context;
import android.net.NetworkStats;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;

class NetWorkSettingAdapter extends BaseAdapter
{
    private String LOG_TAG = "NetWorkSettingAdapter";
    private Context mContext;
    private ArrayList<AppInfoWrapper> mPermissionAppsList = null;
    private PermissionListViewItemFactory listViewItemFactory = null;
    
    public NetWorkSettingAdapter(Context context,ArrayList<AppInfoWrapper> permissionAppsList,Permission perObject)
    {
        mPermissionAppsList = permissionAppsList;
        mContext = context;
        listViewItemFactory = new PermissionListViewItemFactory(mContext);
    }
    public void bindStats(NetworkStats[] stats) 
    {
        // One entry object is refilled by every getValues call in both loops instead of a new one
        // being allocated per row.
        NetworkStats.Entry entry = null;
        
        // Totals are reset first so that calling bindStats again replaces the earlier figures
        // instead of adding to them.
        for (AppInfoWrapper mApp : mPermissionAppsList) 
        {
            mApp.mMobileTotal = 0;
            mApp.mWifiTotal = 0;
        }
        
        // stats[0] feeds the mobile totals and stats[1] the Wi-Fi ones, and a null array leaves
        // both at zero. Several entries for one uid add up: rx 1000 plus tx 200, then rx 50 plus
        // tx 0, gives 1250.
        int mMobileSize = (stats != null) ? stats[0].size() : 0;
        for (int i = 0; i < mMobileSize; i++) 
        {
            entry = stats[0].getValues(i, entry);
            
            // Entries whose uid matches no listed app are dropped.
            AppInfoWrapper item = getByUid(mPermissionAppsList, entry.uid);
            if(item != null)
                item.mMobileTotal += entry.rxBytes +  entry.txBytes;
        }

        int mWifiSize = (stats != null) ? stats[1].size() : 0;
        for (int i = 0; i < mWifiSize; i++)
        {
            entry = stats[1].getValues(i, entry);
            
            AppInfoWrapper item = getByUid(mPermissionAppsList, entry.uid);
            if(item != null)
                item.mWifiTotal += entry.rxBytes +  entry.txBytes;
        }
        
        // The sort runs after the totals are filled and uses AppInfoWrapper's natural ordering.
        Collections.sort(mPermissionAppsList);

        notifyDataSetChanged();
    }
    /**
     * Linear scan that returns the first app with the given uid, or null. If two apps share a uid,
     * only the first one receives traffic.
     */
    public static AppInfoWrapper getByUid(ArrayList<AppInfoWrapper> list, int uid)
    {
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).appInfo.mAppUid == uid)
                return list.get(i);

        }
        return null;
    }
    @Override
    public int getCount() {
       Log.d(LOG_TAG,"size "+mPermissionAppsList.size());
       return mPermissionAppsList.size();
    }

    @Override
    public Object getItem(int position) {
       return mPermissionAppsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The app's uid serves as the row id.
        return mPermissionAppsList.get(position).appInfo.mAppUid;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent) {
        View view;
        // The factory keeps its own per-position record, so a later request for the same position
        // updates the existing view instead of building a new one.
        if(!(listViewItemFactory.isViewCreated(position)))
        {
            view = listViewItemFactory.createItemView((ListViewObject)getItem(position),position);
        }
        else 
        {    
             view = listViewItemFactory.updateItemView((ListViewObject)getItem(position),position);
        }
        return view;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // Every row is reported as enabled, whatever the base class answers.
        super.isEnabled(position);
        return true;
    }
    
}
