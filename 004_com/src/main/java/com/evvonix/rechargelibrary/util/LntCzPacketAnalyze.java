/*
 * Builds the encrypted request bodies for a card-recharge server and unpacks its encrypted
 * replies, using fastjson for every JSON step. Each request method packs its arguments into a JSON
 * object with json_str, sometimes repairs that text with lnt_json, then hands it with a
 * millisecond timestamp to one of three wrappers that encode, encrypt, attach a MAC and encode
 * again. Each _out method reverses this: it decodes the outer text, reads the outer fields,
 * decrypts the inner data with the reply's own timestamp and flattens the chosen fields into one
 * JSON string. The toreader helpers turn server command strings into byte arrays for the card, and
 * several methods pass values through static fields of LNTReData, so call order matters.
 */
package com.evvonix.rechargelibrary.util;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state of its own; every method is static and shared values live in LNTReData's static
 * fields.
 */
public class LntCzPacketAnalyze {


    /**
     * 密钥协商_基础请求内容
     */

    public static String APPLogin(String[] str_key){
        String max_post = null;

        try {
            // Epoch milliseconds as a decimal string; the wrapper sends it in clear as timestamp
            // and also passes it to Util.encrypt together with the payload.
            String timestamp = (new Date().getTime())+"";//时间戳
            // str_key is read by index in the order platform, userinfo, type, so it needs at least
            // three entries; any further entries are ignored.
            String json =json_str(new String[]{"platform","userinfo","type"},str_key);
            System.out.println(json);
            LNTReData.LntLog("LNT","APPLogin = "+json);
            // Uses the plain wrapper, which adds no protocolver or terminal fields, unlike the
            // order and query requests.
            max_post = http_post_str(timestamp, json);

        } catch (Exception e) {

        }
        // Stays null when any step above threw, since the catch block leaves it untouched.
        return max_post;
    }

    //密钥协商-输出报文解析
    public static String APPLogin_out(String response){
        String login_out_json = null;
        try {
            // Undoes the final encoding applied by the request wrappers, giving the outer JSON
            // with errmsg, mac, status, timestamp and an encrypted data field.
            response = EncryptionUtil.decodeStr(response);

            String[] OUT_JSON = new String[]{"errmsg","mac","status","timestamp","pki","serial","key","toreader"};
            String[] OUT_JSON_value = new String [OUT_JSON.length];
            // An empty data field is returned as is, so callers must tell "" (no payload) apart
            // from null (a failure) and from the rebuilt JSON.
            String data = json_info(response,"data");
            if(data.isEmpty()||data==null){//判断输出报文内容是否有值
                return data;
            }
            OUT_JSON_value[0] = json_info(response,"errmsg");//原始外报文错误码
            OUT_JSON_value[1] = json_info(response,"mac");//原始外报文mac
            OUT_JSON_value[2] = json_info(response,"status");//原始外报文请求状态
            OUT_JSON_value[3] = json_info(response,"timestamp");//原始外报文时间戳
            //解密data
            LNTReData.LntLog("BREAK","data:"+data);
            LNTReData.LntLog("BREAK","timestamp:"+OUT_JSON_value[3]);

            // The encrypted data is opened with the timestamp carried in this reply, not with the
            // one sent in the request.
            String data_json = AppUtil.appDeData(OUT_JSON_value[3],data);
            LNTReData.LntLog("BREAK","data_json:"+data_json);
            OUT_JSON_value[4] = json_info(data_json,"pki");
            OUT_JSON_value[5] = json_info(data_json, "serial");
            OUT_JSON_value[6] = json_info(data_json, "key");
            OUT_JSON_value[7] = json_info(data_json, "toreader");

            // Outer and decrypted fields are merged into one flat object; a field missing from the
            // reply is null, and fastjson by default leaves null entries out of the written text.
            login_out_json = json_str(OUT_JSON,OUT_JSON_value);
        }catch (Exception e){
        }

        return login_out_json;
    }

    //解析json,获取某一key对应的value

    public static String json_info(String str,String key_str){
        // Returns "" when parsing or lookup throws; when the text parses but lacks the key,
        // getString gives null, so callers can see either.
        String key_value ="";
        try {
            JSONObject json_obj = JSONObject.parseObject(str);
            // A nested object or array comes back as its JSON text, which is how callers pass
            // inner parts on to json_info or json_infos again.
            key_value = json_obj.getString(key_str);
            LNTReData.LntLog("LNT",key_value);
        }catch (Exception ex){
            return key_value;
        }
        return key_value;
    }



