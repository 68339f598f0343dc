package br.com.ixrinia.prp.mobile.lib;

/**
 * <p/>
 * These values represents the client state for a particular
 * comunication with the Prp's server. Use this enum to check
 * the possible errors
 */

public enum PrpStatus {
        /**
         * Unknown status
         */
        UNKOWN,
        /**
         * default error
         */
        ERROR_UNKOWN,
        /**
         * the picture has been uploaded successfully
         */
        UPLOAD_SUCCESSED,
        /**
         * Paired with UPLOAD_SUCCESSED. The upload went through, but the status is marked out of
         * date.
         */
        UPLOAD_SUCCESSED_BUT_OUT_OF_DATE,
        /**
         * product has been recognized successful
         */
        PRODUCT_RECOGNIZED,
        /**
         * Paired with PRODUCT_RECOGNIZED. Recognition succeeded, but the status is marked out of
         * date.
         */
        PRODUCT_RECOGNIZED_BUT_OUT_OF_DATE,
        /**
         * the client has been unable to recognize the product
         */
        FAILED_PRODUCT_NOT_RECOGNIZED,
        /**
         * the client has been unable to find the product in the catalog
         */
        FAILED_PRODUCT_OUT_OF_CATALOG,
        /**
         * the picture sent to the server was blurred
         */
        FAILED_IMAGE_BLURRED,
        /**
         * the picture contained many products
         */
        FAILED_TOO_MANY_PRODUCTS_IN_IMAGE,
        /**
         * the picture contained potentially inappropriate content response
         */
        FAILED_INNAPPROPRIATE_CONTENT_IN_IMAGE,

        /**
         * The product result is delivered by push notification rather than in this exchange. The
         * upload only sends a push id when one is available.
         */
        PRODUCT_RESULT_SEND_BY_PUSH,
        // ============================================================================
        // ERROR RELATED STATUS
        // ============================================================================
        /**
         * unable to establish connection
         */
        ERROR_NETWORK,

        /**
         * server error response
         */
        ERROR_SERVER,
        /**
         * Api key not found  response
         */
        ERROR_REQUEST_INVALID_KEY,
        /**
         * An invalid parameter was sent to the server
         */
        ERROR_REQUEST_INVALID_PARAMS,
        /**
         * Resquested resource was not found
         */
        ERROR_REQUEST_NOT_FOUND,
        /**
         * Resquested the server with an empty photo
         */
        ERROR_REQUEST_EMPTY_PICTURE,
        /**
         * Prp in maintenance mode
         */
        ERROR_SERVER_MAINTENANCE,
        /**
         * Unsupported client version response
         */
        ERROR_UNSUPPORTED_VERSION,


}
