/*
 * Runs one set of permission tests against two fragment classes, each added without a view to a
 * Robolectric Activity that holds only CAMERA. Each test calls the fragment's ensurePermissions by
 * reflection, passing a listener that records every boolean answer. It then reads the request the
 * Activity started and feeds a reply back through the Activity's shadow.
 */
package com.example.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.example.amap_location.ForResultFragment;
import com.example.imagegallerysaver.ImageForResultFragment;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Both permission fragments, hosted by an Activity as a caller hosts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PermissionFragmentTest {
    /**
     * Intent extra keys for the permission names and their results, read from the started request
     * and written into each faked reply.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final String[] ASKED = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> fragments() {
        return Arrays.asList(new Object[][] {{ForResultFragment.class}, {ImageForResultFragment.class}});
    }

    private final Class<? extends Fragment> type;
    private final List<Boolean> answers = new ArrayList<>();
    /**
     * Keeps answers in arrival order, so a test can check both each value and how many answers
     * arrived.
     */
    private final Function1<Boolean, Unit> listener = granted -> {
        answers.add(granted);
        return Unit.INSTANCE;
    };
    private ActivityController<Activity> controller;
    private Fragment fragment;

    public PermissionFragmentTest(Class<? extends Fragment> type) {
        this.type = type;
    }

    @Before
    public void addFragment() throws Exception {
        controller = Robolectric.buildActivity(Activity.class).setup();
        // newInstance needs a public no-argument constructor on both fragment classes.
        fragment = type.newInstance();
        // commitNow attaches the fragment at once, so it has a host Activity before any test calls
        // ensure.
        controller.get().getFragmentManager().beginTransaction().add(fragment, "permissions").commitNow();
        // With only CAMERA held, ASKED always lacks RECORD_AUDIO and must start a request, unless
        // a test grants more.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private void ensure(Fragment target, String... permissions) throws Throwable {
        try {
            // Unwrapping InvocationTargetException lets tests catch the fragment's own exception,
            // such as the NullPointerException below.
            type.getMethod("ensurePermissions", String[].class, Function1.class).invoke(target, permissions, listener);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private IntentForResult ask() throws Throwable {
        ensure(fragment, ASKED);
        IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The whole ASKED list is expected, including CAMERA, which is already held.
        assertEquals(Arrays.asList(ASKED), Arrays.asList(request.intent.getStringArrayExtra(NAMES)));
        return request;
    }

    private void answer(IntentForResult request, int... results) {
        // No results means a cancelled request, so names are empty too. Otherwise results pair
        // with ASKED by index: {0, -1} grants CAMERA (0 is granted) and denies RECORD_AUDIO.
        Intent data = new Intent().putExtra(NAMES, results.length == 0 ? new String[0] : ASKED).putExtra(RESULTS, results);
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void missingPermissionIsAskedForAndTheAnswerReachesTheListenerOnce() throws Throwable {
        IntentForResult request = ask();
        assertTrue(answers.isEmpty());
        // The same reply is sent twice, yet the listener must fire only once, with false because
        // one permission was denied.
        answer(request, 0, -1);
        answer(request, 0, -1);
        assertEquals(Arrays.asList(false), answers);
    }

    @Test
    public void heldOrNoPermissionsAnswerTrueAtOnceWithoutARequest() throws Throwable {
        shadowOf(controller.get().getApplication()).grantPermissions(ASKED);
        ensure(fragment, ASKED);
        // An empty permission list also counts as nothing missing.
        ensure(fragment);
        assertEquals(Arrays.asList(true, true), answers);
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledRequestAnswersFalse() throws Throwable {
        answer(ask());
        assertEquals(Arrays.asList(false), answers);
    }

    @Test
    public void resultUnderAnUnknownCodeReachesNobody() throws Throwable {
        IntentForResult request = ask();
        // A code one off from the real request must be ignored, while the real reply that follows
        // still arrives.
        fragment.onRequestPermissionsResult(request.requestCode + 1, ASKED, new int[] {0, 0});
        assertTrue(answers.isEmpty());
        answer(request, 0, 0);
        assertEquals(Arrays.asList(true), answers);
    }

    @Test
    public void openRequestSurvivesRecreation() throws Throwable {
        IntentForResult request = ask();
        // Recreating the Activity must not lose the pending request or the listener given before
        // it.
        controller.recreate();
        answer(request, 0, 0);
        assertEquals(Arrays.asList(true), answers);
    }

    @Test
    public void detachedFragmentThrowsWithoutAnswering() throws Throwable {
        try {
            // A fresh instance that was never added has no host, so the call throws and the
            // listener stays unanswered.
            ensure(type.newInstance(), ASKED);
            fail();
        } catch (NullPointerException expected) {
            assertTrue(answers.isEmpty());
        }
    }
}