    /**
     * 方法描述：创建json数据 - 有输入的数组参数
     *
     * @param :key,value 均为String数组
     * @return : key 与 value的一对（非散列）
     */
    public static String json_str(String[] key,String[] value){
        String max_post =null;
        try {
            // A HashMap, so key order in the output follows hashing, not the order of the key
            // array; value must be at least as long as key, or the loop throws and null is
            // returned.
            Map<String, Object> keymap = new HashMap<String, Object>();
            for(int i=0;i<key.length;i++){
                keymap.put(key[i],value[i]);
            }
            // A value that is itself JSON text is written as a quoted string with its inner quotes
            // escaped by backslashes; lnt_json later undoes this for array values.
            max_post = JSONObject.toJSONString(keymap);
        } catch (Exception e) {}

        return max_post;
    }

    /**
     * 方法描述：创建json数据 - 有输入的数组参数
     *
     * @param :key 为String数组，value 为Object数组
     * @return : key 与 value的一对（非散列）
     */
    public static String json_str(String[] key,Object[] value){
        String max_post =null;
        try {
            // Same as the String overload, but values keep their own types, so numbers, arrays or
            // maps are written as JSON values rather than as strings.
            Map<String, Object> keymap = new HashMap<String, Object>();
            for(int i=0;i<key.length;i++){
                keymap.put(key[i],value[i]);
            }
            max_post = JSONObject.toJSONString(keymap);
        } catch (Exception e) {}

        return max_post;
    }
    /**
     * 方法描述：创建json数据
     * @param : timestamp, json
     * @return : 创建json数据
     */
    public static String http_post_str(String timestamp, String json){
        String max_post = null;

        LNTReData.LntLog("LNT","data = "+json);
        try {
            // The plaintext JSON is encoded first and the encoded text is what gets encrypted.
            json = EncryptionUtil.encodeStr(json);//base64进行编码
            String[] s = Util.encrypt(timestamp, json);//xxtea算法进行加密
            // Only the fourth element of Util.encrypt's result is sent as data.
            String data_xxtea = s[3];
            // The MAC input is a JSON object holding just timestamp and data, built by the same
            // json_str, so its key order is whatever the HashMap produces.
            String mac_str = json_str(new String[] { "timestamp", "data" },new String[] { timestamp, data_xxtea });
            String mac = Util.MD5(mac_str);
            // Keeps the last eight characters of the MD5 string; for a 32-character hex digest
            // that is substring(24, 32).
            mac = mac.substring(mac.length() - 8, mac.length());
            max_post = json_str(new String[] { "timestamp", "data", "mac" },new String[] { timestamp, data_xxtea, mac });//明文json包
            LNTReData.LntLog("LNT","json："+max_post);
            // The finished outer JSON is encoded once more, so the server receives one opaque
            // string; the reply parsers undo this step with EncryptionUtil.decodeStr.
            max_post = EncryptionUtil.encodeStr(max_post);
        } catch (Exception e) {
        }
        return max_post;
    }

    /**
     * 同 http_post_str，添加版本号字段 protocolver，为1.3
     */
    public static String http_post_str_new(String timestamp, String json){
        String max_post = null;

        LNTReData.LntLog("LNT","data = "+json);
        try {
            json = EncryptionUtil.encodeStr(json);//base64进行编码
            String[] s = Util.encrypt(timestamp, json);//xxtea算法进行加密
            String data_xxtea = s[3];
            String mac_str = json_str(new String[] { "timestamp", "data" },new String[] { timestamp, data_xxtea });
            String mac = Util.MD5(mac_str);
            mac = mac.substring(mac.length() - 8, mac.length());
            // The only difference from http_post_str is this fixed protocolver field, which is
            // sent in clear beside the MAC and is not covered by it.
            String protocolver ="1.3";
            max_post = json_str(new String[] { "timestamp", "data", "mac","protocolver" },new String[] { timestamp, data_xxtea, mac,protocolver });//明文json包
            LNTReData.LntLog("LNT","json："+max_post);
            max_post = EncryptionUtil.encodeStr(max_post);
        } catch (Exception e) {
        }
        return max_post;
    }

