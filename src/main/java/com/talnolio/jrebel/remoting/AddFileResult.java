/*
 * Four named constants with no fields or behavior of their own.
 */
package com.talnolio.jrebel.remoting;

public enum AddFileResult {
    OK,
    ALREADY_IN_TRANSACTION,
    NOT_CHANGED,
    NOT_MANAGED
}
