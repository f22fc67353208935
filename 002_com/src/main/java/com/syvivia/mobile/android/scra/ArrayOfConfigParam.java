/*
 * Literal SOAP array of ConfigParam items, registered with a ksoap2 envelope as ArrayOfConfigParam
 * under the deviceconfig namespace.
 */
package com.syvivia.mobile.android.scra;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class ArrayOfConfigParam extends LiteralArrayVector
{
  protected String getItemDescriptor(){
    return "ConfigParam";
  }

  protected Class getElementClass(){
    return new ConfigParam().getClass();
  }

  public void register(SoapSerializationEnvelope envelope){
    super.register(envelope, "http://ns.syvivia.com/deviceconfig/", "ArrayOfConfigParam");
  }
}
