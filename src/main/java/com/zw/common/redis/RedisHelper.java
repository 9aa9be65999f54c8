/*
 * Wraps a Jedis sentinel pool built at startup from RedisConfig and offers string, hash, key-scan
 * and pipelined batch operations on a chosen database index. Each operation borrows a connection
 * through getJedis, which selects the database and counts the borrow, then hands it back in a
 * finally block through returnResource, which lowers the count. The pool, the reconnection timer
 * and the borrow counter are static, so every instance shares them. When borrowing fails, getJedis
 * waits until failures have lasted ten seconds before closing and rebuilding the pool. Operations
 * log and swallow errors and return a fallback (null, false, -1, "" or an empty collection,
 * depending on the method) instead of throwing.
 */
package com.zw.common.redis;

import com.zw.common.redis.domain.RedisBean;
import com.zw.common.redis.util.TimeUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * redis操作类
 */
@Component
public class RedisHelper {

    private static final Logger log = LoggerFactory.getLogger(RedisHelper.class);
    /**
     * Shared by all instances and replaced by init; stays null while Redis is disabled or pool
     * creation throws.
     */
    private static JedisSentinelPool jedisPool = null;
    /**
     * Epoch second at which the current run of borrow failures began; null while borrowing
     * succeeds.
     */
    private static Long reconnectionStartPoint = null;
    /**
     * Seconds that failures must persist before getJedis tries to rebuild the pool.
     */
    private static final int RECONNECTION_INTERVAL = 10;
    /**
     * Borrowed minus returned connections; in this class it is only reported in the getJedis error
     * log.
     */
    private static final AtomicInteger JEDIS_RESOURCES_COUNT = new AtomicInteger();
    @Autowired
    private RedisConfig redisConfig;

    /**
     * Runs once after injection and again from reconnectionRedis; jedisPool is replaced only when
     * a new pool is actually constructed.
     */
    @PostConstruct
    private void init() {
        // With Redis disabled the pool stays null, and getJedis then returns null without
        // throwing, so every operation falls back quietly.
        if (!redisConfig.isEnableRedis()) {
            return;
        }
        String sentinelString = redisConfig.getSentinels();
        // Sentinels arrive as one comma-separated string; the set drops duplicate entries.
        String[] sentinelArry = sentinelString.split(",");
        Set<String> sentinelSet = new HashSet<>(Arrays.asList(sentinelArry));
        try {
            //配置redis
            JedisPoolConfig config = new JedisPoolConfig();
            //最大连接数
            config.setMaxTotal(redisConfig.getMaxActive());
            //最大空闲时间个数
            config.setMaxIdle(redisConfig.getMaxIdle());
            //最大等待时间
            config.setMaxWaitMillis(redisConfig.getMaxWait());
            //在空闲时检查有效性
            config.setTestOnBorrow(redisConfig.isTestOnBorrow());
            if (!sentinelSet.isEmpty()) {
                // Watches the master named mymaster with a 3000 ms timeout and authenticates with
                // the configured password.
                jedisPool = new JedisSentinelPool(
                        "mymaster"
                        , sentinelSet
                        , config
                        , 3000
                        , redisConfig.getPassword()
                );
            }
        } catch (Exception e) {
            // Failure is only logged, so the application starts without a pool and getJedis
            // handles recovery later.
            log.error("First create JedisPool error : " + e);
        }
    }

    /**
     * 在连接池中获取初始化的Jedis对象
     *
     * @param dbIndex redis的指定库
     * @return Jedis对象
     */
    public synchronized Jedis getJedis(int dbIndex) {
        // getJedis is synchronized, so borrowing and any pool rebuild run one call at a time on
        // this instance; a null result means no connection was obtained.
        Jedis jedis = null;
        try {
            if (jedisPool != null) {
                jedis = jedisPool.getResource();
                jedis.select(dbIndex);
                JEDIS_RESOURCES_COUNT.incrementAndGet();
                // A successful borrow ends any failure run, so the next failure starts a fresh
                // ten-second wait.
                reconnectionStartPoint = null;
            } else if (redisConfig.isEnableRedis()) {
                // Redis is enabled but no pool exists; throwing sends this case through the same
                // retry timer as a failed borrow.
                throw new JedisConnectionException("JedisPool is not created");
            }
        } catch (Exception e) {
            log.error("Get jedis error ,JEDIS_RESOURCES_COUNT:{}; {}",JEDIS_RESOURCES_COUNT.get(), e);
            Long nowTime = TimeUtils.currentEpochSeconds();
            // Only the first failure of a run sets the start; later failures keep it, so the gap
            // grows until the interval is reached.
            if(reconnectionStartPoint == null){
                reconnectionStartPoint = nowTime;
            }
            /*当重连失败间隔达到指定时间（10s）后重连*/
            if(nowTime - reconnectionStartPoint >= RECONNECTION_INTERVAL){
                try {
                    reconnectionRedis();
                    // If the rebuild left jedisPool null, this throws and is caught below like any
                    // other failed attempt.
                    jedis = jedisPool.getResource();
                    if (jedis != null) {
                        jedis.select(dbIndex);
                        JEDIS_RESOURCES_COUNT.incrementAndGet();
                        reconnectionStartPoint = null;
                        log.info("Redis重连成功！");
                    }else{
                        throw new JedisConnectionException("redis reconnection failed");
                    }
                }catch (Exception e1){
                    // Restarting the timer at the failed attempt makes the next rebuild wait
                    // another full interval.
                    reconnectionStartPoint = nowTime;
                    log.error("Redis重连失败！将在{}s后再次尝试重连",RECONNECTION_INTERVAL,e1);
                }
            }

        }
        // Callers check for null before use and still pass the value to returnResource, which
        // ignores null.
        return jedis;
    }

