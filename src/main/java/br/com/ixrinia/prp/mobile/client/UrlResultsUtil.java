package br.com.ixrinia.prp.mobile.client;

/**
 * Result URLs; hasUrlParam marks a query parameter named by paramUrl, and hasRestParam marks a
 * value appended to the path.
 */
public enum UrlResultsUtil {

	/*
	 * Url de busca do resultado da foto; hasUrlParam TRUE indica que o
	 * valor buscado é passado na url através do parâmetro paramUrl.
	 */
	PRP_PHOTO_RESULT("http://m.pharmacy.example/busca.asp", true, "PalavraChave", false), 
	/**
	 * This entry uses no query parameter, so paramUrl is left empty.
	 */
	BAR_CODE_RESULT("http://m.pharmacy.example/produto", false, "", true),
	CATEGORY_SECTION("http://m.pharmacy.example", false, "", true);

	private String url;
	private boolean hasUrlParam;
	private String paramUrl;
	private boolean hasRestParam;


	UrlResultsUtil(final String url, final boolean hasUrlParam, final String paramUrl,
			boolean hasRestParam){
		this.url = url;
		this.hasUrlParam = hasUrlParam;
		this.paramUrl = paramUrl;
		this.hasRestParam = hasRestParam;
	}

	/**
	 * Método que devolve a url do resultado.
	 * @return
	 */
	public String getUrl() {
		return url;
	}

	public boolean hasUrlParam() {
		return hasUrlParam;
	}

	public String getParamKey() {
		return paramUrl;
	}

	public boolean hasRestParam() {
		return hasRestParam;
	}
}
