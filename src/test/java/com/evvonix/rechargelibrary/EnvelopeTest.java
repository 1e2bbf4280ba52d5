/*
 * Checks the envelope that LntCzPacketAnalyze.http_post_str describes for requests to
 * RechargeServer, and one reply parser. post seals a body by hand, with a data field from
 * Util.encrypt and a MAC that is an MD5 over data and timestamp, and sends it to the server's
 * APPLogin path. A correct MAC gets a reply that AppUtil.appDeData opens, while a wrong one gets
 * status "1" and no data.
 */
package com.evvonix.rechargelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvonix.rechargelibrary.util.AppUtil;
import com.evvonix.rechargelibrary.util.EncryptionUtil;
import com.evvonix.rechargelibrary.util.LntCzPacketAnalyze;
import com.evvonix.rechargelibrary.util.Util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RechargeServer;

@RunWith(RobolectricTestRunner.class)
public class EnvelopeTest {

    /** The layers of LntCzPacketAnalyze.http_post_str: base64, xxtea, mac over {data, timestamp}, base64. */
    private static JSONObject post(RechargeServer server, String timestamp, String data, String mac) throws Exception {
        // The MAC field sits between data and timestamp in the body, while the MAC itself covers
        // only data and timestamp.
        String body = EncryptionUtil.encodeStr("{\"data\":\"" + data + "\",\"mac\":\"" + mac + "\",\"timestamp\":\"" + timestamp + "\"}");
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/APPLogin").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The reply is encoded the same way, so it is decoded before being parsed.
        return JSON.parseObject(EncryptionUtil.decodeStr(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
    }

    @Test
    public void theServerOpensWhatTheSdkSealsAndRefusesAWrongMac() throws Exception {
        // decodeStr is expected to turn the text "doPostError" into an empty string.
        assertEquals("", EncryptionUtil.decodeStr("doPostError"));
        RechargeServer server = new RechargeServer(0);
        server.start();
        try {
            String ts = "1700000000000";
            String inner = "{\"platform\":\"2\",\"type\":\"4\",\"userinfo\":\"{\\\"userid\\\":\\\"alice\\\"}\"}";
            String data = Util.encrypt(ts, EncryptionUtil.encodeStr(inner))[3];
            // substring(24) keeps the digest from index 24 on, which is the last 8 characters of a
            // 32-character hex digest.
            String mac = Util.MD5("{\"data\":\"" + data + "\",\"timestamp\":\"" + ts + "\"}").substring(24);

            JSONObject reply = post(server, ts, data, mac);
            // The reply's data is opened with the reply's own timestamp and must contain the
            // expected command string.
            assertTrue(AppUtil.appDeData(reply.getString("timestamp"), reply.getString("data")).contains("00B0950808"));

            // The same request with a MAC that does not match is refused.
            JSONObject refused = post(server, ts, data, "00000000");
            assertEquals("1", refused.getString("status"));
            assertNull(refused.getString("data"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void thePayControlReplyKeepsItsPlatform() {
        // The reply is encoded as it would arrive, and the parsed output must still carry platform
        // "2".
        String out = LntCzPacketAnalyze.PayControl_Query_out(EncryptionUtil.encodeStr("{\"errmsg\":\"\",\"mac\":\"1a2b3c4d\",\"platform\":\"2\","
                + "\"status\":\"0\",\"timestamp\":\"1700000000000\",\"versioncode\":\"2.0\"}"));
        assertEquals("2", JSON.parseObject(out).getString("platform"));
    }
}
