// Stand-in for the com.smartdevice (i60) device service's AIDL interface: the calls the app makes.
package com.smartdevice.aidl;

import android.graphics.Bitmap;

interface IZKCService {
    void sendRAWData(String module, in byte[] data);
    void printRasterImage(in Bitmap bitmap);
}
