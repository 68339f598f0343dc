package br.com.ixrinia.prp.mobile.data;

/**
 * Enum que determina o status de uma entrada do histórico de pesquisas realizadas no app.
 */
public enum SearchStatus {
	
	/**
	 * Stored in the database by name, so renaming a constant breaks rows that were already saved.
	 */
	FAILED,
	PROCESSING_IMAGE,
	RECOGNIZED,
	NOT_RECOGNIZED
}
