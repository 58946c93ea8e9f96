/*
 * Computes a lowercase hex SHA-256 of a string's UTF-8 bytes, 64 characters long, rethrowing any
 * digest lookup failure as an unchecked exception.
 */
package ir.teldelor.next;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class WidgetRenderPolicy {
 // Hex-encoded SHA-256 of the UTF-8 string.
 static String digest(String value){try{byte[] bytes=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));StringBuilder output=new StringBuilder();for(byte item:bytes)output.append(String.format(Locale.US,"%02x",item&255));return output.toString();}catch(Exception issue){throw new IllegalStateException(issue);}}
}
