/*
 * Declares an empty public class with no fields or methods.
 */
package com.neovisionaries.parameter;

public class AutoCustomFactory {
}
