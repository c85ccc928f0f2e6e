/*
 * Checks the Cast classes against each other. CastDeviceCreator rebuilds a CastDevice from a
 * SafeParcel byte stream, and the device writes one back. A CastClient is wrapped in
 * CastClientCallbacks, and each task class takes that wrapper plus a status code or message. When
 * run, a task changes the client's connectionState, notifies its listeners, or routes a message by
 * namespace. The remote-call classes take the client and record their arguments in lastRequest.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsCastClientTest {

    /** Records what each listener call received. */
    static final class RecordingListener implements x4.CastConnectionListener {
        /**
         * Each event is stored as a letter plus its status code, so a whole sequence compares as
         * one list; for example, onConnectionFailed(7) records "b7".
         */
        final List<String> calls = new ArrayList<>();
        @Override public void onConnected() { calls.add("a"); }
        @Override public void onConnectionFailed(int statusCode) { calls.add("b" + statusCode); }
        @Override public void onConnectionSuspended(int statusCode) { calls.add("c" + statusCode); }
        @Override public void onDisconnected(int statusCode) { calls.add("d" + statusCode); }
    }

    /**
     * Builds the smallest device these tests need, a SafeParcel object holding only field 2, the
     * device id; rewinding to 0 lets the creator read it from the start.
     */
    private static CastDevice device(String id) {
        Parcel p = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(p);
        SafeParcelWriter.writeString(p, 2, id, false);
        SafeParcelWriter.finishObjectHeader(p, start);
        p.setDataPosition(0);
        return (CastDevice) new CastDeviceCreator().createFromParcel(p);
    }

    @Test
    public void rebuildsCastDeviceFromFieldsInAnyOrder() {
        Parcel p = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(p);
        // The fields are written out of id order, so the creator must pick each value by the field
        // id in its header, not by its place in the stream.
        SafeParcelWriter.writeInt(p, 7, 8009);
        SafeParcelWriter.writeString(p, 4, "Living Room", false);
        // Field 99 is not one the creator reads; the final position check shows it was skipped
        // over instead of ending the read.
        SafeParcelWriter.writeInt(p, 99, 12345);
        SafeParcelWriter.writeTypedList(p, 8, Collections.singletonList(new WebImage(Uri.parse("http://h/i.png"), 16, 16)), false);
        SafeParcelWriter.writeString(p, 5, "Chromecast", false);
        SafeParcelWriter.writeString(p, 2, "dev-1", false);
        SafeParcelWriter.writeInt(p, 9, 1);
        SafeParcelWriter.finishObjectHeader(p, start);
        p.setDataPosition(0);

        CastDevice device = (CastDevice) new CastDeviceCreator().createFromParcel(p);
        assertEquals("dev-1", device.getDeviceId());
        assertEquals("Living Room", device.getFriendlyName());
        assertEquals("Chromecast", device.getModelName());
        assertEquals(8009, device.getServicePort());
        assertTrue(device.hasCapability(1));
        assertEquals(Uri.parse("http://h/i.png"), device.getIcons().get(0).getUrl());
        // Position equal to size means every byte was consumed, the unknown field included.
        assertEquals(p.dataSize(), p.dataPosition());

        // The device writes field 10 back; absent from the input, it must read -1.
        Parcel out = Parcel.obtain();
        device.writeToParcel(out, 0);
        out.setDataPosition(0);
        // validateObjectHeader returns the end offset of the object, so the loop walks each field
        // header up to that offset and skips every field except id 10.
        int end = SafeParcelReader.validateObjectHeader(out);
        Integer field10 = null;
        while (out.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(out);
            if (SafeParcelReader.getFieldId(header) == 10) {
                field10 = SafeParcelReader.readInt(out, header);
            } else {
                SafeParcelReader.skipUnknownField(out, header);
            }
        }
        assertEquals(Integer.valueOf(-1), field10);
    }

    @Test
    public void connectionRunnablesActOnClient() {
        RecordingListener listener = new RecordingListener();
        // The same listener is passed to the constructor and also added; the records expected
        // below show each event only once.
        CastClient client = new CastClient(device("dev-1"), listener);
        client.addConnectionListener(listener);
        CastClientCallbacks owner = new CastClientCallbacks(client);

        // A result of 0 sets state 2 and calls onConnected.
        new ConnectionResultTask(owner, 0).run();
        assertEquals(2, client.connectionState);
        assertEquals(Collections.singletonList("a"), listener.calls);

        // This callback fails the test if it is ever called; it is registered so that the failing
        // result below has a namespace entry to clear.
        client.setMessageReceivedCallbacks("urn:x-cast:test", (d, ns, msg) -> fail());
        // A nonzero result sets state 1, reports the code through onConnectionFailed and empties
        // messageCallbacks.
        new ConnectionResultTask(owner, 7).run();
        assertEquals(1, client.connectionState);
        assertEquals("b7", listener.calls.get(1));
        assertTrue("tearDown dropped the namespace callbacks", client.messageCallbacks.isEmpty());

        // Suspension sets state 3 and disconnection returns it to 1; ConnectionFailedTask reports
        // through the same "b" record as a failing result.
        new ConnectionSuspendedTask(owner, 15).run();
        assertEquals(3, client.connectionState);
        new DisconnectedTask(owner, 2005).run();
        assertEquals(1, client.connectionState);
        new ConnectionFailedTask(owner, 9).run();
        assertEquals(List.of("a", "b7", "c15", "d2005", "b9"), listener.calls);
    }

    @Test
    public void messageGoesToItsNamespaceCallbackOnly() {
        CastDevice device = device("dev-2");
        CastClient client = new CastClient(device, new RecordingListener());
        List<String> got = new ArrayList<>();
        client.setMessageReceivedCallbacks("urn:x-cast:a", (d, ns, msg) -> got.add(d.getDeviceId() + "|" + ns + "|" + msg));

        new MessageReceivedTask(new CastClientCallbacks(client), "urn:x-cast:a", "hello").run();
        // A namespace with no callback is dropped without error, so got keeps only the first
        // message, formatted as device id, namespace and text.
        new MessageReceivedTask(new CastClientCallbacks(client), "urn:x-cast:unknown", "lost").run();
        assertEquals(Collections.singletonList("dev-2|urn:x-cast:a|hello"), got);
    }

    @Test
    public void remoteCallsForwardToClient() throws Exception {
        CastClient client = new CastClient(device("dev-3"), new RecordingListener());
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // These calls are given null as the first argument to accept. Launch stores the app id and
        // session id with a null third slot, and its task is already complete afterwards.
        new LaunchApplicationCall(client, "APP1", "session-1", new LaunchOptions()).accept(null, source);
        assertEquals(Arrays.asList("APP1", "session-1", null), Arrays.asList(client.lastRequest));
        assertTrue(source.getTask().isComplete());

        new JoinSessionCall(client, "APP2", "session-2", "state").accept(null, new TaskCompletionSource<Void>());
        // Join keeps the session id and state but leaves the app id slot null, so "APP2" never
        // appears in lastRequest.
        assertEquals(Arrays.asList(null, "session-2", "state"), Arrays.asList(client.lastRequest));
    }

    @Test
    public void builderRefusesMissingOptions() {
        try {
            // With every argument null, the builder fails on the missing options with a
            // NullPointerException that carries this message.
            new CastClientBuilder().buildClient(null, null, null, null, null, null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Setting the API options is required.", e.getMessage());
        }
    }
}
