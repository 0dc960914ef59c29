/*
 * Wraps a single token string; calling create does the same as the public constructor.
 */
package com.dalvivia.appkiosk.model.network.pojo;

public class TokenPojo {
    public String token;

    public TokenPojo(String usrToken) {
        this.token = usrToken;
    }

    public static TokenPojo create(String usrToken) {
        return new TokenPojo(usrToken);
    }
}
