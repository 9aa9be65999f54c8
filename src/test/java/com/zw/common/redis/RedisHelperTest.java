/*
 * Runs RedisHelper against a live Redis, using databases 10 and 5 to show that keys written in one
 * are not visible in the other. Before each test, every test:* key in both databases is scanned
 * and deleted, so no case depends on what an earlier case left behind. The checks cover strings,
 * expiry, set-if-absent, cursor scans, multi-get, hashes and pipelined RedisBean writes. TTL is
 * read straight from a borrowed Jedis connection.
 */
package com.zw.common.redis;

import com.zw.common.redis.domain.RedisBean;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class RedisHelperTest {

    private static final int DB = RedisDBVariable.REDIS_INDEX_10;
    private static final int OTHER_DB = RedisDBVariable.REDIS_INDEX_5;

    @Autowired
    private RedisHelper redisHelper;

    @BeforeEach
    void removeTestKeys() {
        for (int db : new int[]{DB, OTHER_DB}) {
            // A count of 100 is only a hint per SCAN step; scanKeys gathers matches across the
            // whole keyspace.
            Set<String> keys = redisHelper.scanKeys("test:*", 100, db);
            // The empty check keeps deleteKey from being called with no keys.
            if (!keys.isEmpty()) {
                redisHelper.deleteKey(keys.toArray(new String[0]), db);
            }
        }
    }

    /**
     * Reads the Redis TTL, where -1 means the key has no expiry. The finally block returns the
     * connection even if ttl throws, which keeps the pool from running dry.
     */
    private long ttl(String key, int db) {
        Jedis jedis = redisHelper.getJedis(db);
        try {
            return jedis.ttl(key);
        } finally {
            redisHelper.returnResource(jedis);
        }
    }

    @Test
    void stringsAreSetAppendedExpiredAndDeletedInTheirOwnDatabase() {
        redisHelper.setString("test:s", "a", DB);
        redisHelper.setAppendString("test:s", "b", DB);
        assertEquals("ab", redisHelper.get("test:s", DB));
        assertTrue(redisHelper.isContainsKey("test:s", DB));
        assertFalse(redisHelper.isContainsKey("test:s", OTHER_DB));

        assertEquals(-1L, ttl("test:s", DB));
        assertEquals(1L, redisHelper.setExpire("test:s", 100, DB));
        assertTrue(ttl("test:s", DB) > 0);

        assertEquals(1L, redisHelper.del("test:s", DB));
        assertFalse(redisHelper.isContainsKey("test:s", DB));

        // A null value reads back as "" rather than null, unlike a key that was never set.
        redisHelper.setString("test:empty", null, DB);
        assertEquals("", redisHelper.get("test:empty", DB));

        redisHelper.setString("test:a", "1", DB);
        redisHelper.setString("test:b", "2", DB);
        redisHelper.deleteKey(new String[]{"test:a", "test:b"}, DB);
        assertFalse(redisHelper.isContainsKey("test:a", DB));
        assertFalse(redisHelper.isContainsKey("test:b", DB));
    }

    @Test
    void setStringWithSecondsWritesOnlyAnAbsentKeyWithExpiry() {
        // The four-argument setString writes only when the key is absent, so the second call
        // leaves "first" in place, and the write carries a 100 second expiry.
        redisHelper.setString("test:nx", "first", DB, 100);
        redisHelper.setString("test:nx", "second", DB, 100);
        assertEquals("first", redisHelper.get("test:nx", DB));
        assertTrue(ttl("test:nx", DB) > 0);
    }

    @Test
    void scanKeysFollowsTheCursorToTheEnd() {
        for (int i = 0; i < 25; i++) {
            // The formatted key takes the form "test:<i>-vehiclestatus", so the test:* cleanup
            // also removes these keys.
            redisHelper.setString(String.format(RedisKeyVariable.VEHICLE_STATUS, "test:" + i), "{}", DB);
        }
        redisHelper.setString("test:other", "{}", DB);
        // With a count of 5 and 26 keys, the scan needs several cursor steps, so finding all 25
        // matches shows the cursor is followed until it returns to the start.
        Set<String> keys = redisHelper.scanKeys(RedisKeyVariable.VEHICLE_STATUS_ALL, 5, DB);
        for (int i = 0; i < 25; i++) {
            assertTrue(keys.contains("test:" + i + "-vehiclestatus"));
        }
        assertFalse(keys.contains("test:other"));
    }

    @Test
    void getListReadsManyKeysInOrder() {
        redisHelper.setString("test:1", "one", DB);
        redisHelper.setString("test:2", "two", DB);
        // A missing key keeps its slot as null, which preserves the order; an empty key list gives
        // null rather than an empty list.
        assertEquals(Arrays.asList("one", null, "two"), redisHelper.getList(List.of("test:1", "test:none", "test:2"), DB));
        assertNull(redisHelper.getList(List.of(), DB));
    }

    @Test
    void hashFieldsAreSetReadAndDeleted() {
        redisHelper.setHashField("test:h", "f1", "v1", DB);
        // A bean with 0 seconds leaves test:h without expiry (TTL -1 below), while 100 seconds
        // sets one on test:he.
        redisHelper.setHashField(List.of(
                new RedisBean("test:h", "f2", "v2", DB, 0),
                new RedisBean("test:he", "f", "v", DB, 100)), DB);

        assertEquals("v1", redisHelper.getHashField("test:h", "f1", DB));
        assertEquals(List.of("v1", "v2"), redisHelper.getHashField("test:h", new LinkedHashSet<>(List.of("f1", "f2")), DB));
        assertEquals(Map.of("f1", "v1", "f2", "v2"), redisHelper.getHashAllValues("test:h", DB));
        assertEquals("v", redisHelper.getHashField("test:he", "f", DB));
        assertEquals(-1L, ttl("test:h", DB));
        assertTrue(ttl("test:he", DB) > 0);

        redisHelper.delHashField("test:h", "f1", DB);
        // A deleted field reads as null on a live Redis; only the disabled helper turns it into
        // "".
        assertNull(redisHelper.getHashField("test:h", "f1", DB));
        assertEquals(Map.of("f2", "v2"), redisHelper.getHashAllValues("test:h", DB));
    }

    @Test
    void pipelineWritesEveryBeanType() {
        // test:gone is seeded first so that the delete bean, built from just a key and a database,
        // has something to remove.
        redisHelper.setString("test:gone", "x", OTHER_DB);
        // The four constructors give four operations: a plain set, a set with expiry, a hash field
        // with expiry, and a delete.
        redisHelper.setStringPipeline(List.of(
                new RedisBean("test:p", "v", OTHER_DB),
                new RedisBean("test:pe", "ve", OTHER_DB, 100),
                new RedisBean("test:ph", "f", "vh", OTHER_DB, 100),
                new RedisBean("test:gone", OTHER_DB)), OTHER_DB);

        assertEquals("v", redisHelper.get("test:p", OTHER_DB));
        assertEquals(-1L, ttl("test:p", OTHER_DB));
        assertEquals("ve", redisHelper.get("test:pe", OTHER_DB));
        assertTrue(ttl("test:pe", OTHER_DB) > 0);
        assertEquals("vh", redisHelper.getHashField("test:ph", "f", OTHER_DB));
        assertTrue(ttl("test:ph", OTHER_DB) > 0);
        assertFalse(redisHelper.isContainsKey("test:gone", OTHER_DB));
    }
}
