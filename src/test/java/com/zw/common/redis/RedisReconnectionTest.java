/*
 * Caps the pool at one connection with a 100 ms wait, then keeps that connection borrowed so reads
 * fail. The reads stay null at five seconds and succeed at ten, which shows that after a failure
 * the helper waits ten seconds before it tries to connect again.
 */
package com.zw.common.redis;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A pool of one connection, held by the test, makes every other getJedis fail.
 */
@SpringBootTest(properties = {"redis.maxActive=1", "redis.maxWait=100"})
class RedisReconnectionTest {

    @Autowired
    private RedisHelper redisHelper;

    @Test
    void reconnectsTenSecondsAfterTheFirstFailure() throws InterruptedException {
        redisHelper.setString("test:reconnect", "v", 0);
        Jedis held = redisHelper.getJedis(0);
        assertNull(redisHelper.get("test:reconnect", 0));
        Thread.sleep(5_000);
        assertNull(redisHelper.get("test:reconnect", 0));
        Thread.sleep(5_000);
        // The held connection is still borrowed here, so success means the helper found a
        // connection other than the exhausted pool's only one.
        assertEquals("v", redisHelper.get("test:reconnect", 0));
        held.close();
        redisHelper.del("test:reconnect", 0);
    }
}
