package br.com.ixrinia.prp.mobile.interfaces;

/**
 * Interface usada para callback de uma classe que executa uma operação.
 * Ela tem a mesma estrutura da interface usada pela lib, apenas define as classe do parâmetro de inicio e retorno.
 *
 * @param <S> classe do parâmetro usado para operação.
 * @param <F> classe do resultado finalizado da operação.
 */
public interface SimpleOperation<S, F> {
    /**
     * Called with the operation's input when it starts.
     */
    void onStart(S input);

    /**
     * Called with the operation's finished result.
     */
    void onFinished(F result);
}
