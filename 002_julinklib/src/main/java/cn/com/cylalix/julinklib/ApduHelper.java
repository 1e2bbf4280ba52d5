/*
 * Builds secure-element frames with CardManager, sends them through ServiceManager, and blocks the
 * caller until a card callback delivers the reply or about five seconds pass. The callbacks run on
 * another thread and hand replies over through receiveData, which fills the shared reply and flag
 * that sendData resets and then polls. Because that state is shared, one request is in flight at a
 * time. Power requests are answered through onCardStatusChange, which turns the new state into a
 * one-byte reply.
 */
package cn.com.cylalix.julinklib;

import android.util.Log;

import cn.com.cylalix.slmlib.CardManager;
import cn.com.cylalix.slmlib.listeners.ICardListener;

import java.util.Arrays;
import java.util.List;

public class ApduHelper implements ICardListener{
	private static final String TAG = "ApduHelper";
	private static ApduHelper m_hpApdu = null;
	private CardManager m_mgCard = null;
	private boolean m_bIsConnect = false;
	// Written by the callback thread, polled by the thread waiting in sendData.
	private volatile boolean m_bRecevice = false;
	private volatile byte[] m_buffResp = null;
	private static final int TIMEOUT = 5000;

	/**
	 * Registers with the CardManager singleton so that replies for frames built here reach this
	 * object's callbacks.
	 */
	public ApduHelper(){
		m_mgCard = CardManager.getInstance();
		m_mgCard.addListener(this);
	}

	public static ApduHelper getInstance(){
		if (m_hpApdu == null){
			m_hpApdu = new ApduHelper();
		}
		return m_hpApdu;
	}

	/**
	 * True only when the reply is the single byte 1, which onCardStatusChange stores on power-on;
	 * a timeout returns null and so gives false.
	 */
	public boolean openCard(){
		byte[] arrOpenCard = m_mgCard.setSePower(true);
		byte[] buffResp = sendData(arrOpenCard);
		if(Arrays.equals(buffResp, new byte[]{01})){
			return true;
		}
		return false;
	}

	/**
	 * Same flow as openCard, but success is the single byte 0, stored when the status changes to
	 * closed.
	 */
	public boolean closeCard(){
		byte[] arrCloseCard = m_mgCard.setSePower(false);
		byte[] buffResp = sendData(arrCloseCard);
		if(Arrays.equals(buffResp, new byte[]{00})){
			return true;
		}
		return false;
	}

	public byte[] showBalance(boolean bHasAmount, int nMoney, List<byte[]> lstOtherInfo){
		byte[] arrShowBalance = m_mgCard.showBalance(bHasAmount, nMoney, lstOtherInfo);
		return sendData(arrShowBalance);
	}

	public byte[] sendSeData(byte[] data){
		byte[] arrData = m_mgCard.sendSeData(data);
		return sendData(arrData);
	}
	
	/**
	 * The flag and reply are cleared before sending so that a reply left from the previous call is
	 * not returned. A send refused by ServiceManager returns null at once.
	 */
	public byte[] sendData(byte[] data){
		m_bRecevice = false;
		m_buffResp = null;
		if(!ServiceManager.sendSeData(data)){
			return null;
		}
		// nTime counts only sleep time, in 10 ms steps, so the loop gives up after about 500
		// passes (5000 / 10).
		int nTime = 0;
		// 等待回复，超时后放弃
		while (true) {
			if(m_bRecevice || nTime >= TIMEOUT)
				break;
			try {
				nTime += 10;
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// On timeout, storing null makes the method return null.
		if (!m_bRecevice){
			receiveData(null);
		}
		return m_buffResp;
	}

	@Override
	public void onCardStatusChange(boolean bIsOpen) {
		m_bIsConnect = bIsOpen;
		if(bIsOpen){
			receiveData(new byte[]{01});
		}else{
			receiveData(new byte[]{00});
		}
	}

	@Override
	public void onCardContinueData(byte[] buffData) {
		try {
			byte[] arrData = m_mgCard.sendSeData(buffData);
			ServiceManager.sendSeData(arrData);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onCardRespData(int type, byte[] buffRespData) {
		receiveData(buffRespData);
	}

	@Override
	public void onSeVersion(String strVer) {

	}

	private void receiveData(byte[] data){
		// The reply is stored before the flag, so a waiter that sees the flag sees the reply.
		m_buffResp = data;
		m_bRecevice = true;
	}
}
