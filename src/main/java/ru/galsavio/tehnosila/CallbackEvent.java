/*
 * Single-method callback interface that delivers one value of type T.
 */
package ru.galsavio.tehnosila;

public interface CallbackEvent<T>
{
    public void onEvent(T data);
}