    public static String new_http_post_str(String timestamp, String json){
        String max_post = null;

        LNTReData.LntLog("LNT","data = "+json);
        try {

            json = EncryptionUtil.encodeStr(json);//base64进行编码
            String[] s = Util.encrypt(timestamp, json);//xxtea算法进行加密
            String data_xxtea = s[3];
            String mac_str = json_str(new String[] { "timestamp", "data" },new String[] { timestamp, data_xxtea });
            String mac = Util.MD5(mac_str);
            mac = mac.substring(mac.length() - 8, mac.length());
            String protocolver = "1.3";
            // Besides protocolver this adds customertype and five terminal fields read from
            // LNTReData statics, which must be set before any request built with this wrapper;
            // like protocolver they lie outside the MAC.
            String customertype = "1";//拼接
            String connecttype = LNTReData.connecttype;//拼接
            String terminalno = LNTReData.terminalno;//拼接
            String terminalmodel = LNTReData.terminalmodel;//拼接
            String terminalver = LNTReData.terminalver;//拼接
            String manufacturer = LNTReData.manufacturer;//拼接
            // A terminal field that is still null in LNTReData is omitted from the JSON by
            // fastjson instead of being sent empty.
            max_post = json_str(new String[] { "timestamp", "data", "mac","protocolver","customertype","terminalno","terminalmodel","terminalver","manufacturer","connecttype" },new String[] { timestamp, data_xxtea, mac,protocolver,customertype,terminalno,terminalmodel,terminalver,manufacturer,connecttype });//明文json包
            LNTReData.LntLog("LNT","json："+max_post);
            max_post = EncryptionUtil.encodeStr(max_post);
        } catch (Exception e) {
        }
        return max_post;
    }
    /**
     * 方法描述：创建json数据
     * @param : toreader多条的尾部报文
     * @return : 多条toreader尾部报文的解析
     */
    public static String []jx_toreader(String tor) {
        String[] array_jx = null;
        // Null or empty input gives null, and LNTReData.expect_return is then left as it was.
        if(tor==null||tor.isEmpty()){
            return null;
        }
        // Example: the text ["AA","BB"] splits into [, AA, ",", BB, ], five parts; 5/2 gives 2
        // commands, read from indices 1 and 3.
        String[]jx_str = tor.split("\"");//按双引号切分，奇数下标为各条toreader报文
        array_jx = new String[jx_str.length/2];
        // Replaced on every call, so expect_return always lines up one to one with the latest
        // batch of commands.
        LNTReData.expect_return = new String[jx_str.length/2];
        for(int i=0;i<(jx_str.length/2);i++){
            array_jx[i] = jx_toreader_one(jx_str[2*i+1]);
            // Reads LNTReData.expect just after jx_toreader_one set it for this command, so these
            // two lines must keep this order.
            LNTReData.expect_return[i] = LNTReData.expect;
            LNTReData.LntLog("NFC","指令预期返回 = "+LNTReData.expect);
        }
        return array_jx;
    }


    /**
     * 方法描述：创建json数据 - toreader单条尾部报文
     * @param : toreader 单条尾部报文
     * @return : 单条尾部报文json化后的字符串，解析后
     */

    public static String jx_toreader_one(String toreader) {
        String toreader_str =null;
        if(toreader==null||toreader.isEmpty()){
            return null;
        }
        // Layout of one command in hex text: 2 chars sak, 2 chars length LN, LN*2 chars payload, 4
        // chars expected reply, then two 2-char fields.
        String[] tor = new String[6];
        tor[0] = toreader.substring(0, 2);//sak
        tor[1] = toreader.substring(2, 4);//指令数据项的长度LN
        int tln = 0;
        try {
            // The length is hex, so "0A" gives tln 10; if parsing fails tln stays 0 and the
            // payload below comes out empty.
            tln = Integer.parseInt(Long.valueOf(tor[1], 16) + "");//对16进制的数据长度进行转换
        } catch (Exception e) {}
        // With LN "05" the payload spans characters 4 to 14, msg_tail is 14, and the three tail
        // fields take characters 14–18, 18–20 and 20–22.
        tor[2] = toreader.substring(4, tln * 2 + 4);
        int msg_tail=tln * 2 + 4;
        tor[3] = toreader.substring(msg_tail, msg_tail+4);
        // Side effect read by jx_toreader: the four characters after the payload are the expected
        // card reply for this command.
        LNTReData.expect = tor[3];
        // A string shorter than msg_tail + 8 characters makes substring throw here, and this
        // method does not catch it.
        tor[4] = toreader.substring(msg_tail+4, msg_tail + 6);
        tor[5] = toreader.substring(msg_tail+6, msg_tail + 8);
        // Fields become Z00 to Z05 in layout order; tore2byte later reads Z02, the command
        // payload.
        String [] key = new String[]{"Z00","Z01","Z02","Z03","Z04","Z05"};
        toreader_str = json_str(key,tor);
        return toreader_str;
    }


    /**
     * 方法描述：提取请求字符串列表
     * @param : toreader数组
     * @return : 请求字符串数组（序号 + 长度 + 报文）
     */
    public static String[] sc_reqinfo(String[] json){
        String[] reqinfo_array = new String[json.length];
        for(int i=0;i<json.length;i++){
            // Each entry starts with its one-based position, so the first command gets 1.
            String sum_l = Util.formatBytes(Util.intToBytes(i+1));//序号
            // Two hex characters make one byte, so a 10-character command gives a length of 5.
            int int_sum_r = json[i].length()/2;//SST：TPDU+APDU
            String sum_r = Util.formatBytes(Util.intToBytes(int_sum_r));//SST：TPDU+APDU
            // Output keeps the input order and length; a null input array or null element throws,
            // as there is no catch here.
            reqinfo_array[i] =sum_l+sum_r+json[i];//data
            System.out.println(reqinfo_array[i]);
        }
        return reqinfo_array;//最终的字符串长度为toreader数组长度
    }

