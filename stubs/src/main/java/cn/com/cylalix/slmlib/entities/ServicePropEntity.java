// Stand-in for the Julink band library's GATT characteristic entry (type 205, outside code that cannot be had).
package cn.com.cylalix.slmlib.entities;

public class ServicePropEntity {

    private final String srv;
    private final String wri;
    private final String read;

    public ServicePropEntity(String srv, String wri, String read) {
        this.srv = srv;
        this.wri = wri;
        this.read = read;
    }

    /** Service UUID, lower case */
    public String getSrv() {
        return srv;
    }

    /** Write characteristic UUID, lower case */
    public String getWri() {
        return wri;
    }

    /** Notify characteristic UUID, lower case */
    public String getRead() {
        return read;
    }
}
