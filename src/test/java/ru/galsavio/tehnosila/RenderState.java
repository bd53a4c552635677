/*
 * The tests read this after Host.gl and match its text with contains.
 */
package ru.galsavio.tehnosila;

/** Reads the renderer stand-in's state (stubs/core/core.c) as "key=value" pairs. */
final class RenderState
{
	static native String nativeState();
}