    /**
     * 方法描述：创建json数据
     * @param : app 输入参数
     * @return : json
     */
    public static String CreateAutoLoadOrder(String[] strIn){
        String max_post = null;

        try {
            String timestamp = (new Date().getTime())+"";//时间戳
            // strIn must follow this key order with at least nine entries; reqinfo is passed as
            // JSON array text, which json_str quotes and lnt_json turns back into an array.
            String json =json_str(new String[]{"platform","userinfo","pki","chargeamt","chargetype","transtype","serial","step","reqinfo"},strIn);//json组包
            //将服务器使用的json私有协议规则修正为正常json格式
            json = lnt_json(json);
            // Uses the wrapper that adds protocolver, customertype and the terminal fields.
            max_post = new_http_post_str(timestamp, json);
        } catch (Exception e) {}
        return max_post;
    }

    /**
     * 方法描述：服务器私有 json 格式修正
     */
    public static String  lnt_json(String json){
        // json_str wrote array values as strings, so a quote sits just before their [ and just
        // after their ]; dropping both quotes makes them real arrays. The replacement acts on
        // every such pair in the text.
        json = json.replace("\"[", "[");//某些数组外会多一个双引号
        json = json.replace("]\"", "]");//在数组尾部会多一个双引号
        // Backslashes left by the escaped quotes are stripped only from the text before the first
        // userinfo; the text from userinfo on keeps its backslashes. The JSON must contain
        // userinfo, or s[1] does not exist and the caller's catch returns null.
        String [] s = json.split("userinfo");//在userinfo之前的json需要清除掉所有的反斜杠"\"
        s[0] = s[0].replace("\\", "");
        json =s[0]+"userinfo"+s[1];
        return json;
    }
    /**
     * 方法描述：创建json数据 - toreader字符串转byte
     * @param : apdu json字符串
     * @return : apdu byte数组
     */
    public static byte [][] tore2byte(String[] apdu){
        byte[][]bl= new byte[apdu.length][];
        for(int i=0;i<apdu.length;i++){
            // Each element must be a JSON string produced by jx_toreader_one; its Z02 hex payload
            // becomes one byte row, in the same order as the input.
            bl[i] = LNTReData.StrToBytes(json_info(apdu[i],"Z02"));//对尾部报文进行解析
            LNTReData.LntLog("待发送指令：", LNTReData.formatBytes(bl[i])+"");
        }
        return bl;
    }



    //创建充值订单_服务器返回解密

    public static String CreateAutoLoadOrder_out(String response){
        String login_out_json = null;

        try {
            response = EncryptionUtil.decodeStr(response);//外报文base64先解码
            // Values are filled by index below, so positions here must match those assignments.
            String[] OUT_JSON = new String[]{"timestamp","status","errmsg","pki","order","mac"};//创建充值订单_APP输出报文明细
            String[] OUT_JSON_value = new String [OUT_JSON.length];
            String data = json_info(response,"data");//外报文数组中的data段提取出来
            if(data.isEmpty()||data==null){//判断输出报文有无数据
                return data;
            }
            OUT_JSON_value[0] = json_info(response,"timestamp");//提取后为数组赋值
            OUT_JSON_value[1] = json_info(response,"status");
            OUT_JSON_value[2] = json_info(response,"errmsg");
            OUT_JSON_value[5] = json_info(response, "mac");
            //解密data
            String data_json = AppUtil.appDeData(OUT_JSON_value[0],data);//xxtea算法解密data


            OUT_JSON_value[3] = json_info(data_json,"pki");//从解密后提取出各个字段
            OUT_JSON_value[4] = json_info(data_json, "order");

            login_out_json = json_str(OUT_JSON,OUT_JSON_value);//从解密后提取出各个字段后修改外报文json的内容
        }catch (Exception e){
        }

        return login_out_json;
    }


    /**
     * 方法描述：创建json数据
     * @param : app 输入参数
     * @return : json
     */
    public static String OrderInforQuery(String[] strIn){
        String max_post = null;

        try {
            String timestamp = (new Date().getTime())+"";//时间戳
            // strIn holds platform, userinfo and orderarr in this order, the last as array text
            // that lnt_json unquotes.
            String json =json_str(new String[]{"platform","userinfo","orderarr"},strIn);//json组包
            //将服务器使用的json私有协议规则修正为正常json格式
            json = lnt_json(json);
            max_post = new_http_post_str(timestamp, json);
        } catch (Exception e) {}
        return max_post;
    }

    //充值订单查询_服务器返回解密

