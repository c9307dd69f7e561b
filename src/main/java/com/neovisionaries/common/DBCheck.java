/*
 * Empty class that declares no fields and no methods.
 */
package com.neovisionaries.common;

public class DBCheck {

}
