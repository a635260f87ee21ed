// Stand-in for the callback interface of the com.smartdevice (i60) device service's AIDL.
package com.smartdevice.aidl;

oneway interface ICallBack {
    void onReturnValue(in byte[] data, int size);
}
