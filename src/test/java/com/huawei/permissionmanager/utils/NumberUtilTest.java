/*
 * Checks, with Robolectric's application context, that NumberUtil.trafficToString steps from B to
 * K, M and G at each power of 1024 and prints two decimals, except for zero.
 */
package com.huawei.permissionmanager.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NumberUtilTest {
    @Test
    public void trafficUnitsChangeAtEachPowerOf1024() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("0 B", NumberUtil.trafficToString(context, 0));
        assertEquals("1023.00 B", NumberUtil.trafficToString(context, 1023));
        assertEquals("1.00 K", NumberUtil.trafficToString(context, 1024));
        assertEquals("1.00 M", NumberUtil.trafficToString(context, 1024 * 1024));
        // 1536 × 1024 × 1024 is 1.5 × 1024³, so the G unit is chosen and the value prints as 1.50.
        assertEquals("1.50 G", NumberUtil.trafficToString(context, 1536L * 1024 * 1024));
        // A negative count keeps its sign, and its unit is picked by size: -2048 is 2 × 1024, so
        // it prints as K.
        assertEquals("-2.00 K", NumberUtil.trafficToString(context, -2048));
    }
}
