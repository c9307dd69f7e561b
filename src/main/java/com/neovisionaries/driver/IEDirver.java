/*
 * Abstract BrowserDirver subtype that declares no members of its own.
 */
package com.neovisionaries.driver;

public abstract class IEDirver extends BrowserDirver {
}
