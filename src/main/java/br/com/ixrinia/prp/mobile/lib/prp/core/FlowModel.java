/*
 * Plain mutable record of one flow's fields: ids, paths to the original photo and thumbnail,
 * identified word, date, type, step, status text and the raw JSON response. Accessors are
 * package-private except the JSON pair, and two helpers turn the stored paths into Uri values.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.net.Uri;

/**
 * Value object holding the properties of a PrpFlow.
 */
public class FlowModel {

    protected final static String TAG = "Client.FlowModel";

    /**
     * A primitive int, so it is 0 until set; the other numeric fields are boxed and start as null.
     */
    private int id;
    protected String flowId;
    /**
     * Server request id sent by the status query, kept apart from flowId.
     */
    private String flowRequestId;
    private String thumbnailPath;
    private String identifedWord;
    private Long date;
    private Integer type;
    private String originalPhotoPath;
    private Integer step;
    private String status;
    private String statusMessage;
    /**
     * Raw JSON text of a server response, stored as a string rather than parsed.
     */
    private String jsonResponse;


    public FlowModel() {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Only id, flowId and date appear; every other field is left out of the text.
        return "FlowModel [id=" + id + ", flowId=" + flowId + ", date=" + date + "]";
    }

    int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    String getFlowId() {
        return flowId;
    }

    void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    String getFlowRequestId() {
        return flowRequestId;
    }

    void setFlowRequestId(String flowRequestId) {
        this.flowRequestId = flowRequestId;
    }

    String getThumbnailPath() {
        return thumbnailPath;
    }

    void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    String getIdentifedWord() {
        return identifedWord;
    }

    void setIdentifedWord(String identifedWord) {
        this.identifedWord = identifedWord;
    }

    Long getDate() {
        return date;
    }

    void setDate(Long date) {
        this.date = date;
    }

    Integer getType() {
        return type;
    }

    void setType(Integer type) {
        this.type = type;
    }

    String getOriginalPhotoPath() {
        return originalPhotoPath;
    }

    void setOriginalPhotoPath(String originalPhotoPath) {
        this.originalPhotoPath = originalPhotoPath;
    }

    Integer getStep() {
        return step;
    }

    void setStep(Integer step) {
        this.step = step;
    }

    String getStatus() {
        return status;
    }

    void setStatus(String status) {
        this.status = status;
    }

    String getStatusMessage() {
        return statusMessage;
    }

    void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    Uri getThumbnailUri() {
        // Builds a path-only Uri with no scheme or authority, so path /a/t.jpg gives a Uri whose
        // path is /a/t.jpg; null when no path is stored.
        return thumbnailPath == null ? null : new Uri.Builder().path(thumbnailPath).build();
    }

    Uri getOriginalPhotoUri() {
        return originalPhotoPath == null ? null : new Uri.Builder().path(originalPhotoPath).build();
    }

    public String getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(String jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

}
