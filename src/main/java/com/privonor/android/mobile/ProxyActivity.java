/*
 * Lets a caller start an activity of its choice from inside this one and learn when it is done.
 * open registers a request with a numeric id in a process-wide RequestManager and starts this
 * activity with that id as an extra. onCreate pops the matching request and passes itself to
 * onProxyActivityOpened. The listener then gets at most one onProxyActivityClosed call: from
 * onActivityResult with the result, or with null from onResume after a pause or from onDestroy.
 * That call frees the id.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * An activity that exists for the only purpose of allowing something else
 * to start an activity of their choice.
 */
public final class ProxyActivity extends AppCompatActivity {

    /**
     * Pairs an allocated id with the wrapping listener that frees the id on close.
     */
    private static final class Request {
        public Request(int id, IListener listener) {
            this.id = id;
            this.listener = listener;
        }

        public final int id;
        public final IListener listener;
    }

    public static final class Result {
        Result(int requestCode, int code, @Nullable Intent data) {
            this.requestCode = requestCode;
            this.code = code;
            this.data = data;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public Intent getData() {
            return data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        private final int requestCode;
        private final int code;
        @Nullable
        private final Intent data;
    }

    public interface IListener {
        void onProxyActivityOpened(Activity activity);
        void onProxyActivityClosed(@Nullable Result result);
    }

    public ProxyActivity() {
        super();

        mActiveListener = null;
        mWasAlreadyPaused = false;
        mWasAlreadyClosed = false;
    }

    /**
     * Throws when no id can be allocated, so only a bounded number of proxy requests can be
     * pending or open at once.
     */
    public static void open(Activity activity, IListener listener) throws Exception {
        RequestManager.getInstance().startActivity(activity, listener);
    }

    /**
     * Skips activities that are null or already finishing, so repeated calls do nothing extra.
     */
    public static void close(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // onActivityResult is delivered before onResume, so the real result reaches the listener
        // here, and the closed flag then suppresses the null report in onResume.
        final Result result = new Result(requestCode, resultCode, data);
        handleFinish(result);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);

        // A recreated instance finishes at once, because its request was popped by the first
        // instance and the listener field is not restored.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        // A missing or unknown id yields null, and the activity closes without notifying anyone.
        final Request request = RequestManager.getInstance().popPendingRequest(getIntent());
        if (request == null) {
            finish();
            return;
        }

        mWasAlreadyPaused = false;
        mWasAlreadyClosed = false;
        mActiveListener = request.listener;
        // The listener is expected to launch its activity here; that launch pauses this activity,
        // which arms the check in onResume.
        mActiveListener.onProxyActivityOpened(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers destruction without a result or a resume, such as finishing through close; the
        // listener still gets null and the id is freed.
        if (!mWasAlreadyClosed && mActiveListener != null) {
            mWasAlreadyClosed = true;
            mActiveListener.onProxyActivityClosed(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWasAlreadyPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the foreground after a pause means the launched activity has gone; any
        // result would already have arrived through onActivityResult.
        if (mWasAlreadyPaused) {
            handleFinish(null);
        }
    }

    private void handleFinish(@Nullable Result result) {
        // onActivityResult and onResume can both reach here for one request, and onDestroy checks
        // the same flag, so this keeps notification to a single call.
        if (!mWasAlreadyClosed) {
            mWasAlreadyClosed = true;
            mActiveListener.onProxyActivityClosed(result);
            finish();
        }
    }

    private IListener mActiveListener;
    private boolean mWasAlreadyPaused;
    private boolean mWasAlreadyClosed;

    /**
     * Process-wide store of pending requests and their ids, created lazily through the nested
     * holder class.
     */
    private static final class RequestManager {
        public static RequestManager getInstance() {
            return InstanceHolder.instance;
        }

        private static final class InstanceHolder {
            public static final RequestManager instance = new RequestManager();
        }

        /**
         * Removes the request whose id matches the extra. A missing extra defaults to 0, which
         * never matches because startActivity stores only ids above zero.
         */
        public Request popPendingRequest(Intent intent) {
            final int id = intent.getIntExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, 0);
            if (id > 0) {
                for (int i = 0; i < pendingRequests.size(); ++i) {
                    final Request request = pendingRequests.get(i);
                    if (request.id == id) {
                        pendingRequests.remove(i);
                        return request;
                    }
                }
            }

            return null;
        }

        public void startActivity(final Activity fromActivity, final IListener listener)
            throws Exception {
            // A result of zero or below from the allocator is treated as no id left.
            final int id = idAllocator.alloc();
            if (id <= 0) {
                throw new Exception("Too many pending activities (cannot allocate a new ID for proxy activity)");
            }

            final Intent intent = new Intent(fromActivity, ProxyActivity.class);
            intent.putExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, id);

            // The proxy activity opens without a transition animation
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // The request is queued before the intent is sent so that onCreate can find it. The
            // wrapper frees the id before forwarding the close and tolerates a null listener.
            RequestManager.getInstance().pendingRequests.add(new Request(id, new IListener() {
                @Override
                public void onProxyActivityOpened(Activity activity) {
                    if (listener != null) {
                        listener.onProxyActivityOpened(activity);
                    }
                }

                @Override
                public void onProxyActivityClosed(@Nullable Result result) {
                    RequestManager.getInstance().idAllocator.free(id);
                    if (listener != null) {
                        listener.onProxyActivityClosed(result);
                    }
                }
            }));

            fromActivity.startActivity(intent);
        }

        private RequestManager() {
            pendingRequests = new ArrayList<>();
        }

        private final FreeIdList idAllocator = new FreeIdList(MAX_NUM_ACTIVITIES);
        private final ArrayList<Request> pendingRequests;

        private static final int MAX_NUM_ACTIVITIES = 4;
        /**
         * Key of the intent extra that carries the request id.
         */
        private static final String INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID =
            String.format("%08X", 0xA37F3031);
    }
}
