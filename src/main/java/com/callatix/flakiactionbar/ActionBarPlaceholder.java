/*
 * Declares an empty final class with no fields or methods.
 */
package com.callatix.flakiactionbar;

public final class ActionBarPlaceholder{}
