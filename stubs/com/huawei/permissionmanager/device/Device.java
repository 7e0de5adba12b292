/*
 * Stand-in for the parts of the device that Robolectric does not have or that answer nothing
 * there: the network stats service "netstats" (per-uid traffic it counts, summed over the period
 * asked for), the network policy service "netpolicy", the notification service's per-package calls
 * (areNotificationsEnabledForPackage and setNotificationsEnabledForPackage), netd (see Netd), the
 * permissions granted at install, and the platform's own writes: installing apps and logging the
 * permission uses it lets through or blocks.
 */
package com.huawei.permissionmanager.device;

import android.app.Application;
import android.app.INotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.INetworkPolicyManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkPolicy;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.IInterface;
import android.os.SystemClock;

import com.huawei.permissionmanager.db.DBHelper;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Device {
    /** The legacy per-package calls the app makes on the notification service by reflection. */
    public interface LegacyNotificationCalls {
        boolean areNotificationsEnabledForPackage(String pkg);

        void setNotificationsEnabledForPackage(String pkg, boolean enabled);
    }

    private static Device sDevice;

    /** Per uid and time of use: {mobile bytes, Wi-Fi bytes}. */
    private final Map<Integer, Map<Long, long[]>> mTraffic = new HashMap<>();
    private final Map<String, Boolean> mNotificationsEnabled = new HashMap<>();
    private NetworkPolicy[] mPolicies = new NetworkPolicy[0];
    private boolean mRestrictBackground;

    /**
     * Starts the stand-ins for this application: the services, a new netd, and the permissions
     * that the app's manifest asks for, granted as an old device did at install.
     */
    public static Device start(Application app) throws Exception {
        sDevice = new Device();
        Netd.restart();
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                proxy(INetworkStatsService.class, sDevice.new StatsService()));
        ShadowServiceManager.addBinderService(Context.NETWORK_POLICY_SERVICE, INetworkPolicyManager.class,
                proxy(INetworkPolicyManager.class, sDevice.new PolicyService()));
        ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE, INotificationManager.class,
                proxy(INotificationManager.class, sDevice.new NotificationService(), LegacyNotificationCalls.class));
        PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(own.requestedPermissions);
        return sDevice;
    }

    /** Installs a (non-system) app that requests the given Android permissions. */
    public static void installApp(Context context, String pkgName, String label, int uid, String... permissions) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkgName;
        app.processName = pkgName;
        app.uid = uid;
        app.nonLocalizedLabel = label;
        app.sourceDir = "/data/app/" + pkgName + ".apk";
        PackageInfo info = new PackageInfo();
        info.packageName = pkgName;
        info.applicationInfo = app;
        info.requestedPermissions = permissions;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The platform's log of a permission use: operation 1 let through, 2 blocked. */
    public static void logPermissionUse(Context context, int uid, String pkgName, int permissionType,
            int operation, long time) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("packageName", pkgName);
        values.put("permissionType", permissionType);
        values.put("operation", operation);
        values.put("time", time);
        DBHelper.getInstance(context).getWritableDatabase().insert("logRecord", null, values);
    }

    /** Counts traffic of a uid, used now, as the device's stats service does. */
    public void addTraffic(int uid, long mobileBytes, long wifiBytes) {
        addTraffic(uid, mobileBytes, wifiBytes, System.currentTimeMillis());
    }

    public void addTraffic(int uid, long mobileBytes, long wifiBytes, long time) {
        long[] counts = mTraffic.computeIfAbsent(uid, u -> new HashMap<>()).computeIfAbsent(time, t -> new long[2]);
        counts[0] += mobileBytes;
        counts[1] += wifiBytes;
    }

    public void setNetworkPolicies(NetworkPolicy... policies) {
        mPolicies = policies;
    }

    public boolean isRestrictBackground() {
        return mRestrictBackground;
    }

    public boolean areNotificationsEnabled(String pkgName) {
        return mNotificationsEnabled.getOrDefault(pkgName, true);
    }

    public void setNotificationsEnabled(String pkgName, boolean enabled) {
        mNotificationsEnabled.put(pkgName, enabled);
    }

    public class StatsService {
        public INetworkStatsSession openSession() {
            return proxy(INetworkStatsSession.class, new StatsSession());
        }

        /**
         * Does nothing here, where the real stats service would poll fresh counts; traffic added
         * through addTraffic can be seen at once anyway.
         */
        public void forceUpdate() {
        }
    }

    public class StatsSession {
        public NetworkStats getSummaryForAllUid(NetworkTemplate template, long start, long end, boolean tags) {
            // Only a Wi-Fi template reads the Wi-Fi count; any other match rule reads the mobile
            // count, not just a mobile one.
            int network = (template.getMatchRule() == NetworkTemplate.MATCH_WIFI) ? 1 : 0;
            NetworkStats stats = new NetworkStats(SystemClock.elapsedRealtime(), mTraffic.size());
            for (Map.Entry<Integer, Map<Long, long[]>> uid : mTraffic.entrySet()) {
                long bytes = 0;
                for (Map.Entry<Long, long[]> use : uid.getValue().entrySet()) {
                    bytes += (use.getKey() >= start && use.getKey() < end) ? use.getValue()[network] : 0;
                }
                // All of a uid's bytes in the range go into rxBytes, with zero sent bytes and
                // packets, and the tags flag is ignored; a uid with nothing in the range still
                // gets an entry of 0, unlike the real split by direction.
                stats = stats.insertEntry(NetworkStats.IFACE_ALL, uid.getKey(), NetworkStats.SET_DEFAULT,
                        NetworkStats.TAG_NONE, bytes, 0, 0, 0, 0);
            }
            return stats;
        }

        public NetworkStatsHistory getHistoryForNetwork(NetworkTemplate template, int fields) {
            // Always gives an empty history with one-hour buckets, whatever traffic was added,
            // unlike the real service, which returns the recorded usage for the template.
            return new NetworkStatsHistory(3600000L, 0, fields);
        }
    }

    public class PolicyService {
        public NetworkPolicy[] getNetworkPolicies(String callingPackage) {
            return mPolicies;
        }

        public boolean getRestrictBackground() {
            return mRestrictBackground;
        }

        public void setRestrictBackground(boolean restrictBackground) {
            mRestrictBackground = restrictBackground;
        }
    }

    public class NotificationService implements LegacyNotificationCalls {
        @Override
        public boolean areNotificationsEnabledForPackage(String pkg) {
            return areNotificationsEnabled(pkg);
        }

        @Override
        public void setNotificationsEnabledForPackage(String pkg, boolean enabled) {
            setNotificationsEnabled(pkg, enabled);
        }
    }

    /**
     * A service interface whose methods that the handler has (same name and parameters) are
     * answered by it, and every other method with a default: 0, false or null.
     */
    @SuppressWarnings("unchecked")
    static <T extends IInterface> T proxy(Class<T> service, Object handler, Class<?>... extra) {
        Class<?>[] interfaces = new Class<?>[extra.length + 1];
        interfaces[0] = service;
        System.arraycopy(extra, 0, interfaces, 1, extra.length);
        return (T) Proxy.newProxyInstance(service.getClassLoader(), interfaces, (self, method, args) -> {
            try {
                Method own = handler.getClass().getMethod(method.getName(), method.getParameterTypes());
                return own.invoke(handler, args);
            } catch (NoSuchMethodException e) {
                Class<?> type = method.getReturnType();
                // A method the handler lacks gives its type's zero (0 or false), or null for void
                // and object returns, where a real service would act or answer.
                return (type.isPrimitive() && type != void.class) ? Array.get(Array.newInstance(type, 1), 0) : null;
            }
        });
    }
}
