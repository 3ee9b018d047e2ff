/*
 * Runs PingCall from CallBaseExample in two cases, a plain RemoteException and a
 * DeadObjectException. Each case checks the result's status code and message and counts how often
 * the callback is handed the call. The second case also expects the thrown exception to come back
 * out of call.a.
 */
package com.google.android.gms.common.api.a;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/** A call whose b(client) throws ends as a failed result (status 8) and tells its callback once. */
public class CallBaseTest {

    /**
     * Registers told::add before the call runs, so every object handed to the callback is appended
     * and the list size counts the handings.
     */
    private static CallBaseExample.PingCall callTold(Exception thrown, List<h.e<?>> told) {
        CallBaseExample.PingCall call = new CallBaseExample.PingCall(thrown);
        call.a((h.d) told::add);
        return call;
    }

    @Test
    public void remoteExceptionEndsAsFailedResultAndCallbackIsHandedOutOnce() {
        List<h.e<?>> told = new ArrayList<>();
        CallBaseExample.PingCall call = callTold(new RemoteException("binder gone"), told);

        call.a(new CallBaseExample.Client());

        assertEquals(8, call.e().status.getStatusCode());
        assertEquals("binder gone", call.e().status.getStatusMessage());
        assertEquals(1, told.size());
        assertSame(call, told.get(0));
        // After d() the list must still hold one entry, so d must not hand the call out a second
        // time.
        call.d();
        assertEquals(1, told.size());
        // Passing a success status, code 0, to a must throw IllegalStateException.
        try {
            call.a(new Status(0, "ok", null));
            fail("a success status must not end a call as failed");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void deadObjectExceptionFailsTheCallAndIsRethrown() {
        List<h.e<?>> told = new ArrayList<>();
        // DeadObjectException extends RemoteException, but unlike the first test this one expects
        // the very same instance back from a, while the failed result and the single callback are
        // still recorded.
        DeadObjectException dead = new DeadObjectException("process died");
        CallBaseExample.PingCall call = callTold(dead, told);

        try {
            call.a(new CallBaseExample.Client());
            fail("DeadObjectException must reach the caller");
        } catch (Exception e) {
            assertSame(dead, e);
        }
        assertEquals(8, call.e().status.getStatusCode());
        assertEquals("process died", call.e().status.getStatusMessage());
        assertEquals(1, told.size());
    }
}
