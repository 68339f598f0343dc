package br.com.ixrinia.prp.mobile.data;

/**
 * Enum que determina o tipo de busca de uma entrada do histórico de pesquisas realizadas no app.
 */
public enum SearchType {
	
	/**
	 * Stored by name; renaming a constant makes valueOf fail on old rows.
	 */
	PRODUCT,
	RECIPE;
}
