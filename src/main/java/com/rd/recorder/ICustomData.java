package com.rd.recorder;

/**
 * 自定义推流数据
 */
public interface ICustomData {
}
