/*
 * Holds the redis.* settings that Spring injects into the fields of this component when it is
 * created, and exposes them through read-only getters. Only password has a default, which is null,
 * so leaving out any other redis.* key makes the placeholder unresolvable and context startup
 * fails.
 */
package com.zw.common.redis;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * redis配置，读取 redis.* 配置项
 */
@Component
public class RedisConfig {

    //是否启用redis
    @Value("${redis.enableRedis}")
    private boolean enableRedis;

    //哨兵地址，多个以逗号分隔 host:port
    @Value("${redis.sentinels}")
    private String sentinels;

    //密码，未配置时为null（Jedis对非null密码都会发送AUTH）
    @Value("${redis.password:#{null}}")
    private String password;

    //最大连接数
    @Value("${redis.maxActive}")
    private int maxActive;

    //最大空闲连接数
    @Value("${redis.maxIdle}")
    private int maxIdle;

    //最大等待时间(毫秒)
    @Value("${redis.maxWait}")
    private long maxWait;

    //获取连接时检查有效性
    @Value("${redis.testOnBorrow}")
    private boolean testOnBorrow;

    public boolean isEnableRedis() {
        return enableRedis;
    }

    public String getSentinels() {
        return sentinels;
    }

    public String getPassword() {
        return password;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    /**
     * Milliseconds, as the field comment says; the reconnection test sets it to 100 so that a
     * borrow on an exhausted pool gives up quickly.
     */
    public long getMaxWait() {
        return maxWait;
    }

    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }
}
