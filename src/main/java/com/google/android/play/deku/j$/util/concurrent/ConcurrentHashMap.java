package com.google.android.play.deku.j$.util.concurrent;

/**
 * Hands on to {@link java.util.concurrent.ConcurrentHashMap}.
 */
public class ConcurrentHashMap<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> {
}
