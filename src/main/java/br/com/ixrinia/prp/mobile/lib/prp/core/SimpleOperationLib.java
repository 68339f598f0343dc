package br.com.ixrinia.prp.mobile.lib.prp.core;

/**
 * @param <F>: finished result
 *        S: start value
 */
interface SimpleOperationLib<S, F> {

    /**
     * Called once with the start value before any work; onFinished later receives the finished
     * result.
     */
    public void onStart(S value);

    public void onFinished(F finishValue);
}
