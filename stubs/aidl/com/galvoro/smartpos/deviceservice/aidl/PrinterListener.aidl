// Stand-in for the print listener of the galvoro smartpos device service's AIDL.
package com.galvoro.smartpos.deviceservice.aidl;

oneway interface PrinterListener {
    void onError(int error);
    void onFinish();
}
