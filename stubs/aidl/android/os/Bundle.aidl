// Declares the framework parcelable android.os.Bundle for the AIDL files here (not generated).
package android.os;

parcelable Bundle;
