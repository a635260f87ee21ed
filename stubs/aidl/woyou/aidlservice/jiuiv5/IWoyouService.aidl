// Stand-in for the woyou (Sunmi) printer service's AIDL interface: the calls the app makes.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import woyou.aidlservice.jiuiv5.ICallback;

interface IWoyouService {
    void setAlignment(int alignment, ICallback callback);
    void printBitmap(in Bitmap bitmap, ICallback callback);
    void printText(String text, ICallback callback);
    void lineWrap(int n, ICallback callback);
}
