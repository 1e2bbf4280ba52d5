/*
 * Queues write requests, each a service UUID, a characteristic UUID and bytes, and sends them one
 * at a time to a GATT characteristic in packets of at most 20 bytes. A request stays current until
 * its response has been collected. pushData hands each request to a single background thread,
 * which puts it into a bounded queue and calls sendData. sendData makes the head of the queue the
 * current entry and writes its first packet, and continueSend writes each further packet. setResp
 * merges received packets into the current entry and getResp reads them. cleanResp drops the
 * entry, and nextData then starts the next queued one.
 */
package cn.com.cylalix.bleservice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import cn.com.cylalix.bleservice.consts.CommonConst;
import cn.com.cylalix.bleservice.entities.WorkDataEntity;
import cn.com.cylalix.bleservice.utils.ConvertUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 智能盘蓝牙服务类，处理与外设的交互
 * 由于外设一包数据最长20字节，因此对于较长数据需要分包发送，发-->收 或 外设发起-->收
 * 以上两种交互均需要做数据处理：发送--组包；接收--合包
 *
 */
public class BleDataController {
    private final static String TAG = "BleDataController";
    // 外设单状态时，最大数据接收容限，超过20字节强制分包处理
    private final static int MAX_LENGTH = 20;
    private BluetoothGatt m_gattBle = null;     // 传参使用
    /**
     * Entry being sent or awaiting its response. While it is set, neither sendData nor nextData
     * starts another entry, and only cleanResp sets it back to null.
     */
    private WorkDataEntity m_objData = null;
    private List<byte[]> m_lstData = null;      // 分包数据
    private byte[] m_arrResp = null;            // 服务器回复收到的所有响应
    /**
     * Capacity of m_bqData; put blocks the executor thread once 20 entries are waiting.
     */
    private static int QUEUE_SIZE = 20;
    private BlockingQueue<WorkDataEntity> m_bqData = null;

    /**
     * Single worker thread, so submitted requests enter the queue in submission order.
     */
    private ExecutorService m_esThread = null;


    /**
     * 构造函数，传参Gatt后，即可发送数据
     * @param gatt GATT
     */
    protected BleDataController(BluetoothGatt gatt)
    {
        // 创建连续发送批量操作的线程
        m_esThread = Executors.newSingleThreadExecutor();
        m_gattBle = gatt;
        m_bqData = new ArrayBlockingQueue<>(QUEUE_SIZE);
    }

