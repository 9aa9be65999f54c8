/*
 * Points the sentinel address at port 26390 while nothing listens there, so the first read fails
 * and returns null. It then starts a Sentinel on that port, using redis-server from the PATH, and
 * expects writes to work ten seconds later, once the helper retries creating the pool.
 */
package com.zw.common.redis;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The Sentinel is down when the pool is first created and comes up afterwards.
 */
@SpringBootTest(properties = "redis.sentinels=127.0.0.1:26390")
class RedisStartupFailureTest {

    @Autowired
    private RedisHelper redisHelper;

    @Test
    void createsThePoolTenSecondsAfterTheFirstFailure() throws Exception {
        assertNull(redisHelper.get("test:startup", 0));
        Path conf = Files.createTempFile("sentinel", ".conf");
        Files.writeString(conf, "bind 127.0.0.1\nport 26390\nsentinel monitor mymaster 127.0.0.1 6379 1\n");
        Process sentinel = new ProcessBuilder("redis-server", conf.toString(), "--sentinel").start();
        try {
            Thread.sleep(10_000);
            redisHelper.setString("test:startup", "v", 0);
            assertEquals("v", redisHelper.get("test:startup", 0));
            redisHelper.del("test:startup", 0);
        } finally {
            // The finally block stops the Sentinel and deletes the temp config even when an
            // assertion fails.
            sentinel.destroy();
            sentinel.waitFor();
            Files.delete(conf);
        }
    }
}
