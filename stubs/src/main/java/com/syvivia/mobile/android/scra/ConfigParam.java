/*
 * Stand-in for part of the Syvivia card reader SDK (vendor code, not served by Maven Central):
 * one named reader setting of a configuration web service answer.
 */
package com.syvivia.mobile.android.scra;

public class ConfigParam {
    public String Name;
    public String Value;
}
