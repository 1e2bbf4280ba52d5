package cn.com.cylalix.bleservice.entities;

/**
 * 待发送的一组数据：服务、写特征、数据，以及合包后的回复
 */
public class WorkDataEntity {
    private String svr;
    private String wri;
    private byte[] data;
    private byte[] resp_data;

    public String getSvr() {
        return svr;
    }

    public void setSvr(String svr) {
        this.svr = svr;
    }

    public String getWri() {
        return wri;
    }

    public void setWri(String wri) {
        this.wri = wri;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getResp_data() {
        return resp_data;
    }

    public void setResp_data(byte[] resp_data) {
        this.resp_data = resp_data;
    }
}