    /**
     * 重连Redis：关闭连接池后重新初始化
     */
    public void reconnectionRedis(){

        // The old pool is closed before init builds its replacement, releasing the connections it
        // holds.
        if(jedisPool!=null){
            jedisPool.close();
        }
        init();
    }


    /**
     * 释放jedis资源
     *
     * @param jedis redis对象
     */
    public void returnResource(Jedis jedis) {
        // Null-safe so finally blocks can call it even when getJedis returned null; close on a
        // pooled Jedis gives the connection back to the pool.
        if (jedis != null) {
            jedis.close();
            JEDIS_RESOURCES_COUNT.decrementAndGet();
        }
    }

    /**
     * 判断key是否存在
     *
     * @param key     key值
     * @param dbIndex redis的指定库
     * @return Boolean 是否存在
     */
    public boolean isContainsKey(String key, int dbIndex) {
        Jedis jedis = null;
        try {
            // A missing connection or any Redis failure reads as "not present".
            jedis = getJedis(dbIndex);
            if (jedis == null) {
                return false;
            }
            return jedis.exists(key);
        } catch (Exception e) {
            log.error("Set key error : " + e);
            return false;
        } finally {
            //释放对象池
            returnResource(jedis);
        }
    }

    /**
     * 设置String类型
     *
     * @param key     key
     * @param value   值
     * @param dbIndex redis的指定库
     */
    public void setString(String key, String value, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                return;
            }
            // A null or empty value is written as the empty string rather than passed through.
            jedis.set(key, StringUtils.isEmpty(value) ? "" : value);
        } catch (Exception e) {
            log.error("Set key error : " + e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
    }

    /**
     * 设置String类型，仅在key不存在时写入(NX)，并设置过期时间
     *
     * @param key      key
     * @param value    值
     * @param dbIndex  redis的指定库
     * @param seconds  秒
     */
    public void setString(String key, String value, int dbIndex, int seconds) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                return;
            }
            // NX writes only when the key is absent and EX sets its lifetime in seconds, so an
            // existing key keeps both its value and its remaining time.
            jedis.set(key, StringUtils.isEmpty(value) ? "" : value, "NX", "EX", seconds);
        } catch (Exception e) {
            log.error("Set key error : " + e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
    }

    /**
     * 基于管道批量写入redis
     *
     * @param list redis对象集合
     * @param dbIndex redis的指定库
     */
    public void setStringPipeline(List<RedisBean> list, int dbIndex) {
        Jedis jedis = null;
        try {
            // An empty or null batch returns before any connection is borrowed.
            if (Objects.isNull(list) || list.isEmpty()) {
                return;
            }
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                return;
            }
            // Commands are only queued here; replies are read at sync, so the whole list costs one
            // round trip instead of one per bean.
            Pipeline pl = jedis.pipelined();
            for (RedisBean redisBean : list) {
                // A bean whose type matches none of the three cases adds nothing to the pipeline.
                switch (redisBean.getType()) {
                    case RedisBean.BEAN_TYPE_ADD:
                        // Example: seconds 60 queues SETEX key 60 data; zero or less writes the
                        // key with no expiry.
                        if (redisBean.getSeconds() > 0) {
                            pl.setex(redisBean.getKey(), redisBean.getSeconds(), redisBean.getData());
                        } else {
                            pl.set(redisBean.getKey(), redisBean.getData());
                        }
                        break;
                    case RedisBean.BEAN_TYPE_HASH_ADD:
                        pl.hset(redisBean.getKey(), redisBean.getFeild(), redisBean.getData());
                        // The expiry covers the whole hash key, not the single field, and each
                        // bean with seconds resets it.
                        if (redisBean.getSeconds() > 0) {
                            pl.expire(redisBean.getKey(), redisBean.getSeconds());
                        }
                        break;
                    case RedisBean.BEAN_TYPE_DEL:
                        pl.del(redisBean.getKey());
                        break;
                }
            }

            //执行管道对象
            pl.sync();
        } catch (Exception e) {
            // Errors while queueing or at sync are logged and not rethrown, so the caller cannot
            // tell that the batch failed.
            log.error("Redis 管道存储异常:{}", e.getMessage(),e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
    }

    /**
     * 获取String类型的值
     *
     * @param key     key
     * @param dbIndex redis的指定库
     * @return String value
     */
    public String get(String key, int dbIndex) {
        Jedis jedis = null;
        String result = null;
        try {
            jedis = getJedis(dbIndex);
            if (jedis == null) {
                return null;
            }
            // A missing key and a failure both give null, so callers cannot tell them apart.
            result = jedis.get(key);
        } catch (Exception e) {
            log.error("get key error : " + e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
        return result;
    }

    /**
     * 追加String value值
     *
     * @param key     key
     * @param value   值
     * @param dbIndex redis的指定库
     */
    public void setAppendString(String key, String value, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                return;
            }
            // APPEND creates the key when it is absent, so the first call acts like a plain set.
            jedis.append(key, StringUtils.isEmpty(value) ? "" : value);
        } catch (Exception e) {
            log.error("Set key error : " + e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
    }

    /**
     * 删除String类型
     *
     * @param key     key
     * @param dbIndex redis的指定库
     * @return Long value
     */
    public Long del(String key, int dbIndex) {
        Jedis jedis = null;
        Long result = null;
        try {
            jedis = getJedis(dbIndex);
            if (jedis == null) {
                return null;
            }
            // Holds the number of keys removed, 0 when the key did not exist; null means no
            // connection or an error.
            result = jedis.del(key);
        } catch (Exception e) {
            log.error("delete key encount an error", e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
        return result;
    }

    /**
     * 删除String类型
     *
     * @param keys    keys
     * @param dbIndex redis的指定库
     */
    public void deleteKey(String[] keys, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                return;
            }
            // All given keys are removed by a single DEL command.
            jedis.del(keys);
        } catch (Exception e) {
            log.error("delete key encount an error", e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
    }

    /**
     * 设置key的过期时间
     *
     * @param key     key
     * @param seconds 秒
     * @param dbIndex redis的指定库
     * @return Long value
     */
    public Long setExpire(String key, int seconds, int dbIndex) {
        Jedis jedis = null;
        Long time = null;
        try {
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                // No connection gives -1, while an exception leaves time null, so callers can see
                // two different fallbacks.
                return -1L;
            }
            time = jedis.expire(key, seconds);
        } catch (Exception e) {
            log.error("Set key error : " + e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
        return time;
    }

    /**
     * 模糊匹配key，遍历模糊查找
     *
     * @param pattern key的匹配规则
     * @param count   每次迭代的数量
     * @param dbIndex redis的指定库
     * @return Set<String>
     */
    public Set<String> scanKeys(String pattern, Integer count, int dbIndex) {

        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                return new HashSet<>();
            }
            // A TreeSet keeps the keys sorted and removes repeats, since SCAN may report the same
            // key more than once.
            Set<String> keys = new TreeSet<>();
            ScanParams sc = new ScanParams();
            sc.match(pattern);
            // COUNT is only a hint for the work done per SCAN step, not a cap on results; null
            // falls back to 10.
            if (count == null) {
                sc.count(10);
            } else {
                sc.count(count);
            }
            scanKeys(jedis, sc, keys);
            return keys;
        } catch (Exception e) {
            log.error("scan keys error: ", e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
        // Reached only after an exception; any keys already collected are discarded.
        return new HashSet<>();
    }

    /**
     * 扫描方法
     *
     * @param jedis redis对象
     * @param sc    扫描参数
     * @param keys  key列表
     */
    private void scanKeys(Jedis jedis, ScanParams sc, Set<String> keys) {
        boolean cycleIsFinished = false;
        String cursor = "0";
        // SCAN starts at cursor 0 and the server returns 0 again once the iteration is complete,
        // so the loop runs until then however many keys each step yields.
        do {
            ScanResult<String> scanRes = jedis.scan(cursor, sc);

            cursor = scanRes.getStringCursor();
            // A step may return no keys while the cursor is still nonzero, which is why the loop
            // tests the cursor rather than the result size.
            keys.addAll(scanRes.getResult());

            if (Objects.equals(cursor, "0")) {
                cycleIsFinished = true;
            }
        } while (!cycleIsFinished);
    }

    /**
     * 批量获取数据
     *
     * @param keys 关键key
     * @return List<String> 对象数据集合
     */
    public List<String> getList(Collection<String> keys, int dbIndex) {
        Jedis jedis = null;
        List<String> result = null;
        try {
            jedis = getJedis(dbIndex);
            //mget 时，list大小不能为0，否则会报错
            if (jedis != null && keys != null && keys.size() > 0) {
                // MGET returns values in the iteration order of the keys, with null in place of
                // each missing key.
                result = jedis.mget(keys.toArray(new String[0]));
            }
        } catch (Exception e) {
            log.error("getList error: " + e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
        // Null covers an empty or null key collection, no connection, and any error.
        return result;
    }

    /**
     * 根据hash类型的key，获取field下面的所有数据
     *
     * @param key redis的key
     * @return Map<String, String> 对象
     */
    public Map<String, String> getHashAllValues(String key, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                return new HashMap<>();
            }
            // HGETALL on a missing key yields an empty map.
            return jedis.hgetAll(key);
        } catch (Exception e) {
            log.error("Redis 管道存储异常:{}", e.getMessage(),e);
            return Collections.emptyMap();
        } finally {
            //释放对象池
            returnResource(jedis);
        }
    }

    /**
     * 插入hash场
     *
     * @param list    数据集合
     * @param dbIndex 数据库index
     */
    public void setHashField(List<RedisBean> list, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                return;
            }
            Pipeline pl = jedis.pipelined();
            // Keeps one lifetime per key, so EXPIRE is queued once per hash after all HSETs;
            // example: beans (k, a, 60) and (k, b, 120) queue a single EXPIRE k 120, the last
            // positive value winning.
            Map<String, Integer> expireMap = new HashMap<>();
            for (RedisBean redisBean : list) {
                pl.hset(redisBean.getKey(), redisBean.getFeild(), redisBean.getData());
                if (redisBean.getSeconds() > 0) {
                    expireMap.put(redisBean.getKey(), redisBean.getSeconds());
                }
            }
            if (!expireMap.isEmpty()) {
                expireMap.keySet().forEach(key -> pl.expire(key, expireMap.get(key)));
            }
            // All HSET and EXPIRE commands are sent and answered here in one round trip.
            pl.sync();
        } catch (Exception e) {
            log.error("Redis 管道存储异常:{}", e.getMessage(),e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
    }

    /**
     * 删除hash的值
     *
     * @param key    字段
     * @param feild  字段
     * @param dbIndex 数据库index
     */
    public void delHashField(String key, String feild, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                return;
            }
            // Only the named field is removed; Redis deletes the hash itself once its last field
            // is gone.
            jedis.hdel(key, feild);
        } catch (Exception e) {
            log.error("Redis 管道存储异常:{}", e.getMessage(),e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
    }

    /**
     * 插入hash场
     *
     * @param key    字段
     * @param feild  字段
     * @param value  值
     * @param dbIndex 数据库index
     */
    public void setHashField(String key, String feild, String value, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                return;
            }
            jedis.hset(key, feild, value);
        } catch (Exception e) {
            log.error("Redis 管道存储异常:{}", e.getMessage(),e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
    }


    /**
     * 获取hash中的数据
     *
     * @param key    字段
     * @param feilds 字段
     * @param dbIndex 数据库index
     * @return List<String>数据
     */
    public List<String> getHashField(String key, Set<String> feilds, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                return Collections.emptyList();
            }
            // Values follow the array order of the set, null for each absent field; a null set
            // throws, and the catch below yields an empty list.
            return jedis.hmget(key, feilds.toArray(new String[0]));
        } catch (Exception e) {
            log.error("Redis 管道存储异常:{}", e.getMessage(),e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
        return Collections.emptyList();
    }


    /**
     * 获取hash中的数据
     *
     * @param key   字段
     * @param feild 字段
     * @param dbIndex 数据库index
     * @return String数据
     */
    public String getHashField(String key, String feild, int dbIndex) {
        Jedis jedis = null;
        try {
            jedis = getJedis(dbIndex);
            if (Objects.isNull(jedis)) {
                return "";
            }
            // hget gives null for a missing field, whereas no connection or an error gives the
            // empty string.
            return jedis.hget(key, feild);
        } catch (Exception e) {
            log.error("Redis 管道存储异常:{}", e.getMessage(),e);
        } finally {
            //释放对象池
            returnResource(jedis);
        }
        return "";
    }
}
