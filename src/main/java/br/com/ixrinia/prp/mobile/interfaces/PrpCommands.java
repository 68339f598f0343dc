package br.com.ixrinia.prp.mobile.interfaces;

import android.net.Uri;

import br.com.ixrinia.prp.mobile.data.SearchHistory;
import br.com.ixrinia.prp.mobile.prp.operation.ResultTextScreenInfo;

public interface PrpCommands {

    /**
     * Mostra a tela da câmera para tirar a foto
     *
     * @param stepId id da etapa para onde deve voltar (caso o fluxo seja para lá)
     */
    void showCamera(int stepId);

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
    void showMenu(int nextStepId);

    /**
     * mostra a tela das configurações
     */
    void showConfig(int nextStepId);

    /**
     * mostra a tela do histórico
     */
    void showHistory(int nextStepId);

    ResultTextScreenInfo getResultTextScreenInfo();

    /**
     * Chamado quando o usuário solicita a volta ao fluxo anterior
     */
    void backPressed();
}
