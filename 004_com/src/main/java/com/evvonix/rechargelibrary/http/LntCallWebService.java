/*
 * Sends one request to a SOAP service and returns the first property of the response as a string,
 * or null if any step fails. The integer resource lntsdk_debug chooses between the test and
 * production resources for the namespace, address, pid and secret. The params map is turned into
 * JSON and Base64 encoded. It is then wrapped together with pid, secret and the method name into
 * the single SOAP argument arg0.
 */
package com.evvonix.rechargelibrary.http;

import android.content.Context;
import android.util.Log;

import com.evvonix.rechargelibrary.util.CPResourceUtil;
import com.evvonix.rechargelibrary.util.JsonUtil;

import java.util.HashMap;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LntCallWebService {
	/**
	 * callWebService
	 * 
	 * @param context
	 *            调用webservice的上下文对象
	 * @param methodString
	 *            调用服务的方法
	 * @param params
	 *            请求体参数
	 * @param timeout
	 *            超时设置
	 * @return 服务返回结果，失败时为 null
	 */
	public static String callWebService(Context context, String methodString, HashMap<String, Object> params,
			int timeout) {
		String debugString = context.getResources().getString(CPResourceUtil.getStringId(context, "lntsdk_debug"));
		// Only 0 selects the test resources; any other integer selects production, and non-numeric
		// text throws NumberFormatException out of this method.
		int debug = Integer.parseInt(debugString);
		String nameSpace = context.getResources().getString(debug == 0 ? CPResourceUtil.getStringId(context, "lntsdk_name_space_test") : CPResourceUtil.getStringId(context, "lntsdk_name_space"));// 命名空间
		String wsdl = context.getResources().getString(debug == 0 ? CPResourceUtil.getStringId(context, "lntsdk_wsdl_test") : CPResourceUtil.getStringId(context, "lntsdk_wsdl"));// 服务地址
		String pid = context.getResources().getString(debug == 0 ? CPResourceUtil.getStringId(context, "lntsdk_pid_test") : CPResourceUtil.getStringId(context, "lntsdk_pid"));
		String secret = context.getResources().getString(debug == 0 ? CPResourceUtil.getStringId(context, "lntsdk_secret_test") : CPResourceUtil.getStringId(context, "lntsdk_secret"));
		String instructCode = context.getResources().getString(CPResourceUtil.getStringId(context, "lntsdk_method_get_message"));// 调用的方法名称
		// In test mode the WSDL address is the endpoint as is. In production the method name is
		// appended, giving wsdl + "/" + instructCode.
		String endPort = debug == 0 ? wsdl : wsdl + "/" + instructCode;// EndPort服务地址
		Log.i("LNT", "CallWebService endPort = " + endPort);
		SoapObject request = new SoapObject(nameSpace, instructCode);
		String bodyString = JsonUtil.getBodyJson(params);
		// A null body or a null request JSON skips the network call, so the method returns null.
		if (bodyString != null) {
			// getBytes() without an argument encodes with the platform default charset before
			// Base64.
			byte[] bodyJsonBytes = bodyString.getBytes();
			bodyString = Base64.encode(bodyJsonBytes);// 编码
			String requestJsonString = JsonUtil.createRequestJson(pid, secret, methodString, bodyString);
			if (requestJsonString != null) {
				request.addProperty("arg0", requestJsonString);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.bodyOut = request;
				envelope.dotNet = false;
				envelope.setOutputSoapObject(request);

				HttpTransportSE transport = null;
				// Only a positive timeout reaches the transport; zero or -1 falls back to the
				// constructor that takes just the address.
				if (timeout > 0) {
					transport = new HttpTransportSE(endPort, timeout);// 设置调用服务的请求地址和超时
				} else {
					transport = new HttpTransportSE(endPort);// 设置调用服务的请求地址
				}
				SoapObject response = null;
				// Any exception from the call, the cast of bodyIn or getProperty(0) is caught and
				// printed. The method then returns null, so callers see the same null for network
				// and response-shape failures.
				try {
					transport.call(null, envelope);
					response = (SoapObject) (envelope.bodyIn);
					String resultString = response.getProperty(0).toString();
					Log.i("NFC", "LntCallWebService result = "+resultString);
					return resultString;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
