/*
 * Holds RedisBean items in one static, unbounded, first-in-first-out queue for the whole process;
 * producers add items and consumers poll briefly, getting null when none arrives.
 */
package com.zw.common.redis;

import com.zw.common.redis.domain.RedisBean;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 静态变量存储无需redis持久化
 */
public class RedisBeanQueue {
    private static final LinkedBlockingQueue<RedisBean> queue = new LinkedBlockingQueue<>();

    public static int getRedisQueueCount(){
        return queue.size();
    }

    public static RedisBean getRedisBean() {
        try {
            // Waits at most 1 ms; null means the queue was empty or the thread was interrupted.
            return queue.poll(1L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public static void putRedisBean(RedisBean redisBean) {
        try {
            // If interrupted, the bean is not queued and no error surfaces.
            queue.put(redisBean);
        } catch (InterruptedException e) {
        }
    }
}
