// Stand-in for the Julink band library's card listener (type 205, outside code that cannot be had).
package cn.com.cylalix.slmlib.listeners;

public interface ICardListener {

    void onCardStatusChange(boolean bIsOpen);

    void onCardContinueData(byte[] buffData);

    void onCardRespData(int type, byte[] buffRespData);

    void onSeVersion(String strVer);
}
