package com.belnomex.stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Part of the stand-in for the app's content servers (see StubServer): makes the bytes that the
 * image and audio hosts serve. Images are plain one-colour PNGs with a darker frame (colour taken
 * from the path, so items look different). Audio is valid MPEG-1 Layer III: an ID3v2.3 tag with
 * title and artist, then silent 32 kbit/s 48 kHz mono frames (96 bytes, 24 ms each). Byte ranges
 * ("Range: bytes=a-b", "a-", "-n") are answered with 206, as resumed downloads ask.
 */
final class Media {

    private static final int FRAME_BYTES = 96;
    private static final double FRAMES_PER_SECOND = 48000.0 / 1152.0;

    private Media() {
    }

    static byte[] png(String key, int width, int height) {
        int hash = key.hashCode();
        int r = 90 + ((hash >>> 16) & 0x9f);
        int g = 90 + ((hash >>> 8) & 0x9f);
        int b = 90 + (hash & 0x9f);
        int frame = Math.max(2, Math.min(width, height) / 25);
        byte[] raw = new byte[(width * 3 + 1) * height];
        int pos = 0;
        for (int y = 0; y < height; y++) {
            raw[pos++] = 0;
            for (int x = 0; x < width; x++) {
                boolean edge = x < frame || y < frame || x >= width - frame || y >= height - frame;
                raw[pos++] = (byte) (edge ? r * 3 / 4 : r);
                raw[pos++] = (byte) (edge ? g * 3 / 4 : g);
                raw[pos++] = (byte) (edge ? b * 3 / 4 : b);
            }
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, width);
        putInt(ihdr, 4, height);
        ihdr[8] = 8;  // bit depth
        ihdr[9] = 2;  // RGB
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = new byte[8];
        putInt(head, 0, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(typeBytes, 0, head, 4, 4);
        out.write(head, 0, 8);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] tail = new byte[4];
        putInt(tail, 0, (int) crc.getValue());
        out.write(tail, 0, 4);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    /** The mp3 of the given length in seconds, tagged with title and artist. */
    static byte[] mp3(String title, String artist, int seconds) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", title);
        textFrame(frames, "TPE1", artist);
        byte[] tagBody = frames.toByteArray();
        int frameCount = (int) Math.round(Math.max(1, seconds) * FRAMES_PER_SECOND);
        byte[] out = new byte[10 + tagBody.length + frameCount * FRAME_BYTES];
        out[0] = 'I';
        out[1] = 'D';
        out[2] = '3';
        out[3] = 3;
        int size = tagBody.length;
        // The tag size is "syncsafe": four 7-bit groups.
        out[6] = (byte) ((size >>> 21) & 0x7f);
        out[7] = (byte) ((size >>> 14) & 0x7f);
        out[8] = (byte) ((size >>> 7) & 0x7f);
        out[9] = (byte) (size & 0x7f);
        System.arraycopy(tagBody, 0, out, 10, tagBody.length);
        for (int i = 0, at = 10 + tagBody.length; i < frameCount; i++, at += FRAME_BYTES) {
            // MPEG-1 Layer III, no CRC, 32 kbit/s, 48 kHz, mono; side info and main data all zero.
            out[at] = (byte) 0xFF;
            out[at + 1] = (byte) 0xFB;
            out[at + 2] = (byte) 0x14;
            out[at + 3] = (byte) 0xC0;
        }
        return out;
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] utf16 = text.getBytes(StandardCharsets.UTF_16LE);
        int size = 1 + 2 + utf16.length;
        byte[] head = new byte[10];
        System.arraycopy(id.getBytes(StandardCharsets.ISO_8859_1), 0, head, 0, 4);
        putInt(head, 4, size);
        out.write(head, 0, 10);
        out.write(1);  // UTF-16 with byte order mark
        out.write(0xFF);
        out.write(0xFE);
        out.write(utf16, 0, utf16.length);
    }

    /** Serves bytes whole, or the one range the request asks for. */
    static Response serve(Request request, String contentType, byte[] data) {
        String range = request.header("range").trim();
        if (range.startsWith("bytes=") && range.indexOf(',') < 0) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            long start;
            long end;
            try {
                if (dash < 0) {
                    throw new NumberFormatException(spec);
                }
                String a = spec.substring(0, dash).trim();
                String b = spec.substring(dash + 1).trim();
                if (a.isEmpty()) {
                    long suffix = Long.parseLong(b);
                    start = Math.max(0, data.length - suffix);
                    end = data.length - 1;
                } else {
                    start = Long.parseLong(a);
                    end = b.isEmpty() ? data.length - 1 : Math.min(Long.parseLong(b), data.length - 1);
                }
            } catch (NumberFormatException e) {
                return new Response(400, "text/plain", new byte[0]);
            }
            if (start >= data.length || start > end) {
                return new Response(416, "text/plain", new byte[0])
                        .header("Content-Range", "bytes */" + data.length);
            }
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(data, (int) start, part, 0, part.length);
            return new Response(206, contentType, part)
                    .header("Accept-Ranges", "bytes")
                    .header("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        return new Response(200, contentType, data).header("Accept-Ranges", "bytes");
    }
}
