/*
 * Requests Android runtime permissions from a retained fragment and reports the result to a Kotlin
 * callback as a single boolean. ensurePermissions answers at once when every permission is already
 * held; otherwise it parks the callback in pendingListeners under a new request code.
 * onRequestPermissionsResult later removes that entry and invokes it.
 */
package com.example.amap_location;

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

public final class ForResultFragment extends Fragment implements LifecycleObserver {

    /**
     * Maps each request code to the callback waiting for it.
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
            // The callback is stored before requesting so the result can find it; with codes 1 and
            // 3 pending, the next code is 4.
            this.requestPermissions(permissions, key);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance across configuration changes keeps pendingListeners while the
        // system dialog is open.
        this.setRetainInstance(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkParameterIsNotNull(permissions,"permissions");
        Intrinsics.checkParameterIsNotNull(grantResults,"grantResults");
        // Removed first so each listener runs at most once. Unknown codes are ignored, and an
        // empty grantResults (a cancelled request) counts as denied.
        Function1<Boolean, Unit> listener = this.pendingListeners.remove(requestCode);
        // True only if at least one result exists and none equals PERMISSION_DENIED.
        boolean granted = grantResults.length > 0 && !ArraysKt.contains(grantResults,PackageManager.PERMISSION_DENIED);
        if(listener != null){
            listener.invoke(granted);
        }
    }

    private final boolean hasAllPermissions(String[] permissions){
        Collection checkResultList = (Collection) (new ArrayList(permissions.length));
        for (String permission : permissions){
            // The context is null when the fragment is detached, which ends in a
            // NullPointerException; an empty permissions array skips the loop and yields true.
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
