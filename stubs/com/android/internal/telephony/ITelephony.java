/*
 * Stand-in for the phone's internal telephony interface, which the platform SDK does not
 * publish: only the three calls the app makes. The phone itself hands in the real one.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
    boolean endCall() throws RemoteException;

    void answerRingingCall() throws RemoteException;

    void silenceRinger() throws RemoteException;
}
