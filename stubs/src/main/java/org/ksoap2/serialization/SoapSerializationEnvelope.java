/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of the ksoap2 SOAP library (not
 * served by Maven Central): only the type mapping that the Syvivia SOAP array types register.
 */
package org.ksoap2.serialization;

import java.util.HashMap;
import java.util.Map;

public class SoapSerializationEnvelope {

    private final Map<String, Class> mMappings = new HashMap<String, Class>();

    /**
     * Maps the type name in the namespace to the class that (de)serializes it.
     */
    public void addMapping(String namespace, String name, Class clazz) {
        mMappings.put(namespace + name, clazz);
    }
}
