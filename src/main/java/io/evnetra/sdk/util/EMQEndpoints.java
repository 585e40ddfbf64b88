/*
 * Returns one fixed broker URI, plain TCP on port 1883.
 */
package io.evnetra.sdk.util;

public class EMQEndpoints {

    public static String getMQTTEndpoint(){
        return "tcp://broker.example:1883";
    }
}
