/*
 * Starts the Spring context with redis.enableRedis set to false and checks that each RedisHelper
 * call returns a fixed fallback value instead of reaching Redis.
 */
package com.zw.common.redis;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(properties = "redis.enableRedis=false")
class RedisDisabledTest {

    @Autowired
    private RedisHelper redisHelper;

    @Test
    void makesNoConnectionAndReturnsDefaults() {
        assertNull(redisHelper.getJedis(0));
        redisHelper.setString("test:off", "v", 0);
        assertNull(redisHelper.get("test:off", 0));
        assertFalse(redisHelper.isContainsKey("test:off", 0));
        assertNull(redisHelper.del("test:off", 0));
        // With Redis off, setExpire reports -1L where a live expiry returns 1L.
        assertEquals(-1L, redisHelper.setExpire("test:off", 10, 0));
        assertTrue(redisHelper.scanKeys("*", null, 0).isEmpty());
        assertNull(redisHelper.getList(List.of("test:off"), 0));
        assertTrue(redisHelper.getHashAllValues("test:off", 0).isEmpty());
        // The single-field read falls back to an empty string, while the multi-field read below
        // falls back to an empty collection.
        assertEquals("", redisHelper.getHashField("test:off", "f", 0));
        assertTrue(redisHelper.getHashField("test:off", Set.of("f"), 0).isEmpty());
    }
}
