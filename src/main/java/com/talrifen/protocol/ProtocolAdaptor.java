/*
 * Abstract contract for a protocol plug-in: initialize with an ID, set string parameters, name the
 * protocol, encode or decode a byte-array slice given by offset and length, and supply HTTP
 * headers.
 */
package com.talrifen.protocol;

import java.util.Map;

public abstract class ProtocolAdaptor
{
    public abstract boolean initialize(String uniqueID);
    public abstract boolean setParam(String key, String value);
    
    public abstract String getUsingProtocol();
    
    public abstract byte[] decode(byte[] data, int offset, int length);
    public abstract byte[] encode(byte[] data, int offset, int length);
    
    public abstract Map<String, String> getHTTPHeaders();
}
