/*
 * Stand-in for part of the Syvivia card reader SDK (vendor code, not served by Maven Central):
 * the base of its SOAP array types, a list of items of one element class that registers its
 * type names with a SOAP envelope.
 */
package com.syvivia.mobile.android.scra;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.util.Vector;

public abstract class LiteralArrayVector extends Vector<Object> {

    protected abstract String getItemDescriptor();

    protected abstract Class getElementClass();

    /**
     * Maps the array type name and its item name to their classes.
     */
    public void register(SoapSerializationEnvelope envelope, String namespace, String name) {
        envelope.addMapping(namespace, name, getClass());
        envelope.addMapping(namespace, getItemDescriptor(), getElementClass());
    }
}
