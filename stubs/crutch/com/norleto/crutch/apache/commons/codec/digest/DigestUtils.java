/*
 * Stand-in for the maker's repackaged copy of Apache commons-codec, which no registry serves. It
 * holds only the member that the app calls and hands on to the real commons-codec.
 */
package com.norleto.crutch.apache.commons.codec.digest;

public final class DigestUtils {

    private DigestUtils() {
    }

    public static String sha256Hex(String data) {
        return org.apache.commons.codec.digest.DigestUtils.sha256Hex(data);
    }
}
