/*
 * Wraps one ISO-DEP connection to an NFC tag taken from an Intent, for sending card APDUs.
 * NfcReset must run first: it reads the tag and connects once, recording the state in isConnect.
 * LntNfctransceive then exchanges commands, following 61xx responses, and nfcClose ends the
 * connection. A transceive error closes the connection and returns a two-byte fallback that fails
 * checkApduResponce.
 */
package com.evvonix.rechargelibrary.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Handler;

import java.util.Arrays;

public class LntNfc
{

	private Activity activity;
	private Intent intent;
	private Tag tag;
	private IsoDep isoDep;
	private Handler handler;
	public boolean isConnect = false;
	/**
	 * Returned after a transceive error; because it does not end in 90 00, callers' status checks
	 * fail on it.
	 */
	private byte[] fallbackBytes = new byte[] {
		0,
		(byte)0xa4
	};

	public LntNfc(Activity activity, Handler handler, Intent intent)
	{
		this.activity = activity;
		this.handler = handler;
		this.intent = intent;
		
	}
	
	@SuppressLint("NewApi")
	public boolean NfcReset(){
		
	    // The tag is re-read on every call, and getSak depends on this having run.
	    tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		LNTReData.LntLog("NFC", Arrays.toString(tag.getTechList()));  
		
		try
		{	
			// Connects only once per instance; a connect error is swallowed and false is returned.
			// While connected, the connected IsoDep is kept: a fresh one would not be connected.
			if(!isConnect){
				isoDep = IsoDep.get(tag);
				isoDep.connect();
				isConnect = true;
			}
		} catch (Exception e)
		{
	
		}
		return isConnect;
	}
	
	@SuppressLint("NewApi")
	public short getSak(){
		return NfcA.get(tag).getSak();
	}

	/**
	 * Sends an APDU; on a 61xx status the remaining data is fetched with
	 * GET RESPONSE and appended.
	 */
	@SuppressLint("NewApi")
	public byte[] LntNfctransceive(byte[] transceive) 
	{
		byte[] response;
		try
		{
			response = isoDep.transceive(transceive);
			
			// Status 61xx means xx more bytes are waiting. A GET RESPONSE (00 C0 00 00 xx) fetches
			// them, and the data minus its 61xx status is joined with the recursive result, which
			// carries the final status.
			if(response[response.length - 2] == 0x61){
				
				LNTReData.LntLog("NFC", "数据未接收完");
				byte[] getResponse = new byte[]{(byte) 0x00, (byte) 0xC0,(byte) 0x00,(byte) 0x00,response[response.length - 1]};
				byte[] result2 = LntNfctransceive(getResponse);
				LNTReData.LntLog("NFC", "result2 = " + result2);
				byte[] result3 =new byte[response.length - 2 + result2.length];
				int k = 0;
				for(int j=0;j<response.length- 2;j++){
					result3[k] = response[j];
					k++;
				}
				for(int h=0;h<result2.length;h++){
					result3[k] = result2[h];
					k++;
				}
				LNTReData.LntLog("NFC", "result3 = " + result3);
				return result3;
			}else{
			  return response;
			}
			
		} catch (Exception e)
		{
			nfcClose();
			return fallbackBytes;
		} 

	}
	
	@SuppressLint("NewApi")
	public void nfcClose() 
	{
		if(isConnect){
			try
			{
				isoDep.close();
				// If close throws, isConnect stays true.
				isConnect = false;
			} catch (Exception e)
			{
			}
		}
	}
	
	public static boolean checkApduResponce(byte[] bRes)
	{
		boolean success = false;

		if (bRes[bRes.length - 2] == (byte) 0x90
				&& bRes[bRes.length - 1] == (byte) 0x00)
		{
			success = true;
		}

		return success;
	}



}
