// Stand-in for the printer interface of the galvoro smartpos device service's AIDL: the calls the app makes.
package com.galvoro.smartpos.deviceservice.aidl;

import android.os.Bundle;
import com.galvoro.smartpos.deviceservice.aidl.PrinterListener;

interface IPrinter {
    int getStatus();
    void addImage(in Bundle format, in byte[] image);
    void feedLine(int lines);
    void startPrint(PrinterListener listener);
}
