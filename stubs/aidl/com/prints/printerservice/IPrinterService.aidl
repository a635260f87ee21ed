// Stand-in for the com.prints (AR) printer service's AIDL interface: the calls the app makes.
package com.prints.printerservice;

import android.graphics.Bitmap;
import com.prints.printerservice.IPrinterCallback;

interface IPrinterService {
    void printerInit(IPrinterCallback callback);
    void printBitmap(in Bitmap bitmap, IPrinterCallback callback);
}