    public static String OrderInforQuery_out(String response){
        String login_out_json = null;

        try {
            response = EncryptionUtil.decodeStr(response);//外报文base64先解码
            System.out.println(response);
            String[] OUT_JSON = new String[]{"timestamp","status","errmsg","orderresult","mac","order","logiccardnum","physicscardnum","chargeamt","step"};//充值订单查询_APP输出报文明细
            // Only the orderresult entry ends up in the result; the values stored in this array
            // are not part of it.
            String[] OUT_JSON_value = new String [OUT_JSON.length];
            String data = json_info(response,"data");//外报文数组中的data段提取出来
            if(data.isEmpty()||data==null){//判断输出报文有无数据
                return data;
            }
            OUT_JSON_value[0] = json_info(response,"timestamp");//提取后为数组赋值
            OUT_JSON_value[1] = json_info(response,"status");
            OUT_JSON_value[2] = json_info(response,"errmsg");
            OUT_JSON_value[3] = json_info(response, "mac");

            //解密data
            String data_json = AppUtil.appDeData(OUT_JSON_value[0],data);//xxtea算法解密data

            // The single orderresult element is returned as JSON text only when the array has
            // exactly one element; with zero or several elements, or no orderresult key, the
            // result stays null.
            JSONArray array = json_array(data_json,"orderresult");//输出报文为数组
            if(array.size()==1){

                JSONObject  jsonobj =array.getJSONObject(0);
                login_out_json = jsonobj.toString();
            }
        }catch (Exception e){
        }

        return login_out_json;
    }

    //获取JSONArray 对象
    public static JSONArray json_array(String str,String key_str){
        // Unlike json_info this catches nothing: unparsable text throws to the caller, and a
        // missing key gives a null array.
        JSONObject  jsonObject = JSONObject.parseObject(str);
        return jsonObject.getJSONArray(key_str);
    }

    /**
     * 方法描述：创建json数据
     * @param : strIn 输入数组字符串
     * @return : data的明文，json拼接为字符串
     */
    public static String CPULoadInit(String[] strIn){
        String max_post = null;

        try {
            String timestamp = (new Date().getTime())+"";//时间戳
            // strIn needs ten entries in this order; reqinfo and other array texts are unquoted by
            // lnt_json.
            String json =json_str(new String[]{"platform","userinfo","pki","order","chargeamt","chargetype","sak","serial","step","reqinfo"},strIn);//json组包
            //将服务器使用的json私有协议规则修正为正常json格式
            json = lnt_json(json);
            max_post = new_http_post_str(timestamp, json);
        } catch (Exception e) {}
        return max_post;
    }

    /**
     * 方法描述：创建json数据
     * @param : strIn 输入数组字符串
     * @return : data的明文，json拼接为字符串
     */
    public static String CPULoad(String[] strIn){
        String max_post = null;

        try {
            String timestamp = (new Date().getTime())+"";//时间戳
            String json =json_str(new String[]{"platform","userinfo","pki","serial","step","reqinfo"},strIn);//json组包
            //将服务器使用的json私有协议规则修正为正常json格式
            json = lnt_json(json);
            // Uses http_post_str_new, so protocolver is added but not customertype or the terminal
            // fields.
            max_post = http_post_str_new(timestamp, json);
            LNTReData.LntLog("LNT", "待发送 json ："+max_post);
        } catch (Exception e) {}
        return max_post;
    }

    /**
     * 方法描述：创建json数据
     * @param : strIn 输入数组字符串
     * @return : data的明文，json拼接为字符串
     */
    public static String CPULoadSubmit(String[] strIn){
        String max_post = null;
        try {
            String timestamp = (new Date().getTime())+"";//时间戳
            // Built with the same keys and the same wrapper as CPULoad, so any difference between
            // the two requests comes only from the values in strIn.
            String json =json_str(new String[]{"platform","userinfo","pki","serial","step","reqinfo"},strIn);//json组包
            //将服务器使用的json私有协议规则修正为正常json格式
            json = lnt_json(json);
            max_post = http_post_str_new(timestamp, json);
            LNTReData.LntLog("LNT", "待发送 json ："+max_post);
        } catch (Exception e) {}
        return max_post;
    }

    /**
     * 方法描述：创建json数据
     * @param : strIn 输入数组字符串
     * @return : data的明文，json拼接为字符串
     */
    public static String AcctQueryLNT(String[] strIn){
        String max_post = null;
        try {
            String timestamp = (new Date().getTime())+"";//时间戳
            // strIn needs twelve entries in this key order.
            String json =json_str(new String[]{"platform","userinfo","pki","serial","step","reqinfo","qrycondition","starttime","endtime","orderstep","orderid","payway"},strIn);//json组包
            //将服务器使用的json私有协议规则修正为正常json格式
            json = lnt_json(json);
            max_post = new_http_post_str(timestamp, json);
        } catch (Exception e) {}
        return max_post;
    }

