/*
 * Builds client ids as EMQ plus System.nanoTime(); getUserAuth returns null, so no user
 * credentials are supplied.
 */
package io.evnetra.sdk.util;

import io.evnetra.sdk.internal.model.EMQUserAuth;

public class EMQAuth {
    private static final String CLIENT_ID_PREFIX = "EMQ";

    public static String getClientId(){
        return CLIENT_ID_PREFIX + System.nanoTime();
    }

    public static EMQUserAuth getUserAuth(){
        return null;
    }

}
