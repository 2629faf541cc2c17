package com.zallero.appliance.model;

/**
 * The key pair used to sign addresses of one storage bucket.
 */
public class CredentialsDTO {

    private String publicKey;

    /**
     * No toString is defined, so the default one prints neither key.
     */
    private String privateKey;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
