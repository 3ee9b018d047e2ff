/*
 * Defines PingCall, a subclass of a.a_2 whose b rethrows a stored exception and whose c wraps a
 * Status in a Result, and drives it from main. main registers a callback through call.a, passes a
 * Client to call.a, then prints the status code and message read from call.e(). CallBaseTest
 * reuses PingCall and Client from here.
 */
package com.google.android.gms.common.api.a;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

/**
 * Example of the Play services call base (a.a_2): a call whose b(client) throws RemoteException
 * ends as a failed result with status 8, and its done callback is told. Run it with the README's
 * command.
 */
public class CallBaseExample {

    /**
     * Keeps the Status handed to c so that callers can read it back as call.e().status.
     */
    static class Result implements com.google.android.gms.common.api.f {
        final Status status;

        Result(Status status) {
            this.status = status;
        }
    }

    /**
     * Has no members; it only fills the client type parameter.
     */
    static class Client implements com.google.android.gms.common.api.a_2.c {
    }

    /** A call whose b(client) throws the given exception. */
    static class PingCall extends a.a_2<Result, Client> {
        /**
         * Any exception, checked or not, that b throws each time it runs.
         */
        private final Exception thrown;

        PingCall(Exception thrown) {
            super(new com.google.android.gms.common.api.a_2.d<Client>(), new com.google.android.gms.common.api.c() { });
            this.thrown = thrown;
        }

        @Override
        protected void b(Client client) {
            // b declares no checked exception; the remote failure is thrown through anyway.
            PingCall.<RuntimeException>sneakyThrow(thrown);
        }

        @Override
        protected Result c(Status status) {
            return new Result(status);
        }

        /**
         * T is inferred as RuntimeException at the call in b, so the compiler asks for no throws
         * clause. The cast is erased at run time, and the original checked exception leaves the
         * method unchanged.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    public static void main(String[] args) {
        PingCall call = new PingCall(new RemoteException("service not reachable"));
        // The lambda prints "done" when it is handed this same call object, and otherwise prints
        // whatever it received.
        call.a((h.d) done -> System.out.println("Callback told: call " + (done == call ? "done" : done)));
        call.a(new Client());
        Status status = call.e().status;
        System.out.println("Failed result: status " + status.getStatusCode() + ", \"" + status.getStatusMessage() + "\"");
    }
}
