package app.runner;

import java.io.InputStream;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

public interface RunningProcess {

    long getPid();

    InputStream getStdout();

    InputStream getStderr();

    /**
     * Defaults to an empty list rather than null.
     */
    default List<ProcessHandle> getChildProcesses() {
        return CollectionsKt.emptyList();
    }

    /**
     * Suspend-style: returns the Integer directly or resumes the continuation with it later.
     */
    Object waitForExit(Continuation<? super Integer> continuation);

    Object awaitTermination(long timeoutMs, long deadlineMs, Continuation<? super Boolean> continuation);

    void destroy();
}
