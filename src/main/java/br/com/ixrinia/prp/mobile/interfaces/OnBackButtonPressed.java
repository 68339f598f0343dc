/*
 * Declares one boolean callback, backPressedIfPossible, for back-button handling.
 */
package br.com.ixrinia.prp.mobile.interfaces;

public interface OnBackButtonPressed {
	boolean backPressedIfPossible();
}
