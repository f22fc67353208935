package com.lanlazo.paypal;

import java.lang.reflect.Field;

/**
 * The base result class that contains common fields. Classes extending this one contain
 * the request result and may contain additional fields. {@linkplain #toString()}
 * prints the public field assignments.
 */
public class Result {
    public int requestResult;
    public String paypalToken;
    
    public Result() {
        // Starts at 1, so a response with no RequestResult element keeps this value.
        requestResult = 1;
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        // getFields lists public fields only, including inherited ones, so subclasses print
        // without overriding.
        Field[] fields = getClass().getFields();
        for (Field f : fields) {
            try {
                b.append(f.getName() + "=" + f.get(this) + " ");
            } catch (IllegalAccessException e) {
                // inaccessible fields are skipped
            }
        }
        b.append(']');
        return b.toString();
    }
}
