/*
 * Carries one pending Redis write or delete. It holds a key, an optional hash field, a value, a
 * partition number (subarea) and an expiry in seconds. Each constructor picks the operation type
 * from the arguments it takes: key and data give a plain add, key and subarea alone give a delete,
 * and key, field and data give a hash add. The setters can change any field afterward, including
 * the type.
 */
package com.zw.common.redis.domain;

public class RedisBean {

    public static final int BEAN_TYPE_ADD = 0;     //插入类型
    public static final int BEAN_TYPE_HASH_ADD = 1; //hashmap 类型

    public static final int BEAN_TYPE_DEL = 2;      //删除类型

    //集群分区号码
    private int subarea;

    //当前操作的key
    private String key;

    //hash类型的数据才存在类型
    private String feild;

    //当前插入的数据，hash类型值也存放在这里
    private String data;

    //根据不同操作类型来处理不同的数据类型
    private int type = BEAN_TYPE_ADD;

    //设置过期时间
    private int seconds = -1;


    /**
     * Leaves type at BEAN_TYPE_ADD and seconds at -1, so every other value must come from the
     * setters.
     */
    public RedisBean() {
    }




    public RedisBean(String key, String data, int subarea, int seconds) {
        this.key = key;
        this.data = data;
        this.subarea = subarea;
        this.type = BEAN_TYPE_ADD;
        this.seconds = seconds;
    }

    /**
     * Same as the four-argument add, except seconds keeps its default of -1.
     */
    public RedisBean(String key, String data, int subarea) {
        this.key = key;
        this.data = data;
        this.subarea = subarea;
        this.type = BEAN_TYPE_ADD;
    }

    /**
     * Delete form: feild and data stay null, and seconds stays at -1.
     */
    public RedisBean(String key, int subarea) {
        this.key = key;
        this.subarea = subarea;
        this.type = BEAN_TYPE_DEL;
    }

    /**
     * This is the only constructor that sets feild and chooses BEAN_TYPE_HASH_ADD.
     */
    public RedisBean(String key, String feild, String data, int subarea, int seconds) {
        this.key = key;
        this.feild = feild;
        this.data = data;
        this.subarea = subarea;
        this.type = BEAN_TYPE_HASH_ADD;
        this.seconds = seconds;
    }


    public int getSubarea() {
        return subarea;
    }

    public void setSubarea(int subarea) {
        this.subarea = subarea;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFeild() {
        return feild;
    }

    public void setFeild(String feild) {
        this.feild = feild;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    /**
     * Accepts any int; nothing here checks it against the three type constants.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }
}
