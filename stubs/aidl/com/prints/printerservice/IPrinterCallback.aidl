// Stand-in for the callback interface of the com.prints (AR) printer service's AIDL.
package com.prints.printerservice;

oneway interface IPrinterCallback {
    void onException(int code, String msg);
    void onLength(long current, long total);
    void onComplete();
}
