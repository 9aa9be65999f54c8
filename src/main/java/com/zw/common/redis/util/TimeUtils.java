/*
 * Supplies the current Unix time in whole seconds for batch timing.
 */
package com.zw.common.redis.util;

import java.time.Instant;

public class TimeUtils {
    /**
     * 获取当前秒级时间戳
     */
    public static long currentEpochSeconds(){
        return Instant.now().getEpochSecond();
    }


}
