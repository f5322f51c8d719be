/*
 * Declares a remote-call contract: it extends android.os.IInterface, so implementations can back
 * it with a Binder. Most methods declare RemoteException, which callers must catch because a call
 * across processes can fail. D, Z, c, e, f, f2, g, h, i, j, k, k0, y and zze declare no checked
 * exception. The interface holds no state and fixes no call order.
 */
package com.google.android.gms.internal.ads;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import client.RemoteController;
import client.RequestParcel;
import client.SizeParcel;

import java.util.List;

import com.google.android.gms.dynamic.ObjectWrapper;

public interface ll extends IInterface{

    void A0() throws RemoteException;
	
    void C() throws RemoteException;

    tl D();

    void G() throws RemoteException;

    /**
     * G0 and c1 take a raw List, so element types are not checked at compile time and
     * implementations must cast.
     */
    void G0(ObjectWrapper wrapper, uj callback, List list) throws RemoteException;

    void I3(ObjectWrapper wrapper, SizeParcel size, RequestParcel request, String str, ol listener) throws RemoteException;

    boolean J() throws RemoteException;

    void K0(ObjectWrapper wrapper, RequestParcel request, String str, Io io, String str2) throws RemoteException;

    /**
     * L2 and c4 have identical parameter lists, so only the method name tells callers which one
     * they reach.
     */
    void L2(ObjectWrapper wrapper, SizeParcel size, RequestParcel request, String str, String str2, ol listener) throws RemoteException;

    void M1(ObjectWrapper wrapper, RequestParcel request, String str, ol listener) throws RemoteException;

    void N1(ObjectWrapper wrapper) throws RemoteException;

    void N5(ObjectWrapper wrapper) throws RemoteException;

    void S4(ObjectWrapper wrapper, RequestParcel request, String str, ol listener) throws RemoteException;

    void V() throws RemoteException;

    boolean Z();

    /**
     * c, f and zze each return a Bundle and take no arguments, so only the name separates them.
     */
    Bundle c();

    void c1(ObjectWrapper wrapper, Io io, List list) throws RemoteException;

    void c4(ObjectWrapper wrapper, SizeParcel size, RequestParcel request, String str, String str2, ol listener) throws RemoteException;

    void d3(RequestParcel request, String str, String str2) throws RemoteException;

    void d4(ObjectWrapper wrapper, RequestParcel request, String str, String str2, ol listener) throws RemoteException;

    ah e();

    void e1(RequestParcel request, String str) throws RemoteException;

    void e2(ObjectWrapper wrapper, RequestParcel request, String str, ol listener) throws RemoteException;

    void e4(ObjectWrapper wrapper) throws RemoteException;

    Bundle f();

    void f2(ObjectWrapper wrapper);

    RemoteController g();

    xl h();

    rl i();

    um j();

    um k();

    void k0(boolean flag);

    ObjectWrapper l() throws RemoteException;

    void m() throws RemoteException;

    void o2(ObjectWrapper wrapper, RequestParcel request, String str, ol listener) throws RemoteException;

    ul y();

	void y3(ObjectWrapper wrapper, RequestParcel request, String str, String str2, ol listener, wg options, List list) throws RemoteException;

    Bundle zze();
}
