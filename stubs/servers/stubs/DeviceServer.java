/*
 * Stand-in for the solar charge controller (the device itself is not rebuilt): a Modbus-RTU slave
 * (address 1, registers 0x8000+n, CRC-16/MODBUS low byte first) with the register map that
 * AnalysisUtils decodes, and no charging physics. It listens on a raw TCP socket on 127.0.0.1
 * (free port) and answers FC03 reads, FC06/FC16 writes and the Wi-Fi provisioning text
 * "AT+WIFI=ssid,pwd" (reply "AT+MAC=<mac>@"). ESP-Touch provisioning arrives as a UDP datagram on
 * 127.0.0.1:7001. The same answering loop, serve(in, out), serves a Bluetooth socket's streams.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class DeviceServer {
    public static final int ESPTOUCH_PORT = 7001;
    private static final int SLAVE = 1, BASE = 0x8000, COUNT = 105;
    // 寄存器 12..17 的出厂值: 浮充 13.8V, 提升 14.4V, 欠压恢复 12.6V, 欠压断开 11.1V, 负载工作 12h, 电池类型 1
    private static final int[] SETTINGS = {138, 144, 126, 111, 12, 1};

    public volatile Consumer<String> onOnline = mac -> { };
    private final int[] regs = new int[COUNT];
    private final int[] reads = new int[COUNT]; // 每个起始寄存器被读 (FC03) 的次数
    private final ServerSocket server;
    private final DatagramSocket udp;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final String mac;
    private int loadAmps = 35;
    private volatile String wifiSsid, wifiPassword;

    private DeviceServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int p = server.getLocalPort();
        mac = String.format("b8:c3:85:9e:%02x:%02x", p >> 8, p & 0xFF);
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress("127.0.0.1", ESPTOUCH_PORT));
        int[] live = {
                0,        // 0 系统电压档位: 0 = 12V (SettingFragment 的限值按 2^n 放大)
                130, 52, 185, 35,     // 1 电池 13.0V, 2 电池电流 5.2A, 3 PV 18.5V, 4 负载电流 3.5A
                253, 312, 68,         // 5 电池温度 25.3, 6 控制器温度 31.2 (有符号 ×10), 7 充电功率 68W
                1, 20000, 0, 45000};  // 8..11 充电/放电 Ah 高低 16 位 (app: (hi*65536+lo)/600)
        System.arraycopy(live, 0, regs, 0, live.length);
        System.arraycopy(SETTINGS, 0, regs, 12, SETTINGS.length);
        int[] status = {1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 3, 2, 128, 0, 95};
        System.arraycopy(status, 0, regs, 18, status.length); // 18 负载开, 19..30 状态位, 31..34 计数
        regs[38] = 37;                                        // 输入电流 3.7A
        regs[40] = (1 << 12) | (1 << 11) | (1 << 9) | (2 << 5) | 11; // 0x1A4B: 型号 1 / 系列 1, 版本 "201211"
        for (int i = 41; i <= 100; i++) {
            regs[i] = 200 + (i * 137) % 500;                  // 60 天发电量, kWh×1000
        }
        regs[101] = 0x5678;
        regs[102] = 0x1234;                                   // 序列号 "12345678"
        regs[103] = 1234;                                     // 总发电量 123.4 kWh
        regs[104] = 456;                                      // 今日 0.456 kWh
    }

    public static DeviceServer start() {
        try {
            DeviceServer d = new DeviceServer();
            daemon(d::acceptLoop);
            daemon(d::espTouchLoop);
            return d;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "device-stub");
        t.setDaemon(true);
        t.start();
    }

    public String address() {
        return "127.0.0.1:" + port();
    }

    public int port() {
        return server.getLocalPort();
    }

    public String mac() {
        return mac;
    }

    public synchronized int register(int index) {
        return regs[index];
    }

    public synchronized int reads(int index) {
        return reads[index];
    }

    public synchronized void setRegister(int index, int value) {
        regs[index] = value & 0xFFFF;
    }

    public String wifiSsid() {
        return wifiSsid;
    }

    public String wifiPassword() {
        return wifiPassword;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        udp.close();
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                daemon(() -> {
                    try {
                        serve(s.getInputStream(), s.getOutputStream());
                    } catch (IOException ignored) {
                    }
                    clients.remove(s);
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    // ESP-Touch: [ssid 长度][ssid][6 字节 bssid][密码长度][密码] → [0x01][6 字节 MAC][4 字节 IPv4]
    private void espTouchLoop() {
        byte[] buf = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                byte[] d = in.getData();
                int off = in.getOffset(), sl = d[off] & 0xFF;
                int pl = d[off + 1 + sl + 6] & 0xFF;
                byte[] r = new byte[11];
                r[0] = 0x01;
                String[] parts = mac.split(":");
                for (int i = 0; i < 6; i++) {
                    r[1 + i] = (byte) Integer.parseInt(parts[i], 16);
                }
                // 手机连着本设备的热点（BSSID = 本机 MAC）时设备在 AP 模式，不做 SmartConfig，也不应答
                if (Arrays.equals(Arrays.copyOfRange(r, 1, 7), Arrays.copyOfRange(d, off + 1 + sl, off + 1 + sl + 6))) {
                    continue;
                }
                wifiSsid = new String(d, off + 1, sl, StandardCharsets.UTF_8);
                wifiPassword = new String(d, off + 1 + sl + 7, pl, StandardCharsets.UTF_8);
                System.arraycopy(new byte[]{127, 0, 0, 1}, 0, r, 7, 4);
                udp.send(new DatagramPacket(r, r.length, in.getSocketAddress()));
                onOnline.accept(mac);
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one peer until its stream ends; frames may arrive split or several in one chunk. */
    public void serve(InputStream fromApp, OutputStream toApp) {
        byte[] buf = new byte[1024];
        byte[] pending = new byte[0];
        try {
            for (int n; (n = fromApp.read(buf)) > 0; ) {
                byte[] b = new byte[pending.length + n];
                System.arraycopy(pending, 0, b, 0, pending.length);
                System.arraycopy(buf, 0, b, pending.length, n);
                pending = b;
                for (int len; (len = frameLength(pending)) != 0; ) {
                    if (len > 0) {
                        answer(Arrays.copyOf(pending, len), toApp);
                    }
                    pending = Arrays.copyOfRange(pending, len > 0 ? len : pending.length, pending.length);
                }
            }
        } catch (IOException ignored) {
        }
    }

    // 帧长度: 0 = 还不完整, -1 = 无法识别 (丢弃缓存)
    private static int frameLength(byte[] b) {
        String at = "AT+WIFI=";
        if (b.length > 0 && b[0] == 'A') {
            String s = new String(b, 0, Math.min(b.length, at.length()), StandardCharsets.US_ASCII);
            return !at.startsWith(s) ? -1 : b.length > at.length() ? b.length : 0;
        }
        if (b.length < 2) {
            return b.length == 0 || b[0] == SLAVE ? 0 : -1;
        }
        if (b[0] != SLAVE) {
            return -1;
        }
        switch (b[1]) {
            case 0x03:
            case 0x06:
                return b.length >= 8 ? 8 : 0;
            case 0x10:
                return b.length < 7 ? 0 : b.length >= 9 + (b[6] & 0xFF) ? 9 + (b[6] & 0xFF) : 0;
            default:
                // An unknown function code makes the whole buffered input be dropped with no
                // reply, whereas a slave that follows the Modbus standard answers it with
                // exception code 01 (illegal function).
                return -1;
        }
    }

    private void answer(byte[] f, OutputStream out) throws IOException {
        if (f[0] == 'A') {
            String s = new String(f, 8, f.length - 8, StandardCharsets.UTF_8);
            int comma = s.indexOf(',');
            wifiSsid = comma < 0 ? s : s.substring(0, comma);
            wifiPassword = comma < 0 ? "" : s.substring(comma + 1);
            // Wi-Fi 模块按串口的节奏转发应答：分两段到达，断在 MAC 中间
            out.write(("AT+MAC=" + mac.substring(0, 8)).getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            out.write((mac.substring(8) + "@").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            onOnline.accept(mac);
            return;
        }
        if (crc(f, f.length - 2) != ((f[f.length - 2] & 0xFF) | (f[f.length - 1] & 0xFF) << 8)) {
            return; // 校验错误的帧不应答
        }
        int fc = f[1], start = word(f, 2) - BASE, cnt = fc == 0x06 ? 1 : word(f, 4);
        byte[] reply;
        synchronized (this) {
            // The address range is the only check here, so a register count of 0 for FC03 or FC16
            // passes and gets a normal reply (FC03 with byte count 0), where the Modbus standard
            // answers a quantity of 0 with exception code 03 (illegal data value).
            if (start < 0 || start + cnt > COUNT) {
                reply = new byte[]{SLAVE, (byte) (fc | 0x80), 0x02, 0, 0}; // 非法数据地址
            } else if (fc == 0x03) {
                reads[start]++;
                reply = new byte[5 + 2 * cnt];
                reply[0] = SLAVE;
                reply[1] = 0x03;
                reply[2] = (byte) (2 * cnt);
                for (int i = 0; i < cnt; i++) {
                    reply[3 + 2 * i] = (byte) (regs[start + i] >> 8);
                    reply[4 + 2 * i] = (byte) regs[start + i];
                }
            } else if (fc == 0x06) {
                write(start, word(f, 4));
                reply = f.clone(); // 回显请求
            } else {
                for (int i = 0; i < cnt; i++) {
                    write(start + i, word(f, 7 + 2 * i));
                }
                reply = Arrays.copyOf(f, 8);
            }
        }
        int c = crc(reply, reply.length - 2);
        reply[reply.length - 2] = (byte) c;
        reply[reply.length - 1] = (byte) (c >> 8);
        out.write(reply); // 一帧一次写入
        out.flush();
    }

    // 35 = 负载开关, 36 = 刷新实时值, 39 = 恢复 12..17 的出厂值; 这三个命令寄存器执行后清零
    private void write(int index, int value) {
        regs[index] = value & 0xFFFF;
        if (value != 1 || (index != 35 && index != 36 && index != 39)) {
            return;
        }
        regs[index] = 0;
        if (index == 35) {
            if (regs[18] != 0) {
                loadAmps = regs[4];
            } else {
                regs[4] = loadAmps;
            }
            regs[18] = regs[18] != 0 ? 0 : 1;
        } else if (index == 39) {
            System.arraycopy(SETTINGS, 0, regs, 12, SETTINGS.length);
        }
        if (regs[18] == 0) {
            regs[4] = 0;                                          // 负载关时电流为 0
        }
        regs[7] = (regs[1] * regs[2] + 50) / 100;                 // 充电功率 W = V×A
        regs[38] = regs[3] == 0 ? 0 : (regs[7] * 100 + regs[3] / 2) / regs[3]; // 输入电流 ×10 = P / Vpv
    }

    private static int word(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    // CRC-16/MODBUS: 初值 0xFFFF, 反射多项式 0xA001
    static int crc(byte[] b, int len) {
        int c = 0xFFFF;
        for (int i = 0; i < len; i++) {
            c ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
            }
        }
        return c;
    }
}