    /**
     * 方法描述：投诉查询
     * @param : strIn 输入数组字符串
     * @return : data的明文，json拼接为字符串
     */
    public static String Complaint_Query(String[] strIn){
        String max_post = null;
        try {
            String timestamp = (new Date().getTime())+"";//时间戳
            // Not passed through lnt_json, so any value that is JSON text stays a quoted string in
            // the request.
            String json =json_str(new String[]{"platform","userinfo","page","pagesize","starttime","endtime","qrycondition"},strIn);//json组包
            max_post = new_http_post_str(timestamp, json);
        } catch (Exception e) {}
        return max_post;
    }
    /**
     * app注册请求
     * @param json
     * @return json
     */
    public static String AppRegister(String []json){
        String appregister_str = null;
        String timestamp = (new Date().getTime())+"";//时间戳
        // json is read by index as platform, packagename, appmd5, sign.
        String json_AppRegister =json_str(new String[]{"platform","packagename", "appmd5" , "sign"},json);//json组包
        appregister_str = new_http_post_str(timestamp, json_AppRegister);
        return  appregister_str;
    }
    public static String AppRegister_out(String response){
        String appregister_out = null;
        // Decoding sits before the try, so an exception from decodeStr reaches the caller; the
        // reply has no encrypted part and all five fields come from the outer JSON.
        response = EncryptionUtil.decodeStr(response);//外报文base64先解码
        try{
            String [] appregister_out_json = new String[]{"errmsg","platform","resultcode","status","timestamp"};
            String [] obj_value = new String[appregister_out_json.length];

            obj_value[0] = json_info(response,"errmsg");
            obj_value[1] = json_info(response, "platform");
            obj_value[2] = json_info(response, "resultcode");
            obj_value[3] = json_info(response, "status");
            obj_value[4] = json_info(response, "timestamp");
            appregister_out = json_str(appregister_out_json,obj_value);
        }catch(Exception e){
        }
        return appregister_out;
    }

    public static String PayControl_Query(String [] json){
        String payControl_query = null;
        try{
            String timestamp =(new Date().getTime())+"";
            // Only the first entry of json is used, as platform.
            String PayControl_Query_json = json_str(new String[]{"platform"},json);
            payControl_query = new_http_post_str(timestamp,PayControl_Query_json);
        }catch (Exception e){

        }
        return payControl_query;
    }

    public static String PayControl_Query_out(String response){
        String paycontrol_query = null;

        try{
            // Like AppRegister_out, every field is read from the outer JSON with no decryption
            // step.
            response = EncryptionUtil.decodeStr(response);
            String [] paycontrol_query_json = new String[]{"timestamp","status","errmsg","platform","versioncode"};
            String [] obj_value = new String[paycontrol_query_json.length];
            obj_value[0] = json_info(response,"timestamp");
            obj_value[1] = json_info(response, "status");
            obj_value[2] = json_info(response, "errmsg");
            obj_value[3] = json_info(response, "platform");
            obj_value[4] = json_info(response, "versioncode");
            paycontrol_query = json_str(paycontrol_query_json, obj_value);
        }catch (Exception e){
        }
        return paycontrol_query;
    }

    public static String Complaint_Query_Out(String response){
        String complaint_query_out = null;

        try{
            response = EncryptionUtil.decodeStr(response);
            LNTReData.LntLog("LNT","message = "+response);
            String [] complaint_query_out_json = new String[]{"timestamp","status","errmsg","mac","complaintarr"};
            String [] obj_value = new String[complaint_query_out_json.length];
            String data = json_info(response,"data");
            // TextUtils.isEmpty treats null and "" alike, so a missing data field is returned here
            // as null.
            if(TextUtils.isEmpty(data)){
                return data;
            }
            obj_value[0] = json_info(response,"timestamp");//timestamp
            obj_value[1] = json_info(response, "status");//status
            obj_value[2] = json_info(response, "errmsg");//errmsg
            obj_value[3] = json_info(response, "mac");//mac
            //解密
            String data_json = AppUtil.appDeData(obj_value[0],data);
            LNTReData.LntLog("LNT","data_json = "+data_json);
            // Read with JsonsUtil.json_info and handed on as JSON array text to json_infos.
            obj_value[4] =JsonsUtil.json_info(data_json,"complaintarr");//complaintarr
            String []data_key =new String[]{"type","complaintorig","descripts","cardnum","chargetime","chargeamt","handletype","destcardnum","customername","phone","rectime","status","handlemsg","norderid"};
            // jsons[k] holds the k-th key's values for every complaint in array order; jsons[3][0]
            // is the first complaint's cardnum.
            String [][]jsons = json_infos(obj_value[4], data_key);//json数分解

            // Each column replaces the previous query's LNTReData static array; the same index
            // across these arrays refers to one complaint.
            LNTReData.type = jsons[0];//类型
            LNTReData.complaintorig = jsons[1];//投诉来源
            LNTReData.descripts = jsons[2];//描述
            LNTReData.cardnum = jsons[3];//卡号 投诉
            LNTReData.chargetime = jsons[4];//充值时间
            LNTReData.chargeamt = jsons[5];//充值金额
            LNTReData.handletype = jsons[6];//处理类型
            LNTReData.destcardnum = jsons[7];//转赠卡号
            LNTReData.customername = jsons[8];//客户姓名
            LNTReData.phone = jsons[9];//手机号
            LNTReData.rectime = jsons[10];//投诉时间
            LNTReData.status = jsons[11];//处理状态
            LNTReData.handlemsg = jsons[12];//处理说明
            LNTReData.norderid = jsons[13];//流水号
            complaint_query_out = json_str(complaint_query_out_json,obj_value);
        }catch (Exception ex){
            LNTReData.LntLog("LNT", ex.getMessage().toString());
        }
        return complaint_query_out;
    }

