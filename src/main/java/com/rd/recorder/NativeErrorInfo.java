/*
 * Holds an error reported from native code: the app-level result, a message, the native error
 * number and the native source line, with a readable toString.
 */
package com.rd.recorder;

class NativeErrorInfo {

    /**
     * 回调返回的错误类别
     */
    public  int    appResult;
    /**
     * 回调返回的详细错误信息
     */
    public  String errorInfo;

    /**
     * 回调返回的native错误信息
     */
    public  int    nativeErrorNo;

    /**
     * 回调返回的native错误行号
     */
    public  int    nativeErrorLine;

    public NativeErrorInfo(int nNativeErrorNo, int nAppResult, String errorInfo) {
        // The line number is 0 when the caller gives none.
        this(nNativeErrorNo, nAppResult, errorInfo, 0);
    }

    @Override
    public String toString() {

        return "NativeErrorInfo [nAppResult=" + appResult + ", nNativeErrorNo=" + nativeErrorNo + ", strErrorInfo=" + errorInfo + ", nNativeErrorLine=" + nativeErrorLine + "]";
    }

    public NativeErrorInfo(int nNativeErrorNo, int nAppResult, String errorInfo, int nLineInfo) {
        super();
        this.nativeErrorNo = nNativeErrorNo;
        this.appResult = nAppResult;
        this.errorInfo = errorInfo;
        this.nativeErrorLine = nLineInfo;
    }
}
