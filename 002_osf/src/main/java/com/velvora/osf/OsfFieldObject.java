package com.velvora.osf;

/**
 * Service Message 的字段对应的Object类型需实现的接口
 * 
 *
 */
public interface OsfFieldObject {
}
