package com.dalvivia.appkiosk.model.network.pojo;

/**
 * Answer to the auth request. status is "success" or "error"; the ids are null when absent.
 */
public class AuthResultPojo {

    public String status;

    private String countryId;

    private Long packageId;

    private Long userId;

    public String getCountryId() {
        return countryId;
    }

    public Long getPackageId() {
        return packageId;
    }

    public Long getUserId() {
        return userId;
    }
}
