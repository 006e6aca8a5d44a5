package Decoder;

import java.util.Base64;

/** Stand-in for the Decoder.BASE64Encoder library class: Base64 on a single line (java.util.Base64). */
public class BASE64Encoder {
    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
