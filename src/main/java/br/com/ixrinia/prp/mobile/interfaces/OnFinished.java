/*
 * Generic single-method callback that receives a finished result of type T.
 */
package br.com.ixrinia.prp.mobile.interfaces;

public interface OnFinished<T> {
	void Do(T result);
}
