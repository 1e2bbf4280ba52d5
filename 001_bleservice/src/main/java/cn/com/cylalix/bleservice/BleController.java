/*
 * Sends byte messages to a GATT characteristic in packets of at most 20 bytes, and collects the
 * packets the peripheral sends back. pushData picks the target service and characteristic and
 * passes the bytes to sendData. If no packets are pending, sendData splits the message and writes
 * the first packet; otherwise it appends the new packets to the pending list. Each continueSend
 * call writes one more packet. setResp appends incoming packets to one buffer, which getResp
 * returns and cleanResp resets.
 */
package cn.com.cylalix.bleservice;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Log;

import cn.com.cylalix.bleservice.consts.CommonConst;
import cn.com.cylalix.bleservice.utils.ConvertUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 智能盘蓝牙服务类，处理与外设的交互
 * 由于外设一包数据最长20字节，因此对于较长数据需要分包发送，发-->收 或 外设发起-->收
 * 以上两种交互均需要做数据处理：发送--组包；接收--合包
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleController {
    private final static String TAG = "BleController";
    // 外设单状态时，最大数据接收容限，超过20字节强制分包处理
    private final static int MAX_LENGTH = 20;
    private BluetoothGatt m_gattBle = null; // 传参使用
    /**
     * UUID strings of the target service and characteristic. Each pushData overwrites them, and
     * every later write reads them, including packets still pending from an earlier message.
     */
    private String m_sSvr = null;           // 服务
    private String m_sWri = null;           // 写特征
    /**
     * Pending packets in send order; index 0 is written next, and a null or empty list means
     * nothing is pending.
     */
    private List<byte[]> m_lstData = null;  // 分包数据
    private byte[] m_arrResp = null;        // 服务器回复收到的所有响应


    /**
     * 构造函数，传参Gatt后，即可发送数据
     * @param gatt GATT
     */
    protected BleController(BluetoothGatt gatt)
    {
        m_gattBle = gatt;
    }

    /**
     * 写入数据到队列
     * @param srv 操作的服务
     * @param wri 写属性
     * @param data 数据
     */
    protected void pushData(String srv, String wri, byte[] data)
    {
        m_sSvr = srv;
        m_sWri = wri;
        sendData(data);
    }

    /**
     * 拆包，分析是否需要拆包进行处理
     * 如有拆包，则生成List返回
     * 如无需拆包，则返回List中只有一组数据
     * @param data 待拆分的数据
     * @return 返回可直接发送的数据集合
     */
    private List<byte[]> splitData(byte[] data){
        byte[] arrBuff = null;
        int nLen = data.length;
        //完成拆分的包，如果无需拆分，也需要列表保管这一组数据
        int nCount = nLen / MAX_LENGTH;
        List<byte[]> lstData = new ArrayList<>();
        for (int i = 0; i < nCount; i++){
            arrBuff = Arrays.copyOfRange(data, i * MAX_LENGTH, (i+1) * MAX_LENGTH);
            lstData.add(arrBuff);
        }
        //尾部剩余数据不足一包时
        if (nLen % MAX_LENGTH > 0){
            arrBuff = Arrays.copyOfRange(data, nCount * MAX_LENGTH, nLen);
            lstData.add(arrBuff);
        }
        return lstData;
    }

    /**
     * 发送数据
     * 当前没有待发送的分包时，先对数据拆包，再发送第一包
     * @param data 待发送数据
     */
    protected synchronized void sendData(final byte[] data)
    {
        //处理已完成的发送
        if (null == m_lstData || m_lstData.size() == 0){
            m_lstData = splitData(data);
            continueSend();
        } else {
            // An earlier message still has packets pending: this one's packets follow them, and
            // go out on later continueSend calls.
            m_lstData.addAll(splitData(data));
        }
    }

    /**
     * 校准参数，继续发送
     */
    protected synchronized void continueSend()
    {
        // Each call writes at most one packet, so the caller drives the rest of a split message by
        // calling this once per finished write.
        if (null == m_lstData || m_lstData.size() == 0){
            return;
        }
        writeCharacteristic();
    }

    /**
     * 发送数据特征
     */
    private synchronized void writeCharacteristic()
    {
        if (null == m_gattBle){
            Log.e(TAG,"gatt is null");
            return;
        }
        // UUID.fromString throws IllegalArgumentException on a malformed string. When the service
        // or characteristic is not found, the packet stays at index 0 for the next continueSend.
        BluetoothGattService service = m_gattBle.getService(UUID.fromString(m_sSvr));
        if (null != service){
            BluetoothGattCharacteristic charaWrite = service.getCharacteristic(UUID.fromString(m_sWri));
            if (null == charaWrite){
                Log.e(TAG,"wri is null");
                return;
            }

            // A packet is removed only after the characteristic has been found, so a failed lookup
            // never drops it.
            charaWrite.setValue(m_lstData.get(0));
            if (m_lstData.size() > 1){
                m_lstData.remove(0);
            } else {
                // 如果这一包是最后一包，清理掉
                m_lstData.clear();
            }

            m_gattBle.writeCharacteristic(charaWrite);
        }else {
            Log.e(TAG, "service is not find");
        }
    }
    /**
     * 拼装接收数据
     * @param data 收到的一包数据
     */
    protected synchronized void setResp(byte[] data){
        // The packet is copied before merging, and the merged buffer grows across calls until
        // cleanResp.
        byte[] arrTemp = Arrays.copyOfRange(data, 0, data.length);
        m_arrResp = CommonConst.mergeData(m_arrResp, arrTemp);
        Log.e("setResp", ConvertUtil.bytesToHex(data) + "---" + ConvertUtil.bytesToHex(m_arrResp));
    }
    /**
     * 获取返回数据
     * @return 返回数据合并完毕的响应包
     */
    protected synchronized byte[] getResp(){
        return m_arrResp;
    }
    /**
     * 清空返回数据缓存
     */
    protected void cleanResp(){
        // The next setResp then starts a new buffer.
        m_arrResp = null;
    }
}
