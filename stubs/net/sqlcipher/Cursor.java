/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor: the real library's native code loads on no JVM,
 * so this stand-in hands every call on to android.database.sqlite (no encryption).
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
