/*
 * Contract for a card channel: open and close it, send APDU bytes and get response bytes, switch
 * modes, and query an int.
 */
package com.garbebex.sharkey.channel.interf;

public interface IIccChannel {

    public boolean open() throws Exception;
    
    public boolean close() throws Exception;
    
    public byte[] transmit(byte[] apdu) throws Exception;
    
    public boolean turnToFastChannel() throws Exception;
  
    public int queryElectric() throws Exception;
}
