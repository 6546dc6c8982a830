/*
 * Checked exception with no fields; its type alone carries the meaning.
 */
package com.allevo.starter.exception;

public class FetchLockFailedException extends Exception {
}
