/*
 * Starts the redis module the way a backend would, then turns each key=value argument into a
 * queued RedisBean for the default database. It then polls RedisHelper until the scheduled writer
 * has stored each value, prints every pair and exits with the context's exit code.
 */
package com.zw.common.redis;

import com.zw.common.redis.domain.RedisBean;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 示例：像后端一样启动redis模块（扫描com.zw.common.redis，启用定时任务），
 * 将参数 key=value 放入RedisBeanQueue，等RedisScheduledService写入redis后读回打印，然后退出
 */
@SpringBootApplication
@EnableScheduling
public class RedisExampleApplication {

    public static void main(String[] args) throws InterruptedException {
        ConfigurableApplicationContext context = SpringApplication.run(RedisExampleApplication.class, args);
        RedisHelper redisHelper = context.getBean(RedisHelper.class);
        Map<String, String> values = new LinkedHashMap<>();
        for (String arg : args) {
            // The split limit of 2 keeps any later '=' inside the value, so "a=b=c" stores "b=c"
            // under "a"; an argument with no '=' leaves pair[1] missing and throws.
            String[] pair = arg.split("=", 2);
            values.put(pair[0], pair[1]);
            // The old value is deleted first so that the polling below cannot mistake a leftover
            // from an earlier run for the queued write.
            redisHelper.del(pair[0], RedisDBVariable.REDIS_DEFAULT_DATABASE);
            RedisBeanQueue.putRedisBean(new RedisBean(pair[0], pair[1], RedisDBVariable.REDIS_DEFAULT_DATABASE));
        }
        // One 30 second deadline is shared by all keys, so once it has passed, the remaining keys
        // are printed at once, possibly as null.
        long deadline = System.currentTimeMillis() + 30_000;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            while (!entry.getValue().equals(redisHelper.get(entry.getKey(), RedisDBVariable.REDIS_DEFAULT_DATABASE))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            System.out.println(entry.getKey() + "=" + redisHelper.get(entry.getKey(), RedisDBVariable.REDIS_DEFAULT_DATABASE));
        }
        System.exit(SpringApplication.exit(context));
    }
}
