package com.zw.common.redis;

/**
 * 静态变量存储无需redis持久化
 */
public class RedisDBVariable {

    /**
     * redis中存储应用的默认数据库
     */
    public static final int REDIS_DEFAULT_DATABASE = 0;

    /**
     * redis中存储534数据库
     */
    public static final int REDIS_INDEX_5 = 5;

    /**
     * redis中存储socket数据
     */
    public static final int REDIS_INDEX_9 = 9;

    /**
     * redis中存储平台相关数据
     */
    public static final int REDIS_INDEX_10 = 10;

    /**
     * redis中存储下发报文相关数据
     */
    public static final int REDIS_INDEX_12 = 12;

}