    protected void destory(){
        if (null != m_esThread){
            // shutdown lets tasks already submitted run but accepts no new ones.
            m_esThread.shutdown();
            m_esThread = null;
        }
    }
    /**
     * 写入数据到队列
     * @param srv 操作的服务
     * @param wri 写属性
     * @param data 数据
     */
    protected void pushData(final String srv, final String wri, final byte[] data)
    {
        // The work runs on the executor thread, so the caller returns at once even when the queue
        // is full.
        m_esThread.submit(new Runnable() {
            @Override
            public void run() {
                Log.e("pushdata:", srv + "---" + wri + "---" + ConvertUtil.bytesToHex(data));
                WorkDataEntity objData = new WorkDataEntity();
                objData.setSvr(srv);
                objData.setWri(wri);
                objData.setData(data);

                try {
                    m_bqData.put(objData);
                    // If an entry is already current, the new entry waits in the queue until
                    // cleanResp calls nextData.
                    sendData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 从队列中取数据
     * @return 队首的数据，被中断时为null
     */
    protected WorkDataEntity popData(){
        WorkDataEntity objEntity = null;
        try {
            // take blocks while the queue is empty. Both callers check size() first inside
            // synchronized methods, so in practice it returns at once.
            objEntity = m_bqData.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return objEntity;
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

    private boolean hasQueueData(){
        // A current entry blocks the start of another. cleanResp clears m_objData before calling
        // nextData, and that lets nextData get past this check.
        if (null != m_objData){
            return false;
        }
        // Packets still pending are sent before anything is taken from the queue.
        if (null != m_lstData && m_lstData.size() > 0 ){
            return true;
        }
        if (null != m_bqData && m_bqData.size() > 0 ){
            // If take was interrupted, m_objData stays null, and writeCharacteristic then only
            // logs.
            m_objData = popData();
            if(null != m_objData){
                m_lstData = splitData(m_objData.getData());
            }
        } else {
            return false;
        }
        return true;
    }
    /**
     * 发送数据
     * 当前没有待发送的分包时，从队列中取出下一组数据拆包并发送
     */
    private synchronized void sendData()
    {
        //处理已完成的发送
        if (null == m_lstData || m_lstData.size() == 0){
            // If all of the current entry's packets are written but cleanResp has not run, nothing
            // new starts here and continueSend finds no packets.
            if(null == m_objData) {
                if (null != m_bqData && m_bqData.size() > 0) {
                    m_objData = popData();
                    if(null != m_objData){
                        m_lstData = splitData(m_objData.getData());
                    }
                } else {
                    Log.e(TAG, "bqData is null");
                    return;
                }
            }
            continueSend();
        }
    }
    /**
     * 继续发送当前数据
     */
    protected void continueSend(){
        // Sends the next packet of the current entry; once the list is empty, sending resumes only
        // after cleanResp.
        if (null == m_lstData || m_lstData.size() == 0){
            return;
        }
        writeCharacteristic();
    }
    /**
     * 直接继续发送下一组数据
     */
    protected synchronized void nextData(){
        if(!hasQueueData()){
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

        if (null == m_objData){
            Log.e(TAG,"m_objData is null");
            return;
        }

        Log.e("writeCharacteristic", m_objData.getWri() + "---" + ConvertUtil.bytesToHex(m_objData.getData()));
        // UUID.fromString throws on a malformed string. A missing service or characteristic leaves
        // the packet at index 0.
        BluetoothGattService service = m_gattBle.getService(UUID.fromString(m_objData.getSvr()));
        if (null != service){
            BluetoothGattCharacteristic charaWrite = service.getCharacteristic(UUID.fromString(m_objData.getWri()));
            if (null == charaWrite){
                Log.e(TAG,"wri is null");
                return;
            }
            if (null != m_lstData && m_lstData.size() >=1 && null != m_lstData.get(0)){
                charaWrite.setValue(m_lstData.get(0));
            }
            // For 45 bytes, the first two packets use no-response writes and the 5-byte last
            // packet an acknowledged one, as a single packet does.
            if (m_lstData.size() > 1){
                // 当前是分包数据，设置为“没有”回复，方便快速全部发送
                charaWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                m_lstData.remove(0);
            } else {
                // 如果这一包是最后一包，清理掉
                charaWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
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
        // The packet is copied, so later changes to the caller's array do not affect the merged
        // data.
        byte[] arrTemp = Arrays.copyOfRange(data, 0, data.length);
        // Packets that arrive while an entry is current are merged into that entry. With no
        // current entry, they are merged into the buffer that cleanResp clears.
        if (null != m_objData){
            m_objData.setResp_data(CommonConst.mergeData(m_objData.getResp_data(), arrTemp));
        } else {
            m_arrResp = CommonConst.mergeData(m_arrResp, arrTemp);
        }
    }
    /**
     * 获取返回数据
     * @return 返回数据合并完毕的响应包
     */
    protected synchronized byte[] getResp(){
        byte[] buffResult = null;
        // While an entry is current, its own response is returned, even if null. m_arrResp is
        // returned only when no entry is current.
        if (null == m_objData){
            if (null != m_arrResp){
                buffResult = m_arrResp;
            }
        } else {
            buffResult = m_objData.getResp_data();
        }
        return buffResult;
    }

    /**
     * 清空返回数据缓存
     */
    protected synchronized void  cleanResp(){
        // Clearing the entry first makes hasQueueData pop the next queued entry, so nextData
        // writes that entry's first packet.
        m_objData = null;
        m_arrResp = null;
        nextData();
    }
}
