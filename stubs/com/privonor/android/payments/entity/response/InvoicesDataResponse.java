// Stand-in (stubs/) for the payments library: invoice statuses. The declaration order is the wire numbering of the
// status poll (1 = CREATED … 5 = ERROR, Server.java maps N to values()[N - 1]); do not reorder.
package com.privonor.android.payments.entity.response;

public final class InvoicesDataResponse {

    private InvoicesDataResponse() {}

    public enum Status {
        CREATED(false),
        PROCESSING(false),
        DONE(true),
        CANCELED(true),
        ERROR(true);

        private final boolean finished;

        Status(final boolean finished) {
            this.finished = finished;
        }

        public boolean isFinishedStatus() {
            return finished;
        }
    }
}