    public static String Complaint_Submit(String []json){
        String complaint_submit = null;

        try{
            String timestamp = (new Date().getTime()) + "";
            // json needs eleven entries in this key order.
            String complaint_json = json_str(new String[]{"platform", "userinfo", "type", "descripts", "cardnum", "chargetime", "chargeamt", "handletype", "destcardnum", "customername", "phone"}, json);
            complaint_submit = new_http_post_str(timestamp, complaint_json);

        }catch (Exception e){

        }

        return complaint_submit;
    }

    /**
     * Same key list as the String overload; a String[] argument binds to that overload, being the
     * more specific one, so this one runs for other arrays such as Object[].
     */
    public static String Complaint_Submit(Object []json){
        String complaint_submit = null;

        try{
            String timestamp = (new Date().getTime()) + "";
            String complaint_json = json_str(new String[]{"platform", "userinfo", "type", "descripts", "cardnum", "chargetime", "chargeamt", "handletype", "destcardnum", "customername", "phone"}, json);
            complaint_submit = new_http_post_str(timestamp, complaint_json);

        }catch (Exception e){

        }

        return complaint_submit;
    }

    public static String Complaint_Submit_out(String response){
        String submit_out = null;

        try{
            response = EncryptionUtil.decodeStr(response);
            String [] submit_json = new String[]{"timestamp","status","errmsg","mac","result"};
            String [] obj_value = new String[submit_json.length];
            String data = json_info(response,"data");
            if(TextUtils.isEmpty(data)){
                return data;
            }
            obj_value[0] = json_info(response, "timestamp");
            obj_value[1] = json_info(response, "status");
            obj_value[2] = json_info(response, "errmsg");
            obj_value[3] = json_info(response, "mac");

            //解密data
            String data_json = AppUtil.appDeData(obj_value[0], data);
            // result comes from the decrypted data and is returned next to the outer fields.
            obj_value[4] = json_info(data_json, "result");
            submit_out = json_str(submit_json,obj_value);
        }catch (Exception ex){
            LNTReData.LntLog("LNT",ex.getMessage().toString());
        }
        return submit_out;
    }


    public static String AcctQueryLNT_out(String response){
        String login_out_json = null;
        LNTReData.LntLog("LNT","进入1");
        try {

            response = EncryptionUtil.decodeStr(response);
            Log.i("LNT","message = "+response);
            // Values are filled by index below, so positions here must match those assignments.
            String[] OUT_JSON = new String[]{"timestamp", "status", "errmsg", "pki", "acctresult", "acctstatus", "chargerecordnum","mac"};
            String[] OUT_JSON_value = new String [OUT_JSON.length];
            String data = json_info(response,"data");
            if(data.isEmpty()||data==null){
                return data;
            }

            OUT_JSON_value[1] = json_info(response,"status");
            OUT_JSON_value[2] = json_info(response,"errmsg");
            // Read before decryption because appDeData takes this timestamp as input.
            OUT_JSON_value[0] = json_info(response,"timestamp");
            OUT_JSON_value[7] = json_info(response, "mac");
            //解密data
            String data_json = AppUtil.appDeData(OUT_JSON_value[0],data);
            Log.i("LNT","data_json = "+data_json);
            LNTReData.LntLog("LNT","进入2");
            System.out.println(data_json);
            OUT_JSON_value[3] = json_info(data_json,"pki");
            OUT_JSON_value[4] = json_info(data_json,"acctresult");
            OUT_JSON_value[6] = json_info(data_json,"chargerecordnum");
            LNTReData.LntLog("LNT","进入3");

            String [] key = new String[]{"orderseq","logiccardnum","physicscardnum","ordertime","paytime","amount","step","operate","payway"};
            // Splits acctresult into one column per key; jsons[5][i] is the amount of the i-th
            // record.
            String [][] jsons = json_infos(OUT_JSON_value[4], key);//json数分解
            LNTReData.LntLog("LNT","进入4");
            LNTReData.orderseq=jsons[0];//交易流水号
            LNTReData.logiccardnum=jsons[1];//逻辑卡号
            LNTReData.physicscardnum=jsons[2];//物理卡号
            LNTReData.ordertime=jsons[3];//订单时间
            // paytime values are reformatted in place before being stored.
            LNTReData.paytime=formatLntOrderOutJson(jsons[4]);//交易时间
            LNTReData.amount=jsons[5];//充值金额
            LNTReData.orderstep=jsons[6];//交易步骤
            LNTReData.operate=jsons[7];//操作员编号
            LNTReData.payway=jsons[8];//充值方式
            LNTReData.LntLog("LNT","进入5");
            login_out_json = json_str(OUT_JSON,OUT_JSON_value);
            LNTReData.LntLog("LNT","进入6");
        }catch (Exception e){
        }
        return login_out_json;
    }

