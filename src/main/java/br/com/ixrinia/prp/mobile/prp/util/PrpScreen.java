package br.com.ixrinia.prp.mobile.prp.util;

/**
 * Telas do app; ClientUtil mapeia cada uma para o seu fragment e a sua animação.
 */
public enum PrpScreen {
    /**
     * A new screen also needs its fragment and animation in ClientUtil.
     */
    CAMERA,
    HISTORY,
    MENU,
    CONFIG,
    RESULT_TEXT,
    RESULT_RECIPE
}
