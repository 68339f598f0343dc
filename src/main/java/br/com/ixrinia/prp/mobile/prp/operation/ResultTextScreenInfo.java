package br.com.ixrinia.prp.mobile.prp.operation;

import br.com.ixrinia.prp.mobile.client.UrlResultsUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Dados de exibição da tela de resultado: a página a carregar e a animação de entrada.
 */
public class ResultTextScreenInfo {

    private final UrlResultsUtil urlResult;
    private final String restParam;
    private final String searchValue;
    /**
     * -1 leaves the animation to the screen's own configuration.
     */
    private int showAnimation = -1;

    public ResultTextScreenInfo(UrlResultsUtil urlResult, String restParam, String searchValue) {
        this.urlResult = urlResult;
        this.restParam = restParam;
        this.searchValue = searchValue;
    }

    /**
     * The rest parameter is joined to the URL with a single "/", and the searched value goes in
     * the query percent-encoded in ISO-8859-1, the encoding of the site's own links.
     */
    public String getUrlToLoad() {
        String url = urlResult.getUrl();
        if (urlResult.hasRestParam()) {
            // Slashes on both sides collapse to one; e.g. url "a/b//" with restParam "/x" gives
            // "a/b/x".
            url = url.replaceAll("/+$", "") + "/" + restParam.replaceAll("^/+", "");
        }
        if (urlResult.hasUrlParam()) {
            try {
                // Each Latin-1 character becomes one byte and spaces become "+": "Mãe e Bebê"
                // gives "M%E3e+e+Beb%EA". A character outside Latin-1 comes out as "%3F".
                url += "?" + urlResult.getParamKey() + "=" + URLEncoder.encode(searchValue, "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support ISO-8859-1, so this is not expected to be
                // reached.
                throw new IllegalStateException(e);
            }
        }
        return url;
    }

    public int getShowAnimation() {
        return showAnimation;
    }

    public void setShowAnimation(int showAnimation) {
        this.showAnimation = showAnimation;
    }
}
