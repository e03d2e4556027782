/*
 * Describes one multipart upload: the target url, the file name and local path, a header map and a
 * form field map.
 */
package com.dordenor.teachrec.net.http.entity.req;

import java.util.Map;

/**
 * One multipart upload for UploadService: the file, the form fields and the headers.
 */

public class ReqUploadEntity {

    private String url;
    /**
     * fileName is kept apart from filePath, so the name sent can differ from the local file's
     * name.
     */
    private String fileName;
    private String filePath;
    /**
     * The header and params maps are stored as passed in, not copied, so later changes made by the
     * caller show up here.
     */
    private Map<String, String> header;
    private Map<String, String> params;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
