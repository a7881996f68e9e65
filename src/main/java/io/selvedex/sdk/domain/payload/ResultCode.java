/*
 * The states that EnvironmentUtils.getSdkState chooses from; ACTIVE is the result when no
 * forget-me, stop or sync value is set.
 */
package io.selvedex.sdk.domain.payload;

/**
 * The SDK's state after forget-me, delete and restart requests (EnvironmentUtils.getSdkState).
 */
public enum ResultCode {
    ACTIVE,
    FORGET_ME_DONE,
    DELETE_SYNCED,
    DELETE_FAILED,
    RESTART_FAILED
}
