package br.com.ixrinia.prp.mobile.lib.prp.core;

import java.lang.ref.WeakReference;

/**
 * Holds a task's callback and flow weakly; either getter returns null once its referent has been
 * collected, so callers must check before use.
 */
class TaskOuterContext {

    /**
     * Weak refs, so this context does not keep the callback or the flow alive
     */
    private final WeakReference<SimpleOperationLib> taskCallback;
    private final WeakReference<PrpFlow> prpFlow;

    TaskOuterContext(SimpleOperationLib taskCallback, PrpFlow prpFlow) {
        this.taskCallback = new WeakReference<SimpleOperationLib>(taskCallback);
        this.prpFlow = new WeakReference<>(prpFlow);
    }

    SimpleOperationLib<PrpFlow, PrpFlow> getTaskCallback() {
        return taskCallback.get();
    }

    PrpFlow getPrpFlow() {
        return prpFlow.get();
    }
}
