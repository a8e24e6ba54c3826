/*
 * Declares an empty final class with no members or behaviour.
 */
package com.oblalor.android;

public final class EmptyHolder
{
}
