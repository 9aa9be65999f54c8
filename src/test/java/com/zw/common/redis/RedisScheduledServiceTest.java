/*
 * Boots RedisExampleApplication, which has scheduling enabled, so that beans put on the static
 * RedisBeanQueue are written by the scheduled service. It queues a set for the default database, a
 * hash field for database 9 and a delete for database 12, then checks that each took effect in its
 * own database.
 */
package com.zw.common.redis;

import com.zw.common.redis.domain.RedisBean;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

@SpringBootTest(classes = RedisExampleApplication.class)
class RedisScheduledServiceTest {

    @Autowired
    private RedisHelper redisHelper;

    @Test
    void queuedBeansReachTheDatabaseEachNames() throws InterruptedException {
        redisHelper.del("test:queue:set", RedisDBVariable.REDIS_DEFAULT_DATABASE);
        redisHelper.del("test:queue:hash", RedisDBVariable.REDIS_INDEX_9);
        // The key is seeded so that its removal can be seen when the queued delete runs.
        redisHelper.setString("test:queue:del", "x", RedisDBVariable.REDIS_INDEX_12);

        RedisBeanQueue.putRedisBean(new RedisBean("test:queue:set", "v", RedisDBVariable.REDIS_DEFAULT_DATABASE));
        RedisBeanQueue.putRedisBean(new RedisBean("test:queue:hash", "f", "vh", RedisDBVariable.REDIS_INDEX_9, 100));
        RedisBeanQueue.putRedisBean(new RedisBean("test:queue:del", RedisDBVariable.REDIS_INDEX_12));

        // Only the delete is polled, for up to 15 seconds; the set and hash beans were queued
        // before it and are asserted right after the loop.
        long deadline = System.currentTimeMillis() + 15_000;
        while (redisHelper.isContainsKey("test:queue:del", RedisDBVariable.REDIS_INDEX_12)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertFalse(redisHelper.isContainsKey("test:queue:del", RedisDBVariable.REDIS_INDEX_12));
        assertEquals("v", redisHelper.get("test:queue:set", RedisDBVariable.REDIS_DEFAULT_DATABASE));
        assertEquals("vh", redisHelper.getHashField("test:queue:hash", "f", RedisDBVariable.REDIS_INDEX_9));
        // The set bean must not also appear in database 9, which shows that each bean goes to the
        // database it names.
        assertNull(redisHelper.get("test:queue:set", RedisDBVariable.REDIS_INDEX_9));

        redisHelper.del("test:queue:set", RedisDBVariable.REDIS_DEFAULT_DATABASE);
        redisHelper.del("test:queue:hash", RedisDBVariable.REDIS_INDEX_9);
    }
}
