// Stand-in for the IPOS (Jicai) printer service's AIDL interface: the calls the app makes.
package com.iposprinter.iposprinterservice;

import android.graphics.Bitmap;
import com.iposprinter.iposprinterservice.IPosPrinterCallback;

interface IPosPrinterService {
    int getPrinterStatus();
    void printerInit(IPosPrinterCallback callback);
    void setPrinterPrintAlignment(int alignment, IPosPrinterCallback callback);
    void printBitmap(int alignment, int bitmapSize, in Bitmap bitmap, IPosPrinterCallback callback);
    void printerPerformPrint(int feedLines, IPosPrinterCallback callback);
}
