package com.google.android.gms.common.api.a;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.u;

import java.util.concurrent.atomic.AtomicReference;

public class a {

    /**
     * Base class for an Api call run on a client. Subclasses implement the call in {@link #b}.
     * A RemoteException thrown there becomes a failed result with status code 8;
     * a DeadObjectException is rethrown after that.
     *
     * @param <R> result type of the Api call.
     * @param <A> client type the call runs on.
     * */
    public abstract static class a_2<R extends com.google.android.gms.common.api.f, A extends com.google.android.gms.common.api.a_2.c>
            extends b<R> implements h.e<A> {

        private final com.google.android.gms.common.api.a_2.d<A> clientKey;

        /**
         * Callback handed this call when {@link #d()} runs; it is taken only once.
         * */
        private AtomicReference<h.d> doneCallback = new AtomicReference<h.d>();

        protected a_2(com.google.android.gms.common.api.a_2.d<A> clientKey, com.google.android.gms.common.api.c googleApiClient) {
            super(u.a(googleApiClient, "GoogleApiClient must not be null"));
            this.clientKey = u.a(clientKey);
        }

        /**
         * The status carries code 8 and the exception's message; the call then ends as a failed
         * result rather than an exception.
         */
        private void a(RemoteException remoteException) {
            a(new Status(8, remoteException.getLocalizedMessage(), null));
        }

        @Override
        public final void a(Status status) {
            // Only a status whose e() is false may pass here; the check by u.b runs before any
            // result is built.
            u.b(!status.e(), "Failed result must not be success");
            a(c(status));
        }

        @Override
        public final void a(A client) {
            try {
                try {
                    // lets the DeadObjectException catch below compile
                    if (false) {
                        throw (DeadObjectException) null;
                    }
                    b(client);
                } catch (DeadObjectException deadObjectException) {
                    // DeadObjectException extends RemoteException, so this catch must stay before
                    // the RemoteException one. The call still fails with status 8 before the
                    // exception goes on to the caller.
                    a(deadObjectException);
                    throw deadObjectException;
                } catch (RemoteException remoteException) {
                    a(remoteException);
                }
            } catch (Throwable undeclared) {
                // Lets checked exceptions such as DeadObjectException leave this method although
                // it declares none; the throwable passes through unchanged.
                throw sneakyThrow(undeclared);
            }
        }

        @Override
        public void a(h.d callback) {
            doneCallback.set(callback);
        }

        @Override
        public final com.google.android.gms.common.api.a_2.d<A> b() {
            return this.clientKey;
        }

        protected abstract void b(A client);

        @Override
        public void c() {
            // The cast picks the overload taking g; a bare null would be ambiguous among the
            // a(...) overloads.
            a((com.google.android.gms.common.api.g) null);
        }

        @Override
        protected void d() {
            // getAndSet(null) hands the callback out at most once, even if d() runs twice or on
            // two threads.
            h.d callback = doneCallback.getAndSet(null);
            if (callback != null) {
                callback.a(this);
            }
        }

        /** Rethrows any throwable without declaring it. */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }
}
