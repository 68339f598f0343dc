package br.com.ixrinia.prp.mobile.interfaces;

import android.net.Uri;

import br.com.ixrinia.prp.mobile.data.SearchHistory;
import br.com.ixrinia.prp.mobile.prp.operation.ResultTextScreenInfo;

/**
 * Screen navigation for the PRP flow. Each show method switches the visible screen, and
 * showAnimation selects the entry animation the same way as in showCamera.
 */
public interface PrpCommands {

    /**
     * Mostra a tela da câmera para tirar a foto
     *
     * @param showAnimation direção da animação de entrada da tela (-1: a configurada para a tela)
     */
    void showCamera(int showAnimation);

    /**
     * Mostra a tela de resposta do PRP
     * @param resultTextScreenInfo Dados de exibicação do resultado
     */
    void showResult(ResultTextScreenInfo resultTextScreenInfo);

    /**
     * Mostra a tela de receita médica, com os dados do upload informado pelo histórico
     * @param history dados do upload da receita
     */
    void showRecipeResult(SearchHistory history);

    /**
     * Inicia um novo fluxo do PRP com a imagem informada
     */
    void startNewPrpFlow(final Uri file);

    /**
     * mostra a tela de menu principal
     */
    void showMenu(int showAnimation);

    /**
     * mostra a tela das configurações
     */
    void showConfig(int showAnimation);

    /**
     * mostra a tela do histórico
     */
    void showHistory(int showAnimation);

    /**
     * Gives the data that the result screen shows. This interface says nothing about when it may
     * be null.
     */
    ResultTextScreenInfo getResultTextScreenInfo();

    /**
     * Chamado quando o usuário solicita a volta ao fluxo anterior
     */
    void backPressed();
}
