package com.rd.recorder.api;

/**
 * 纹理回调
 */
public interface IRecorderTextureCallBack {
}
