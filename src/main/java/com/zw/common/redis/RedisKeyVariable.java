/*
 * Holds String.format templates for Redis key names plus one key lifetime; callers fill each %s or
 * %d, and the forms containing * suit glob match patterns such as those scanKeys accepts.
 */
package com.zw.common.redis;

/**
 * 静态变量存储无需redis持久化
 */
public class RedisKeyVariable {

    /**
     * 车辆状态--
     */
    public static final String VEHICLE_STATUS = "%s-vehiclestatus";

    /**
     * 车辆状态--
     */
    public static final String VEHICLE_STATUS_ALL = "*-vehiclestatus";

    /**
     * 待处理的809报文knet:消息数据存储key
     */
    public static String STANDBY_MESSAGE_KEY = "standby_message:%s:%s";

    /**
     * 用于判断接收809报文包，该包是否传送完成的key值
     * 格式：superior_809_{车牌号}_{车牌颜色}
     */
    public static String SUPERIOR_809_PLATFORM_MSGSN = "superior_809_%s_%d";
    /**
     * Pattern form of the key above: the first part is still filled with %s, and the second part
     * is a wildcard.
     */
    public static String SUPERIOR_809_PLATFORM_MSGSN_ALL = "superior_809_%s_*";

    /**
     * 组织的开头
     */
    public static String ORGANIZATION_INFO_UUID = "ORGANIZATION:INFO:%s";

    /**
     * 车辆信息前缀
     */
    public static String MONITOR_INFO_UUID = "MONITOR:INFO:%s";

    /**
     * 车辆在线信息
     */
    public static String MONITOR_INFO_ONLINE = "MONITOR:ONLINE:%s_%s";

    /**
     * Seven days in seconds: 60 * 60 * 24 * 7 = 604800.
     */
    public static Integer REDIS_OVERDUE_TIME = 60 * 60 * 24 * 7;

}
