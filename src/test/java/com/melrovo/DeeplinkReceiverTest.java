/*
 * Checks which messages DeeplinkReceiver logs under the "Activity" tag for three combinations of
 * extras: both the deep-link path and the custom payload, neither, or the path alone. Every test
 * goes through send, which delivers the broadcast, runs the main looper and collects the tagged
 * messages in order.
 */
package com.melrovo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends DeeplinkReceiver an explicit broadcast through the manifest registration, as the app
 * would, and prints what it logged (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeeplinkReceiverTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Starting from an empty log keeps each count limited to this test's own messages.
        ShadowLog.clear();
    }

    private List<String> send(String label, Intent intent) {
        context.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; idling it runs onReceive before
        // the log is read.
        ShadowLooper.idleMainLooper();
        List<String> logged = new ArrayList<>();
        // Messages under any other tag are ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Activity")) {
            logged.add(item.msg);
        }
        System.out.println("DeeplinkReceiver, " + label + ": logged " + logged);
        return logged;
    }

    @Test
    public void bothExtrasLogNothing() {
        Intent intent = new Intent(context, DeeplinkReceiver.class)
                .putExtra("clickDeepLinkPath", "app://scan/front")
                .putExtra("clickCustomPayload", "{\"id\":7}");
        assertEquals(0, send("both extras", intent).size());
    }

    @Test
    public void noExtrasLogNothing() {
        assertEquals(0, send("no extras", new Intent(context, DeeplinkReceiver.class)).size());
    }

    @Test
    public void missingPayloadIsLogged() {
        Intent intent = new Intent(context, DeeplinkReceiver.class)
                .putExtra("clickDeepLinkPath", "app://scan/front");
        List<String> logged = send("path only", intent);
        assertEquals(1, logged.size());
        // The exact text is checked, so changing the receiver's message breaks this test.
        assertEquals("Does not have custom payload.", logged.get(0));
    }
}
