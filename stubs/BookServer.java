// BookServer: a stand-in for the server of the home-decoration account book app. The maker's
// server is not in the code and can't be had, so this small program plays it on localhost.
// The sign-in part is a plain stand-in: no SMS or e-mail is sent, such messages are written as
// files into <folder>/outbox. The backup part does the real work: uploads are kept in
// <folder>/files, members, codes, sessions and backups live in memory. JDK only (plain sockets).
// Contract: shared/SERVER.md. Run: java stubs/BookServer.java [port] [latestVersion] [folder]
// (defaults 18080, 1.0, target/server).

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class BookServer {
    static final Charset UTF8 = StandardCharsets.UTF_8;
    static final SecureRandom RND = new SecureRandom();
    static String latest;
    static Path folder, outbox, files;

    static class Member { long id; String mobile, pwd, session; List<Backup> backups = new ArrayList<>(); }
    static class Backup { long id; String name, createDate; Map<String, Object> data; }

    static final Map<String, Member> members = new HashMap<>();  // by mobile
    static final Map<String, Member> sessions = new HashMap<>(); // token -> member; live only if it is the member's session
    static final Map<String, String[]> codes = new HashMap<>();  // sign -> {mobile, code}
    static long nextMember = 1, nextBackup = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        latest = args.length > 1 ? args[1] : "1.0";
        folder = Paths.get(args.length > 2 ? args[2] : "target/server");
        outbox = Files.createDirectories(folder.resolve("outbox"));
        files = Files.createDirectories(folder.resolve("files"));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ExecutorService pool = Executors.newFixedThreadPool(4);
        System.out.println("BookServer listening on " + port);
        while (true) {
            Socket socket = server.accept();
            pool.execute(() -> handle(socket));
        }
    }

    // The JDK's own HTTP server refuses a request line holding raw UTF-8, which is how the JDK's
    // HttpURLConnection sends Chinese parameters, so requests are read from the socket here.
    static class Exchange { String target; Map<String, String> headers = new HashMap<>(); byte[] body; OutputStream out; }

    static Exchange read(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        Exchange ex = new Exchange();
        String line = readLine(in);
        if (line.indexOf(' ') < 0) return null; // a connection that only checks the port
        ex.target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
            ex.headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
        ex.body = in.readNBytes(Integer.parseInt(ex.headers.getOrDefault("content-length", "0")));
        ex.out = socket.getOutputStream();
        return ex;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
        return b.toString(UTF8);
    }

    static void handle(Socket socket) {
        Exchange ex = null;
        try (socket) {
            ex = read(socket);
            if (ex == null) return;
            int q = ex.target.indexOf('?');
            String path = q < 0 ? ex.target : ex.target.substring(0, q);
            byte[] body = ex.body;
            if (path.startsWith("/img/") || path.startsWith("/apk/")) { serveFile(ex, path); return; }
            String ctype = ex.headers.get("content-type");
            Map<String, String> p = new HashMap<>();
            parseQuery(q < 0 ? null : ex.target.substring(q + 1), p);
            boolean multipart = ctype != null && ctype.toLowerCase().startsWith("multipart/");
            if (!multipart && body.length > 0) parseQuery(new String(body, UTF8), p); // form POST
            Map<String, Object> answer;
            synchronized (BookServer.class) {
                answer = route(path, p, ex.headers.get("cookie"), ctype, body);
            }
            if (answer == null) answer = fail("没有这个接口: " + path);
            send(ex, 200, "application/json; charset=UTF-8", toJson(answer).getBytes(UTF8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (ex != null) send(ex, 500, "application/json; charset=UTF-8", toJson(fail("服务器出错: " + e)).getBytes(UTF8));
            } catch (IOException ignored) {
            }
        }
    }

    static Map<String, Object> route(String path, Map<String, String> p, String cookie, String ctype, byte[] body)
            throws IOException {
        Member me = null;
        if (path.startsWith("/member/") || path.startsWith("/bookBackup/") || path.equals("/other/takeFileTck.htm")) {
            String token = sid(cookie);
            me = token == null ? null : sessions.get(token);
            if (me == null) return fail("请先登录");
            if (!token.equals(me.session)) {
                Map<String, Object> r = fail("您的账号已在其它设备登录");
                r.put("singleLogin", true);
                return r;
            }
        }
        switch (path) {
            case "/login/sendCode.htm": return sendCode(s(p, "mobile"), s(p, "type"));
            case "/login/checkCode.htm": {
                String[] c = codes.get(s(p, "sign"));
                boolean right = c != null && c[1].equals(s(p, "code"));
                return ok(right ? "验证码正确" : "验证码错误", "result", right);
            }
            case "/login/register.htm":
            case "/login/findPwd.htm": {
                String mobile = s(p, "mobile"), pwd = s(p, "pwd");
                if (!codeOk(p, mobile)) return fail("验证码错误或已失效");
                if (pwd.isEmpty()) return fail("请输入密码");
                Member m = members.get(mobile);
                boolean register = path.equals("/login/register.htm");
                if (register && m != null) return fail("该手机号已注册");
                if (!register && m == null) return fail("该手机号尚未注册");
                if (register) {
                    m = new Member();
                    m.id = nextMember++;
                    m.mobile = mobile;
                    members.put(mobile, m);
                }
                m.pwd = pwd;
                codes.remove(s(p, "sign"));
                return ok(register ? "注册成功" : "密码已重置", "result", login(m));
            }
            case "/login/login.htm": {
                Member m = members.get(s(p, "name"));
                if (m == null || !m.pwd.equals(s(p, "pwd"))) return fail("用户名或密码错误");
                return ok("登录成功", "result", login(m));
            }
            case "/login/loginMobile.htm": {
                String mobile = s(p, "mobile");
                if (!codeOk(p, mobile)) return fail("验证码错误或已失效");
                Member m = members.get(mobile);
                if (m == null) return fail("该手机号尚未注册");
                codes.remove(s(p, "sign"));
                return ok("登录成功", "result", login(m));
            }
            case "/member/checkPwd.htm": return ok("操作成功", "result", me.pwd.equals(s(p, "pwd")));
            case "/member/passwd.htm": {
                if (!me.pwd.equals(s(p, "oldPass"))) return fail("原密码错误");
                if (s(p, "newPass").isEmpty()) return fail("请输入新密码");
                me.pwd = s(p, "newPass");
                return ok("密码修改成功");
            }
            case "/login/proposal.htm": {
                String content = s(p, "content");
                if (content.isBlank()) return fail("请输入反馈内容");
                Files.writeString(folder.resolve("feedback.txt"), "[" + now() + "] " + content + "\n", UTF8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return ok("感谢您的反馈");
            }
            case "/login/version.htm": return ok("操作成功", "versionCode", latest,
                    "version", !s(p, "version").isEmpty() && compareVersions(s(p, "version"), latest) >= 0);
            case "/other/takeFileTck.htm": return upload(ctype, body);
            case "/bookBackup/in.htm": return backupIn(me, p);
            case "/bookBackup/part.htm": {
                List<Object> list = new ArrayList<>();
                for (int i = me.backups.size() - 1; i >= 0; i--) {
                    Backup b = me.backups.get(i);
                    list.add(map("id", b.id, "name", b.name, "createDate", b.createDate));
                }
                return ok("操作成功", "result", list);
            }
            case "/bookBackup/out.htm": {
                for (Backup b : me.backups)
                    if (String.valueOf(b.id).equals(s(p, "backupId"))) return ok("数据恢复成功", "result", b.data);
                return fail("没有找到这个备份");
            }
            default: return null;
        }
    }

    static Map<String, Object> sendCode(String mobile, String type) throws IOException {
        if (mobile.isEmpty()) return fail("请输入手机号");
        boolean has = members.containsKey(mobile);
        if (type.equals("0")) { if (has) return fail("该手机号已注册"); }
        else if (type.equals("1")) { if (!has) return fail("该手机号尚未注册"); }
        else return fail("未知的验证码类型");
        String code = String.format("%06d", RND.nextInt(1_000_000)), sign = token();
        codes.put(sign, new String[] { mobile, code });
        Files.writeString(outbox.resolve(safe(mobile) + ".sms"), "收信号码：" + mobile + "\n【装修账本】验证码："
                + code + "，" + (type.equals("0") ? "用于注册" : "用于登录或找回密码") + "，请勿告诉他人。\n", UTF8);
        return ok("验证码已发送", "result", sign);
    }

    static boolean codeOk(Map<String, String> p, String mobile) {
        String[] c = codes.get(s(p, "sign"));
        return c != null && c[0].equals(mobile) && c[1].equals(s(p, "code"));
    }

    /** Starts a new session for m, ending the earlier one. */
    static Map<String, Object> login(Member m) {
        m.session = token();
        sessions.put(m.session, m);
        return map("id", m.id, "mobile", m.mobile, "session", "sid=" + m.session);
    }

    static Map<String, Object> upload(String ctype, byte[] body) throws IOException {
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(ctype == null ? "" : ctype);
        if (!bm.find()) return fail("请用 multipart/form-data 上传文件");
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2]; // a leading CRLF lets the first delimiter match like the others
        data[0] = '\r'; data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        String chosen = null; int from = -1, to = -1;
        for (int pos = indexOf(data, delim, 0); pos >= 0; ) {
            int hStart = pos + delim.length;
            if (hStart + 1 < data.length && data[hStart] == '-' && data[hStart + 1] == '-') break; // closing delimiter
            int hEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), hStart);
            int next = hEnd < 0 ? -1 : indexOf(data, delim, hEnd + 4);
            if (next < 0) break;
            String headers = new String(data, hStart, hEnd - hStart, UTF8);
            Matcher fn = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"").matcher(headers);
            Matcher nm = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"").matcher(headers);
            if (fn.find() && (chosen == null || (nm.find() && nm.group(1).equals("file")))) {
                chosen = fn.group(1); from = hEnd + 4; to = next;
            }
            pos = next;
        }
        if (chosen == null) return fail("没有收到文件");
        String base = chosen.substring(Math.max(chosen.lastIndexOf('/'), chosen.lastIndexOf('\\')) + 1);
        int dot = base.lastIndexOf('.');
        String ext = dot >= 0 && base.substring(dot + 1).matches("[A-Za-z0-9]{1,10}") ? base.substring(dot) : "";
        String name = UUID.randomUUID().toString().replace("-", "") + ext;
        Files.write(files.resolve(name), Arrays.copyOfRange(data, from, to));
        return ok("上传成功", "data", map("filename", name));
    }

    static Map<String, Object> backupIn(Member me, Map<String, String> p) throws IOException {
        Path f = inFolder(files, s(p, "fileName"));
        if (f == null || !Files.isRegularFile(f)) return fail("备份文件不存在");
        Object o;
        try { o = parse(new String(Files.readAllBytes(f), UTF8)); } catch (RuntimeException e) { o = null; }
        if (!(o instanceof Map)) return fail("备份文件不是有效的数据");
        Map<?, ?> in = (Map<?, ?>) o;
        Map<String, Object> data = new LinkedHashMap<>();
        for (String key : new String[] { "records", "contacts", "memos" }) {
            Object v = in.get(key);
            try {
                if (v instanceof String) v = ((String) v).isBlank() ? new ArrayList<>() : parse((String) v);
            } catch (RuntimeException e) { v = "?"; }
            if (v == null) v = new ArrayList<>();
            if (!(v instanceof List)) return fail("备份数据中的 " + key + " 不是有效的列表");
            data.put(key, v);
        }
        data.put("total", in.get("total") == null ? "" : in.get("total"));
        Backup b = new Backup();
        b.id = nextBackup++;
        b.createDate = now();
        b.name = s(p, "name").isBlank() ? "备份 " + b.createDate : s(p, "name");
        b.data = data;
        me.backups.add(b);
        String email = s(p, "email").trim();
        if (email.isEmpty()) return ok("备份成功");
        Files.writeString(outbox.resolve(safe(email) + ".mail"), "收件人：" + email + "\n主题：装修账本数据导出（"
                + b.name + "）\n日期：" + b.createDate + "\n\n" + toJson(data) + "\n", UTF8);
        return ok("备份成功，已发送到邮箱 " + email);
    }

    static void serveFile(Exchange ex, String path) throws IOException {
        String name = path.substring(5);
        Path f;
        if (path.startsWith("/img/")) {
            if (name.lastIndexOf('@') >= 0) name = name.substring(0, name.lastIndexOf('@'));
            f = inFolder(files, name);
        } else f = inFolder(folder, name);
        if (f == null || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain; charset=UTF-8", ("没有这个文件: " + name).getBytes(UTF8));
            return;
        }
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
    }

    // ---- small helpers ----

    static Path inFolder(Path dir, String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith("."))
            return null;
        return dir.resolve(name);
    }

    static void send(Exchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.out.write(("HTTP/1.1 " + status + " \r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
        ex.out.write(bytes);
        ex.out.flush();
    }

    static void parseQuery(String q, Map<String, String> into) {
        if (q == null) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String v) {
        try { return URLDecoder.decode(v, UTF8); } catch (IllegalArgumentException e) { return v; } // a bare "%"
    }

    static String sid(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";"))
            if (part.trim().startsWith("sid=") && part.trim().length() > 4) return part.trim().substring(4);
        return null;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(num(i < x.length ? x[i] : "0"), num(i < y.length ? y[i] : "0"));
            if (c != 0) return c;
        }
        return 0;
    }

    static long num(String part) {
        String digits = part.replaceAll("\\D", "");
        try { return digits.isEmpty() ? 0 : Long.parseLong(digits); } catch (NumberFormatException e) { return Long.MAX_VALUE; }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String s(Map<String, String> p, String key) { return p.getOrDefault(key, ""); }
    static String safe(String name) { return name.replaceAll("[^A-Za-z0-9@._+-]", "_"); }
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String token() {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(String message, Object... kv) {
        Map<String, Object> m = map("success", true, "message", message);
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> fail(String message) { return map("success", false, "message", message); }

    // ---- tiny JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> BigDecimal ----

    static String toJson(Object v) { StringBuilder sb = new StringBuilder(); write(sb, v); return sb.toString(); }

    static void write(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            for (Object o : (List<?>) v) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                write(sb, o);
            }
            sb.append(']');
        } else if (v instanceof BigDecimal) sb.append(((BigDecimal) v).toString());
        else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    static Object parse(String text) {
        int[] at = { 0 };
        String t = text.startsWith("\uFEFF") ? text.substring(1) : text;
        Object v = value(t, at);
        skip(t, at);
        if (at[0] != t.length()) throw new IllegalArgumentException("JSON: extra text at " + at[0]);
        return v;
    }

    static void skip(String t, int[] at) { while (at[0] < t.length() && Character.isWhitespace(t.charAt(at[0]))) at[0]++; }

    static Object value(String t, int[] at) {
        skip(t, at);
        if (at[0] >= t.length()) throw new IllegalArgumentException("JSON: unexpected end");
        char c = t.charAt(at[0]);
        if (c == '{' || c == '[') {
            boolean obj = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            at[0]++;
            skip(t, at);
            if (at[0] < t.length() && t.charAt(at[0]) == (obj ? '}' : ']')) { at[0]++; return obj ? m : l; }
            while (true) {
                if (obj) {
                    Object key = value(t, at);
                    if (!(key instanceof String)) throw new IllegalArgumentException("JSON: key expected at " + at[0]);
                    skip(t, at);
                    expect(t, at, ':');
                    m.put((String) key, value(t, at));
                } else l.add(value(t, at));
                skip(t, at);
                if (at[0] < t.length() && t.charAt(at[0]) == ',') { at[0]++; continue; }
                expect(t, at, obj ? '}' : ']');
                return obj ? m : l;
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (at[0]++; ; at[0]++) {
                if (at[0] >= t.length()) throw new IllegalArgumentException("JSON: unterminated string");
                char ch = t.charAt(at[0]);
                if (ch == '"') { at[0]++; return sb.toString(); }
                if (ch != '\\') { sb.append(ch); continue; }
                char e = t.charAt(++at[0]);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(t.substring(at[0] + 1, at[0] + 5), 16)); at[0] += 4; break;
                    default: sb.append(e);
                }
            }
        }
        for (String word : new String[] { "true", "false", "null" })
            if (t.startsWith(word, at[0])) { at[0] += word.length(); return word.equals("null") ? null : word.equals("true"); }
        int start = at[0];
        while (at[0] < t.length() && "+-0123456789.eE".indexOf(t.charAt(at[0])) >= 0) at[0]++;
        if (start == at[0]) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
        return new BigDecimal(t.substring(start, at[0]));
    }

    static void expect(String t, int[] at, char c) {
        if (at[0] >= t.length() || t.charAt(at[0]) != c) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + at[0]);
        at[0]++;
    }
}
