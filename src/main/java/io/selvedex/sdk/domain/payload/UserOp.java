/*
 * Each constant carries the lowercase label that UserPayload.toJson writes as the type.
 */
package io.selvedex.sdk.domain.payload;

public enum UserOp {

    DELETE("delete"),
    INITIALIZE("initialize"),
    RESTART("restart");

    final String label;

    UserOp(String label) {
        this.label = label;
    }
}
