package io.evnetra.sdk.internal.model;

/**
 * The user credentials that EMQAuth.getUserAuth hands out; it has none yet.
 */
public class EMQUserAuth {
}
