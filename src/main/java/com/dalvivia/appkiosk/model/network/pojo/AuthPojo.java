package com.dalvivia.appkiosk.model.network.pojo;

/**
 * Body of the auth request: who the device is and where it is. timezone is the offset in hours.
 */
public class AuthPojo {

    private String country;
    private String bundleId;
    private String deviceId;
    private int timezone;
    private String token;
    private String city;
    private String language;

    public void setCountry(String country) {
        this.country = country;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
