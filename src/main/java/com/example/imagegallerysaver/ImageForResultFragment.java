/*
 * Checks a set of Android runtime permissions through a retained fragment and requests them if
 * needed, delivering one granted-or-not boolean to a Kotlin callback. If every permission is
 * already held, ensurePermissions calls the callback immediately. Otherwise the callback waits in
 * pendingListeners, keyed by a fresh request code, until onRequestPermissionsResult takes it out
 * and calls it.
 */
package com.example.imagegallerysaver;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.lifecycle.LifecycleObserver;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ImageForResultFragment extends Fragment implements LifecycleObserver {

    /**
     * Holds one callback per outstanding request code.
     */
    private final Map<Integer, Function1<Boolean, Unit>> pendingListeners = new LinkedHashMap<>();

    public final void ensurePermissions(String[] permissions,Function1<? super Boolean, Unit> listener){
        Intrinsics.checkParameterIsNotNull(permissions,"permissions");
        Intrinsics.checkParameterIsNotNull(listener,"listener");
        if(this.hasAllPermissions(permissions)){
            listener.invoke(true);
        }else {
            // the request code is the key under which the listener waits for the result
            int key = this.pendingListeners.isEmpty() ? 1 : Collections.max(this.pendingListeners.keySet()) + 1;
            this.pendingListeners.put(key, (Function1<Boolean, Unit>) listener);
            // The callback is registered first so the result lookup succeeds; if codes 2 and 5 are
            // pending, this request gets 6.
            this.requestPermissions(permissions, key);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Surviving configuration changes keeps pending callbacks from being lost mid-request.
        this.setRetainInstance(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkParameterIsNotNull(permissions,"permissions");
        Intrinsics.checkParameterIsNotNull(grantResults,"grantResults");
        // Removed before invoking so a listener fires at most once. Codes without a listener are
        // dropped, and an empty grantResults (a cancelled request) yields false.
        Function1<Boolean, Unit> listener = this.pendingListeners.remove(requestCode);
        // Any single PERMISSION_DENIED entry makes the whole request false.
        boolean granted = grantResults.length > 0 && !ArraysKt.contains(grantResults,PackageManager.PERMISSION_DENIED);
        if(listener != null){
            listener.invoke(granted);
        }
    }

    private final boolean hasAllPermissions(String[] permissions){
        Collection checkResultList = (Collection) (new ArrayList(permissions.length));
        for (String permission : permissions){
            // Requires an attached fragment, since a null context throws NullPointerException; for
            // an empty array the loop does nothing and the method returns true.
            Context context = this.getContext();
            if (context != null){
                checkResultList.add(context.checkSelfPermission(permission));
            }else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // -1 marks a denied permission
        return !((List)checkResultList).contains(-1);
    }
}
