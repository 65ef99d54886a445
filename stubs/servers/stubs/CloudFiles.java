/*
 * Helpers of the cloud-server stand-in (CloudServer): a tiny JSON writer, the Modbus CRC, and the
 * placeholder files the stand-in serves, made in code: one solid-colour PNG per image name (the colour
 * follows the name), a tiny HTML page per link, a two-page PDF, and APK / video placeholder bytes.
 */
package stubs;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CloudFiles {
    private CloudFiles() {
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    static String json(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            ((Map<?, ?>) o).forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(k))).append(':').append(json(v)));
            return sb.append('}').toString();
        }
        if (o instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object v : (Collection<?>) o) {
                sb.append(sb.length() > 1 ? "," : "").append(json(v));
            }
            return sb.append(']').toString();
        }
        if (o instanceof Double) {
            return BigDecimal.valueOf((Double) o).toPlainString();
        }
        if (!(o instanceof String)) {
            return String.valueOf(o); // Integer, Long, Boolean
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : ((String) o).toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    /** CRC-16/MODBUS of b[0..len). */
    static int crc(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /** The bytes of a served file: "img/<name>.png", "page/<key>" (key registered in pages), "file/<name>"; null if none. */
    static byte[] file(String name, Map<String, String> pages) {
        if (name.startsWith("img/")) {
            return png(name);
        }
        if (name.startsWith("page/")) {
            String key = name.substring(5), title = pages.get(key);
            return title == null ? null : html(title, key.startsWith("manual-")
                    ? "<p><a href=\"/battery/file/manual.pdf\">PDF</a></p>" : "");
        }
        switch (name) {
            case "file/manual.pdf":
                return pdf();
            case "file/app.apk":
                return "APK placeholder of the cloud stand-in".getBytes(StandardCharsets.US_ASCII);
            case "file/video.mp4":
                return "video placeholder of the cloud stand-in".getBytes(StandardCharsets.US_ASCII);
            default:
                return null;
        }
    }

    private static byte[] png(String name) {
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        // The hue comes from the name's hash, so the same name always gets the same colour. The
        // mask keeps the hash non-negative, so the remainder stays in 0..359.
        int rgb = Color.HSBtoRGB((name.hashCode() & 0x7FFFFFFF) % 360 / 360f, 0.55f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] html(String title, String extra) {
        String t = title.replace("&", "&amp;").replace("<", "&lt;");
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h1>" + t
                + "</h1><p>Placeholder page of the cloud stand-in.</p>" + extra + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** A valid two-page PDF (Helvetica text, xref with byte offsets). */
    private static byte[] pdf() {
        String page = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Resources << /Font << /F1 7 0 R >> >> /Contents %d 0 R >>";
        List<String> objs = List.of("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 5 0 R] /Count 2 >>",
                String.format(page, 4), stream("BT /F1 16 Tf 30 120 Td (Controller manual - page 1) Tj ET"),
                String.format(page, 6), stream("BT /F1 16 Tf 30 120 Td (Controller manual - page 2) Tj ET"),
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.size(); i++) {
            // Each object's xref entry is the current length of sb, taken before the object is
            // appended. Since every character is ASCII, that length equals the object's byte
            // offset.
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int start = sb.length();
        sb.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String stream(String s) {
        return "<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream";
    }
}
