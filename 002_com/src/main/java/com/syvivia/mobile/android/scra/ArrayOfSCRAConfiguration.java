/*
 * Literal SOAP array whose items are SCRAConfiguration elements, registered with a ksoap2 envelope
 * as ArrayOfSCRAConfiguration in the deviceconfig namespace.
 */
package com.syvivia.mobile.android.scra;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class ArrayOfSCRAConfiguration extends LiteralArrayVector
{
  protected String getItemDescriptor(){
    return "SCRAConfiguration";
  }

  protected Class getElementClass(){
    return new SCRAConfiguration().getClass();
  }

  public void register(SoapSerializationEnvelope envelope){
    super.register(envelope, "http://ns.syvivia.com/deviceconfig/", "ArrayOfSCRAConfiguration");
  }
}
