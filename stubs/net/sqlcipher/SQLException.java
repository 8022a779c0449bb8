/*
 * Stand-in for SQLCipher's exception of the same name (see net.sqlcipher.Cursor).
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
}