    //交易时间格式化：yyyyMMdd 日期部分转为 yyyy-MM-dd，再以空格连接时间部分
    public static String[] formatLntOrderOutJson(String[] sOutList) {
        // Null or empty input is returned as is; otherwise the same array is changed in place and
        // returned.
        if (sOutList != null && sOutList.length > 0) {
            try {
                for (int n = 0; n < sOutList.length; n++) {
                    String sOut = sOutList[n];
                    if (!sOut.isEmpty()) {
                        // Example: "12345678X9999" gives date "12345678" and time "9999"; the
                        // character at index 8 is skipped, and the result is "1234-56-78 9999".
                        String sDate = sOut.substring(0, 8);//截取日期部分
                        // An element shorter than 9 characters throws here, leaving it and all
                        // later elements unformatted.
                        String sTime = sOut.substring(9, sOut.length());//截取时间部分
                        sOut = sDate.substring(0, 4) + "-" + sDate.substring(4, 6) + "-" + sDate.substring(6, sDate.length());
                        sOutList[n] = sOut += " " + sTime;
                    }
                }
            } catch (Exception ex) {

            }
        }
        return sOutList;
    }



    /**
     * 单个json数组分解（非散列值）
     * @param : json键值对
     * @return :key 对应的 value 多个
     */
    public static String [][]json_infos(String json,String[] key){
        LNTReData.LntLog("LNT",json.substring(0, json.length()/2));
        LNTReData.LntLog("LNT",json.substring(json.length()/2, json.length()));
        // Dropping every bracket and then splitting on } only works for flat objects; any nested
        // object or array inside a record would be cut apart.
        json= json.replace("[","");
        LNTReData.LntLog("LNT","进入A");
        json= json.replace("]","");
        LNTReData.LntLog("LNT","进入B");
        LNTReData.LntLog("LNT",json.substring(0, json.length()/2));
        LNTReData.LntLog("LNT",json.substring(json.length()/2, json.length()));
        // Example: {"a":1},{"a":2} splits into {"a":1 and ,{"a":2; the loop below drops the
        // leading comma and restores each closing brace.
        String[] jsons=json.split("\\}");
        LNTReData.LntLog("LNT","进入C  "+jsons.length);

        for(int i=0;i<jsons.length;i++){
            if(i>0){jsons[i] =jsons[i].substring(1, jsons[i].length())+"}";}
            else{jsons[i] =jsons[i]+"}";}
            LNTReData.LntLog("LNT","jsons[i] = "+jsons[i]);
        }
        LNTReData.LntLog("LNT","进入D");
        // Indexed [key][record], so each row holds one key's values across all records.
        String [][] jsons_bk = new String[key.length][jsons.length];//key和jsons 的数组长度
        for(int i=0;i<jsons.length;i++){
            for(int j=0;j<key.length;j++){
                try {
                    // A lookup that throws leaves this slot null.
                    jsons_bk[j][i]=JsonsUtil.json_info(jsons[i], key[j]);//j遍历key ; i遍历jsons
                }catch (Exception ex){}
                LNTReData.LntLog("LNT",jsons_bk[j][i]);
            }
            System.out.println();
        }
        return jsons_bk;
    }

    public static String CPULoadSubmit_out(String response){
        String login_out_json = null;

        try {
            response = EncryptionUtil.decodeStr(response);//外报文base64先解码
            String[] OUT_JSON = new String[]{"timestamp","status","errmsg","mac","pki","loadresult"};
            String[] OUT_JSON_value = new String [OUT_JSON.length];
            String data = json_info(response,"data");//外报文数组中的data段提取出来
            if(data.isEmpty()||data==null){//判断输出报文有无数据
                return data;
            }
            OUT_JSON_value[0] = json_info(response,"timestamp");//提取后为数组赋值
            OUT_JSON_value[1] = json_info(response,"status");
            OUT_JSON_value[2] = json_info(response,"errmsg");
            OUT_JSON_value[3] = json_info(response, "mac");
            // pki is read from the outer JSON here, whereas CreateAutoLoadOrder_out reads it from
            // the decrypted data.
            OUT_JSON_value[4] = json_info(response, "pki");
            //解密data
            String data_json = AppUtil.appDeData(OUT_JSON_value[0],data);//xxtea算法解密data
            // loadresult is the only field taken from the decrypted data.
            OUT_JSON_value[5] = json_info(data_json,"loadresult");
            login_out_json = json_str(OUT_JSON,OUT_JSON_value);//从解密后提取出各个字段后修改外报文json的内容
        }catch (Exception e){
        }

        return login_out_json;
    }


}
