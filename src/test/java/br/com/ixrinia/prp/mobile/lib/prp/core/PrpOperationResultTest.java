/*
 * Pins how PrpOperationResult turns a numeric server code, or a client-side state, into the
 * PrpStatus the app sees, and whether that result ends the current step. The same code can be read
 * differently per operation, so each check names the PrpOperation it reads under. Responses are
 * built in memory with Apache HttpCore and run through ResponsePrpCodeAnalizer, so no network is
 * used.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.ixrinia.prp.mobile.lib.PrpStatus;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

/** How the lib reads each server answer and client state: the rule the recognition branches rest on. */
public class PrpOperationResultTest {

    @Test
    public void eachServerCodeReachesTheAppAsItsStatus() {
        // Each row pairs a server code with the status expected under V2_STATUS; -9, 50 and 150
        // have no status of their own and are expected to fall back to ERROR_UNKOWN.
        Object[][] codes = {
                {-7, PrpStatus.ERROR_UNSUPPORTED_VERSION}, {-6, PrpStatus.ERROR_SERVER_MAINTENANCE},
                {-5, PrpStatus.ERROR_REQUEST_EMPTY_PICTURE}, {-4, PrpStatus.ERROR_REQUEST_NOT_FOUND},
                {-3, PrpStatus.ERROR_REQUEST_INVALID_PARAMS}, {-2, PrpStatus.ERROR_REQUEST_INVALID_KEY},
                {-1, PrpStatus.ERROR_SERVER}, {-9, PrpStatus.ERROR_UNKOWN},
                {2, PrpStatus.PRODUCT_RECOGNIZED}, {3, PrpStatus.PRODUCT_RECOGNIZED_BUT_OUT_OF_DATE}, {50, PrpStatus.ERROR_UNKOWN},
                {100, PrpStatus.FAILED_PRODUCT_NOT_RECOGNIZED}, {101, PrpStatus.FAILED_IMAGE_BLURRED},
                {102, PrpStatus.FAILED_TOO_MANY_PRODUCTS_IN_IMAGE}, {103, PrpStatus.FAILED_PRODUCT_OUT_OF_CATALOG},
                {104, PrpStatus.FAILED_INNAPPROPRIATE_CONTENT_IN_IMAGE}, {105, PrpStatus.PRODUCT_RESULT_SEND_BY_PUSH},
                {150, PrpStatus.ERROR_UNKOWN}};
        for (Object[] code : codes) {
            PrpOperationResult result = new PrpOperationResult((Integer) code[0], null);
            assertEquals("code " + code[0], code[1], result.getLibStatus(PrpOperation.V2_STATUS));
            // Every listed code, errors included, must end the status step, while code 1 below
            // must leave it open.
            assertTrue("code " + code[0], result.hasFinishedStep(PrpOperation.V2_STATUS));
        }
        assertFalse(new PrpOperationResult(1, null).hasFinishedStep(PrpOperation.V2_STATUS));
        assertTrue(new PrpOperationResult(0, null).isUploadSuccess(PrpOperation.UPLOAD_FILE));
        // Code 3 is read by operation: PRODUCT_RECOGNIZED_BUT_OUT_OF_DATE under V2_STATUS above,
        // but UPLOAD_SUCCESSED_BUT_OUT_OF_DATE under UPLOAD_FILE.
        assertEquals(PrpStatus.UPLOAD_SUCCESSED_BUT_OUT_OF_DATE, new PrpOperationResult(3, null).getLibStatus(PrpOperation.UPLOAD_FILE));
    }

    @Test
    public void anAnswerWithoutANumericCodeIsAGenericError() {
        // One body lacks status_code and one carries it as text; despite HTTP 200, both must give
        // a null code and TASK_ERROR.
        for (String body : new String[]{"{\"message\": \"ok\"}", "{\"status_code\": \"ok\"}"}) {
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
            response.setEntity(new StringEntity(body, "UTF-8"));
            PrpOperationResult result = ResponsePrpCodeAnalizer.translateFromResponse(response);
            assertNull(body, result.getCode());
            assertEquals(body, PrpOperationStatus.TASK_ERROR, result.getStatus());
        }
    }

    @Test
    public void clientStatesReachTheAppAsTheirStatus() {
        assertEquals(PrpStatus.ERROR_NETWORK, PrpOperationResult.networkError().getLibStatus(PrpOperation.UPLOAD_FILE));
        assertEquals(PrpStatus.ERROR_UNKOWN, PrpOperationResult.genericError().getLibStatus(PrpOperation.UPLOAD_FILE));
        // A status check that timed out is left to the push.
        assertEquals(PrpStatus.PRODUCT_RESULT_SEND_BY_PUSH, PrpOperationResult.flowCanceled().getLibStatus(PrpOperation.V2_STATUS));
        // The push fallback is tied to V2_STATUS: the same canceled state under UPLOAD_FILE is a
        // plain unknown error.
        assertEquals(PrpStatus.ERROR_UNKOWN, PrpOperationResult.flowCanceled().getLibStatus(PrpOperation.UPLOAD_FILE));
        assertFalse(PrpOperationResult.flowStarted().hasFinishedStep(PrpOperation.UPLOAD_FILE));
    }
}
