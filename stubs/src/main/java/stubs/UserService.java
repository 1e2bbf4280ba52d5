// Stand-in for the SDK's user (sign-in) service: one SOAP 1.1 operation whose arg0 is a JSON head/body; users kept in memory.
package stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on 127.0.0.1:18081 under /userservice. The settings below are the values of the SDK's
 * string resources (004_com/src/main/res/values): namespace, operation, pid and secret of both the
 * regular and the test set, and the method names sent in head.method. Check codes cannot go out by
 * SMS here: they are written to System.out and {@link #checkCode(String)} returns them.
 */
public class UserService {
	public static final int PORT = 18081;
	public static final String PATH = "/userservice";

	static final String OPERATION = "getMessage";
	/** lntsdk_name_space and lntsdk_name_space_test */
	static final String NAMESPACE = "http://service.user/";
	static final Map<String, String> SECRETS = new HashMap<String, String>();
	static {
		SECRETS.put("lntsdk", "lntsdk_secret");
		SECRETS.put("lntsdk_test", "lntsdk_test_secret");
	}
	static final String LOGIN = "login";
	static final String REGISTER = "register";
	static final String GET_CHECK_CODE = "getCheckCode";
	static final String FORGET_PASS = "forgetPassword";
	static final String UPDATE_PASS = "updatePassword";
	/** The text the register screen knows (lntsdk_person_register_msg_already_exists). */
	static final String ALREADY_EXISTS = "用户名已存在";

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final Pattern OPERATION_TAG = Pattern.compile(
			"<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:([\\w.-]+):)?([\\w.-]+)([^>]*)>");
	private static final Pattern ARG0 = Pattern.compile("<arg0[^>]*>(.*?)</arg0>", Pattern.DOTALL);

	private HttpServer server;
	/** name -> {userId, phone, password MD5} */
	private final Map<String, String[]> users = new HashMap<String, String[]>();
	/** phone (register) or name (forgotten password) -> check code */
	private final Map<String, String> codes = new HashMap<String, String>();
	private int nextUserId = 10001;
	/** When set, the text the next call gets back in place of its answer (a failing service). */
	private String nextReply;
	private final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		new UserService().start();
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext(PATH, this::handle);
		server.start();
		System.out.println("UserService: listening on http://127.0.0.1:" + PORT + PATH);
	}

	public void stop() {
		server.stop(0);
	}

	/** The last check code issued to a phone number or user name, or null. */
	public synchronized String checkCode(String phoneOrName) {
		return codes.get(phoneOrName);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		int status = 200;
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply = fault("POST a SOAP envelope");
			status = 405;
		} else {
			String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			Matcher operation = OPERATION_TAG.matcher(request);
			Matcher arg0 = ARG0.matcher(request);
			// The operation's namespace is read only from an xmlns attribute on the operation
			// element itself, so a request that declares that prefix on Envelope or Body gets a
			// fault here. XML namespace rules would resolve such a prefix from the ancestor, and a
			// SOAP service that parses the XML would accept the request.
			if (!operation.find() || !OPERATION.equals(operation.group(2))
					|| !NAMESPACE.equals(namespaceOf(operation.group(3), operation.group(1))) || !arg0.find()) {
				reply = fault("unknown operation");
				status = 500;
			} else {
				// arg0's text is cut out by a regex, and only character and entity references are
				// decoded. Content sent in a CDATA section therefore keeps its markers and fails
				// to parse as JSON, giving code 1. An XML parser would read that section as plain
				// text.
				String json = answer(unescape(arg0.group(1)));
				reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
						+ "\"><soap:Body><ns:" + OPERATION + "Response xmlns:ns=\"" + NAMESPACE
						+ "\"><return>" + escape(json) + "</return></ns:" + OPERATION + "Response></soap:Body></soap:Envelope>";
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Makes the next call, whatever it asks, get this text back in return (e.g. an error page). */
	public synchronized void answerNextWith(String text) {
		nextReply = text;
	}

	/** Checks head (pid, sign, method) and runs the method on the decoded body. */
	synchronized String answer(String arg0) {
		if (nextReply != null) {
			String reply = nextReply;
			nextReply = null;
			return reply;
		}
		JSONObject request;
		JSONObject head;
		try {
			request = JSONObject.parseObject(arg0);
			head = request.getJSONObject("head");
		} catch (RuntimeException e) {
			return reply(1, "请求格式错误", null);
		}
		String body = request.getString("body");
		String secret = head == null ? null : SECRETS.get(head.getString("pid"));
		if (secret == null || body == null
				|| !md5((body + head.getString("time") + secret).getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(head.getString("sign"))) {
			return reply(2, "签名错误", null);
		}
		JSONObject params;
		try {
			params = JSONObject.parseObject(new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			return reply(1, "请求格式错误", null);
		}
		String method = head.getString("method");
		String name = params.getString("name");
		String[] user = name == null ? null : users.get(name);
		JSONObject result = new JSONObject();
		if (LOGIN.equals(method)) {
			if (user != null && user[2].equalsIgnoreCase(params.getString("password"))) {
				result(result, 0, "登录成功").put("userId", user[0]);
			} else {
				result(result, -1, "用户名或密码错误");
			}
		} else if (GET_CHECK_CODE.equals(method)) {
			String to = params.containsKey("phone") ? params.getString("phone") : user != null ? name : null;
			if (to == null) {
				result(result, -1, "用户不存在");
			} else {
				String code = String.format("%06d", random.nextInt(1000000));
				codes.put(to, code);
				System.out.println("UserService: check code " + code + " for " + to);
				result(result, 0, "验证码已发送");
			}
		} else if (REGISTER.equals(method)) {
			String phone = params.getString("phone");
			if (name == null || phone == null || params.getString("password") == null) {
				result(result, -11, "注册信息不全");
			} else if (user != null) {
				result(result, -11, ALREADY_EXISTS);
			} else if (!useCode(phone, params.getString("checkCode"))) {
				result(result, -11, "验证码错误");
			} else {
				String userId = String.valueOf(nextUserId++);
				users.put(name, new String[] { userId, phone, params.getString("password") });
				result(result, 0, "注册成功").put("userId", userId);
			}
		} else if (FORGET_PASS.equals(method)) {
			if (user == null || params.getString("password") == null || !useCode(name, params.getString("code"))) {
				result(result, -1, "验证码错误");
			} else {
				user[2] = params.getString("password");
				result(result, 0, "密码已重置");
			}
		} else if (UPDATE_PASS.equals(method)) {
			if (user == null || !user[2].equalsIgnoreCase(params.getString("password")) || params.getString("newPassword") == null) {
				result(result, -1, "原密码错误");
			} else {
				user[2] = params.getString("newPassword");
				result(result, 0, "密码修改成功");
			}
		} else {
			return reply(3, "未知方法", null);
		}
		return reply(0, "", result);
	}

	private boolean useCode(String to, String code) {
		if (code != null && code.equals(codes.get(to))) {
			codes.remove(to);
			return true;
		}
		return false;
	}

	private static JSONObject result(JSONObject result, int code, String message) {
		result.put("code", code);
		result.put("message", message);
		return result;
	}

	private static String reply(int code, String message, JSONObject body) {
		JSONObject head = new JSONObject();
		head.put("code", code);
		head.put("message", message);
		JSONObject reply = new JSONObject();
		reply.put("head", head);
		reply.put("body", body == null ? "" : Base64.getEncoder().encodeToString(body.toJSONString().getBytes(StandardCharsets.UTF_8)));
		return reply.toJSONString();
	}

	private static String namespaceOf(String attributes, String prefix) {
		Matcher m = Pattern.compile("xmlns" + (prefix == null ? "" : ":" + Pattern.quote(prefix)) + "=\"([^\"]*)\"").matcher(attributes);
		return m.find() ? unescape(m.group(1)) : null;
	}

	private static String fault(String message) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(message)
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unescape(String text) {
		Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos);").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String c = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&" : e.equals("quot") ? "\"" : e.equals("apos") ? "'"
					: new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
			m.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
