// Stand-in for the callback interface of the IPOS (Jicai) printer service's AIDL.
package com.iposprinter.iposprinterservice;

oneway interface IPosPrinterCallback {
    void onRunResult(boolean isSuccess);
    void onReturnString(String value);
}
