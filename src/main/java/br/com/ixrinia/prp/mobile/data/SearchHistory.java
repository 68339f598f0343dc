/*
 * Holds one search history entry: photo path, operation id, result text, status, type and a
 * timestamp. A new entry starts with id -1, status PROCESSING_IMAGE and type PRODUCT until setters
 * change them. Each status predicate tests for one SearchStatus value.
 */
package br.com.ixrinia.prp.mobile.data;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Entidade utilizada para modelar o histórico de pesquisas realizadas no app.
 */
public class SearchHistory {

	private int id = -1;
	private String photoUri;
	private String operationId;
	private String resultText;
	private SearchStatus status = SearchStatus.PROCESSING_IMAGE;
	private SearchType type = SearchType.PRODUCT;
	/**
	 * Milliseconds passed to new Date in getFormattedHourDate; this must be set before that call,
	 * since a null value fails on unboxing.
	 */
	private Long date;

	
	/**
	 * Used by the database helper in this package, which fills every field from a cursor row.
	 */
	protected SearchHistory() {
	}
	
	public SearchHistory(String photoUri, 
			String PrpOperationId, Long date) {

		this.photoUri = photoUri;
		this.operationId = PrpOperationId;
		this.date = date;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public SearchType getType() {
		return type;
	}

	public void setType(SearchType type) {
		this.type = type;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getResultText() {
		return resultText;
	}

	public void setResultText(String resultText) {
		this.resultText = resultText;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public SearchStatus getStatus() {
		return status;
	}

	public void setStatus(SearchStatus status) {
		this.status = status;
	}

	@SuppressLint("SimpleDateFormat")
	public String getFormattedHourDate() {
		
		// Produces the day, the abbreviated month name and the four-digit year joined by hyphens,
		// using the default locale for the month name.
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
		return df.format(new Date(date));
	}
	
	public boolean isRecognized() {
		
		return status == SearchStatus.RECOGNIZED;
	}
	
	public boolean isNotRecognized() {
		
		return status == SearchStatus.NOT_RECOGNIZED;
	}
	
	public boolean isFailed() {
		
		return status == SearchStatus.FAILED;
	}
	
	public boolean isProcessing() {
		
		return status == SearchStatus.PROCESSING_IMAGE;
	}
}
