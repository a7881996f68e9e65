/*
 * Value types a stored setting may have: one per primitive kind, plus STRING.
 */
package io.selvedex.sdk.storage;

/**
 * The type a StorageKey's value must have.
 */
public enum DataType {
    STRING,
    INT,
    BOOLEAN,
    FLOAT,
    DOUBLE,
    LONG
}
