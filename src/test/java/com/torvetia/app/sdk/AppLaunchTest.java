/*
 * Exercises launch measurement, where foreground and background transitions become stored launch
 * records with a total duration and a crash flag, later sent to /launch. The launch manager, the
 * prefs store and the foreground/background notifier keep static state. setUp therefore resets
 * those fields by reflection and closes every registered AppApi. restartProcess clears only
 * appContext and launchState, leaving the stored records and master id in place. Time moves
 * through ShadowSystemClock. Lifecycle events go through the process LifecycleRegistry, with the
 * main looper idled so observers run before the next step.
 */
package com.torvetia.app.sdk;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.torvetia.stub.MeasurementServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
    private TestHost host;

    /**
     * A null target sets a static field. setAccessible lets private fields be written too.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The launch manager, the prefs store and the observer are process singletons: each test starts a new process. */
    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        Class<AppLaunchMeasurementManager> m = AppLaunchMeasurementManager.class;
        set(m, null, "appContext", null);
        set(m, null, "prefs", null);
        set(m, null, "launchState", AppLaunchMeasurementManager.STATE_UNSET);
        set(m, null, "masterIdPending", false);
        set(m, null, "bgTimeoutMinutes", 5);
        set(PrefsStore.class, null, "instance", null);
        set(AppSdk.class, null, "bgFgTransitionNotifier", null);
        set(AppBgFgTransitionNotifier.class, AppBgFgTransitionNotifier.getInstance(), "lifecycleRegistered", false);
        set(AppBgFgTransitionNotifier.class, AppBgFgTransitionNotifier.getInstance(), "transitionState", 0);
        // Restores the store limit of 200, because one test lowers it to 2 and the limit is
        // static.
        AppLaunchMeasurementManager.setLaunchPingLimit(200);
        // A copy of the values is iterated, so the loop does not depend on the live map if close
        // changes it.
        for (AppApi api : new ArrayList<>(Utils.getAppApis().values())) {
            api.close();
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** What a killed and restarted process loses: the launch manager's static state. */
    private static void restartProcess() throws Exception {
        set(AppLaunchMeasurementManager.class, null, "appContext", null);
        set(AppLaunchMeasurementManager.class, null, "launchState", AppLaunchMeasurementManager.STATE_UNSET);
    }

    private static List<String> records() {
        List<String> records = new ArrayList<>();
        // readPingDetails may return null; that case gives an empty list.
        List<LaunchPing> stored = AppLaunchMeasurementManager.readPingDetails();
        if (stored != null) {
            for (LaunchPing ping : stored) {
                String json = ping.toString();
                // The regex removes a comma-led timestamp member of any length of digits. The
                // record can then be matched as fixed text such as
                // {"totalduration":0,"crashflag":0}.
                records.add(json.replaceAll(",\"timestamp\":\\d+", ""));
            }
        }
        return records;
    }

    private static void lifecycle(Lifecycle.Event event) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
        // Idling runs the main-thread work posted by lifecycle observers before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchCycleReachesTheStandInThroughTheMastersSession() throws Exception {
        AppSdk sdk = host.start(TestHost.APP_ID);
        shadowOf(Looper.getMainLooper()).idle();
        lifecycle(Lifecycle.Event.ON_START);
        // The app spends 360 s in the foreground, then 6 minutes in the background, past the
        // 5-minute timeout set in setUp. The second ON_START is therefore a new launch, and it
        // carries duration 360.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(360));
        lifecycle(Lifecycle.Event.ON_STOP);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        lifecycle(Lifecycle.Event.ON_START);
        // Two /launch requests are awaited. awaitUploads then lets the sent records leave the
        // store before the assertions read it.
        host.server.await(r -> r.path.equals("/launch"), 2, 10000);
        TestHost.awaitUploads(sdk);
        List<String> durations = new ArrayList<>();
        for (MeasurementServer.Request r : host.server.getRequests()) {
            if (r.path.equals("/launch")) {
                assertEquals(TestHost.APP_ID, r.param("aid"));
                durations.add(r.param("duration"));
            }
        }
        durations.sort(null);
        // Each record arrives once: the first launch with no duration, the next one with the time
        // spent in the foreground.
        assertEquals(List.of("0", "360"), durations);
        // The dispatched records left the launch store.
        assertTrue(AppLaunchMeasurementManager.readPingDetails().isEmpty());
        sdk.close();
    }

    @Test
    public void backgroundShorterThanTheTimeoutIsNoNewLaunch() {
        AppLaunchMeasurementManager.appInForeground(TestHost.context());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        AppLaunchMeasurementManager.appInBackground(TestHost.context());
        // Two minutes in the background is under the 5-minute timeout, so the next foreground
        // continues the same launch and adds no record.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        AppLaunchMeasurementManager.appInForeground(TestHost.context());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        AppLaunchMeasurementManager.appInBackground(TestHost.context());
        assertEquals(List.of("{\"totalduration\":0,\"crashflag\":0}"), records());
        // The timeout plus one minute, six minutes here, makes the next foreground a new launch.
        // Its record carries the summed foreground time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(AppLaunchMeasurementManager.getBgTimeoutValue() + 1));
        AppLaunchMeasurementManager.appInForeground(TestHost.context());
        // The two foreground spans add up: 60 s and 30 s.
        assertEquals(List.of("{\"totalduration\":0,\"crashflag\":0}", "{\"totalduration\":90,\"crashflag\":0}"), records());
    }

    @Test
    public void aSecondForegroundCallWithoutBackgroundIsNoLaunch() {
        AppLaunchMeasurementManager.onAppForeground(TestHost.context());
        // A second foreground with no background call between is expected to add no record.
        AppLaunchMeasurementManager.onAppForeground(TestHost.context());
        assertEquals(List.of("{\"totalduration\":0,\"crashflag\":0}"), records());
    }

    @Test
    public void launchAfterACrashCarriesTheFlagAndTheStoreKeepsTheLimit() throws Exception {
        AppLaunchMeasurementManager.onAppForeground(TestHost.context());
        // The records of a killed process are kept once the master app id is known.
        AppLaunchMeasurementManager.saveMasterAppId(TestHost.APP_ID);
        // No background call before the next start: the app was killed.
        restartProcess();
        // After a restart with no background call first, the launch is recorded with crashflag 1;
        // the same happens after the second restart.
        AppLaunchMeasurementManager.onAppForeground(TestHost.context());
        restartProcess();
        AppLaunchMeasurementManager.onAppForeground(TestHost.context());
        assertEquals(List.of("{\"totalduration\":0,\"crashflag\":0}", "{\"totalduration\":0,\"crashflag\":1}",
                "{\"totalduration\":0,\"crashflag\":1}"), records());
        // Lowering the limit to 2 trims the three stored records to two. A further crash launch
        // still leaves two.
        AppLaunchMeasurementManager.setLaunchPingLimit(2);
        assertEquals(2, records().size());
        restartProcess();
        AppLaunchMeasurementManager.onAppForeground(TestHost.context());
        assertEquals(2, records().size());
    }
}
