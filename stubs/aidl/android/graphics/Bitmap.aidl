// Declares the framework parcelable android.graphics.Bitmap for the AIDL files here (not generated).
package android.graphics;

parcelable Bitmap;
