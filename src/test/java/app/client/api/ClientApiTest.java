/*
 * Unit-tests four client-API helpers under Robolectric: ApiKey equality, the replay of missed
 * lifecycle calls by the two dispatch tasks, how ResultSetter maps a Status onto a task, and the
 * connectionless client's looper. RecordingCallback logs every replayed call as a string, so each
 * test can compare the whole sequence. Its onCreate entry also shows which saved bundle arrived.
 */
package app.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientApiTest {
    /**
     * A minimal Api named "Test.API" whose client builder adds nothing; the tests use only the Api
     * object and its name.
     */
    private static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Test.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() { }, new Api.ClientKey<>());

    /** Records each lifecycle call that a dispatch task replays. */
    private static final class RecordingCallback extends LifecycleCallback {
        final List<String> calls = new ArrayList<>();

        RecordingCallback() {
            // No LifecycleFragment is passed; the dispatch tasks call the lifecycle methods
            // directly.
            super(null);
        }

        @Override public void onCreate(Bundle saved) { calls.add("create:" + (saved == null ? null : saved.getString("k"))); }
        @Override public void onStart() { calls.add("start"); }
        @Override public void onResume() { calls.add("resume"); }
        @Override public void onStop() { calls.add("stop"); }
        @Override public void onDestroy() { calls.add("destroy"); }
    }

    @Test
    public void apiKeysAreEqualExactlyWhenApiOptionsAndScopeAre() {
        ApiKey key = ApiKey.of(API, null, "scope");
        assertEquals(key, ApiKey.of(API, null, "scope"));
        // Equal keys must also have equal hash codes, as the hashCode contract requires.
        assertEquals(key.hashCode(), ApiKey.of(API, null, "scope").hashCode());
        assertNotEquals(key, ApiKey.of(API, null, "other"));
        // Null options and NO_OPTIONS make different keys.
        assertNotEquals(key, ApiKey.of(API, Api.ApiOptions.NO_OPTIONS, "scope"));
        assertEquals("Test.API", key.getApiName());
    }

    @Test
    public void lateCallbackIsBroughtUpToTheHostsStateInOrder() {
        Bundle saved = new Bundle();
        Bundle own = new Bundle();
        own.putString("k", "v");
        // The callback's own bundle is stored under its tag, so onCreate receives that inner
        // bundle and records "v", not the outer bundle.
        saved.putBundle("tag", own);
        LifecycleHost host = new LifecycleHost();
        host.lifecycleState = 3;
        host.savedInstanceState = saved;
        RecordingCallback callback = new RecordingCallback();
        new LifecycleDispatchTask(host, callback, "tag").run();
        assertEquals(List.of("create:v", "start", "resume"), callback.calls);

        FragmentLifecycleHost fragmentHost = new FragmentLifecycleHost();
        fragmentHost.lifecycleState = 5;
        RecordingCallback late = new RecordingCallback();
        // The fragment host has no saved state, so onCreate gets null; at this later host state
        // the replay also runs stop and destroy.
        new FragmentLifecycleDispatchTask(fragmentHost, late, "tag").run();
        assertEquals(List.of("create:null", "start", "resume", "stop", "destroy"), late.calls);

        RecordingCallback early = new RecordingCallback();
        // A host left in its initial state replays nothing.
        new LifecycleDispatchTask(new LifecycleHost(), early, "tag").run();
        assertEquals(List.of(), early.calls);
    }

    @Test
    public void resultSetterSucceedsOnSuccessAndFailsWithTheStatusOtherwise() {
        TaskCompletionSource<Object> success = new TaskCompletionSource<>();
        ResultSetter.setResultOrApiException(Status.RESULT_SUCCESS, "done", success);
        assertEquals("done", success.getTask().getResult());

        TaskCompletionSource<Object> failure = new TaskCompletionSource<>();
        // A non-success status fails the task with an ApiException carrying that status code, and
        // the given result is dropped.
        ResultSetter.setResultOrApiException(new Status(CommonStatusCodes.TIMEOUT), "done", failure);
        assertEquals(CommonStatusCodes.TIMEOUT, ((ApiException) failure.getTask().getException()).getStatusCode());
    }

    @Test
    public void connectionlessClientRunsOnTheWrappedApisLooper() {
        GoogleApi<Api.ApiOptions.NoOptions> api = new GoogleApi<Api.ApiOptions.NoOptions>(RuntimeEnvironment.getApplication(),
                API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS) { };
        ConnectionlessLooperClient client = new ConnectionlessLooperClient(api);
        // The client reports the wrapped GoogleApi's looper, which here is the main looper, and
        // connect() throws.
        assertSame(Looper.getMainLooper(), client.getLooper());
        assertThrows(UnsupportedOperationException.class, client::connect);
    }
}
