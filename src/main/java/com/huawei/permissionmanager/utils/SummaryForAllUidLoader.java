/*
 * Asks an open INetworkStatsSession for per-uid traffic summaries between two times that buildArgs
 * packs into a Bundle. Each start of the loader runs a fresh load, and stopping or resetting
 * cancels the load in flight.
 */
package com.huawei.permissionmanager.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.Bundle;
import android.os.RemoteException;

import com.huawei.permissionmanager.ui.NetWorkSettingActivity;

/**
 * Loads the per-uid traffic of one period: {mobile, Wi-Fi}, or null when the stats service fails.
 */
public class SummaryForAllUidLoader extends AsyncTaskLoader<NetworkStats[]> {
    private static final String KEY_START = "start";
    private static final String KEY_END = "end";

    private final INetworkStatsSession mSession;
    private final Bundle mArgs;

    /**
     * The loader reads only these two keys; a Bundle without them yields 0 for both times.
     */
    public static Bundle buildArgs(long start, long end) {
        Bundle args = new Bundle();
        args.putLong(KEY_START, start);
        args.putLong(KEY_END, end);
        return args;
    }

    public SummaryForAllUidLoader(Context context, INetworkStatsSession session, Bundle args) {
        super(context);
        mSession = session;
        mArgs = args;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Loads again on every start; no earlier result is kept here.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        cancelLoad();
    }

    @Override
    public NetworkStats[] loadInBackground() {
        long start = mArgs.getLong(KEY_START);
        long end = mArgs.getLong(KEY_END);
        try {
            // Mobile uses the active subscriber's template; index 0 of the result is mobile, index
            // 1 is Wi-Fi.
            NetworkTemplate mobile = NetworkTemplate.buildTemplateMobileAll(
                    NetWorkSettingActivity.getActiveSubscriberId(getContext()));
            NetworkTemplate wifi = NetworkTemplate.buildTemplateWifiWildcard();
            return new NetworkStats[] {
                    mSession.getSummaryForAllUid(mobile, start, end, false),
                    mSession.getSummaryForAllUid(wifi, start, end, false) };
        } catch (RemoteException e) {
            // A RemoteException from either query drops both results.
            return null;
        }
    }
}
