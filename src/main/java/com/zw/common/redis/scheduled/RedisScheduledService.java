/*
 * Drains RedisBeanQueue on a Spring schedule, groups the beans by subarea, and passes each group
 * to RedisHelper.setStringPipeline in batches. Each run loops until its thread is interrupted,
 * polling the queue and appending every non-null bean to its subarea's list. A flush happens once
 * more than three seconds have passed since the last flush, or once more than 100 beans are
 * buffered. After a flush the map, the counter and the timer all reset. The batch state lives only
 * inside one run.
 */
package com.zw.common.redis.scheduled;

import com.zw.common.redis.RedisBeanQueue;
import com.zw.common.redis.RedisHelper;
import com.zw.common.redis.domain.RedisBean;
import com.zw.common.redis.util.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RedisScheduledService {

    private static final Logger log = LoggerFactory.getLogger(RedisScheduledService.class);

    @Autowired
    private RedisHelper redisHelper;

    /**
     * fixedDelay 两次执行之间的时间间隔，上一次执行结束后的1000ms
     * 启动初始化延迟一秒
     */
    @Scheduled(initialDelay = 1000, fixedDelay = 1000)
    public void refreshRedisBean(){

        Map<Integer,List<RedisBean>> refreshMap = new ConcurrentHashMap<>();

        // The timer starts when the run starts, so with a start of 100 the first flush check
        // passes at 104.
        long lastTime = TimeUtils.currentEpochSeconds();
        int refreshCount = 0;

        log.debug("启动刷新redis 数据线程");

        while (!Thread.currentThread().isInterrupted()){

            try{
                long nowTime = TimeUtils.currentEpochSeconds();

                //flush when more than three seconds have passed or more than 100 keys are waiting to be written to redis
                if((nowTime - lastTime ) > 3 || refreshCount > 100){
                    // If the window ends with nothing buffered, the run returns, and with
                    // fixedDelay the next run starts one second later.
                    if(refreshMap.isEmpty())
                        return;
                    Iterator<Integer> it = refreshMap.keySet().iterator();
                    Integer key = null;
                    while (it.hasNext()){
                        key = it.next();
                        // Each subarea's list goes out as one call, tagged with that subarea
                        // number.
                        redisHelper.setStringPipeline(refreshMap.get(key),key);
                    }
                    // This is reached only after every group is sent. If a send throws, the map
                    // and lastTime are kept, so the next pass sends all the groups again.
                    refreshMap.clear();
                    lastTime = nowTime;
                    refreshCount = 0;
                }

                RedisBean redisBean = RedisBeanQueue.getRedisBean();

                if(Objects.nonNull(redisBean)){
                    // getOrDefault plus put creates a subarea's list on first use; later beans for
                    // that subarea append to the same list.
                    List<RedisBean> temp = refreshMap.getOrDefault(redisBean.getSubarea(),new ArrayList<>());
                    temp.add(redisBean);
                    refreshMap.put(redisBean.getSubarea(),temp);
                    refreshCount++;

                }

            }catch (Exception e){
                // The exception is logged and the loop goes on, so one failure does not end the
                // run.
                log.error("刷新redis数据异常",e);
            }
        }

    }

}
