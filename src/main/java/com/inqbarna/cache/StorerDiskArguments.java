package com.inqbarna.cache;

/**
 * Marker class to be used with {@link Storer} disk operations
 *
 */
public final class StorerDiskArguments { }
