/*
 * Declares an empty class with no fields or methods.
 */
package com.ixsatec.android.pok.network;

public class DiskCache {
}
