package ru.galsavio.tehnosila;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
