// Stand-in for the galvoro smartpos device service's AIDL interface: the calls the app makes.
package com.galvoro.smartpos.deviceservice.aidl;

import com.galvoro.smartpos.deviceservice.aidl.IPrinter;

interface IDeviceService {
    IPrinter getPrinter();
}
