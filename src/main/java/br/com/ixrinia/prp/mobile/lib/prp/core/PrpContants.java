package br.com.ixrinia.prp.mobile.lib.prp.core;

/**
 * Classe que possui todas as chaves usadas atravez de toda lib de
 * comunicacao com o prp
 *
 */
class PrpContants {

    /**
     * Not instantiable. DIR_PHOTOS is not final and can be reassigned at runtime. CLIENT_NAME is
     * sent as the upload's "client" field.
     */
    private PrpContants() {
    }

    /**
     * Name of the directory for the photos
     */
    static String DIR_PHOTOS = "SampleStorePhotos";
    /**
     * URL of endpoint by default
     */
    static final String URL_SERVER = "http://samplestore-qi.example";
    /**
     * Url for prescription
     */
    static final String RECIPE_URL_SERVER = "http://samplestore-ovr-qi.example";
    /**
     * Name of the client by default
     */
    static final String CLIENT_NAME = "samplestore";

}
