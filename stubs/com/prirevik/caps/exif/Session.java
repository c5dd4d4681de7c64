package com.prirevik.caps.exif;

import com.prirevik.stream.Stream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * REPLACEMENT of the imaging library's EXIF carrier (see README): the EXIF of a source JPEG,
 * written into the JPEG renders of a session with a new thumbnail (IFD1).
 */
public class Session {
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};
    private final byte[] mTiff;
    private byte[] mThumbnail;

    public Session(Stream stream) {
        mTiff = findTiff(stream.readAll());
    }

    /** The TIFF structure of the first Exif APP1 segment; a bare one when there is none. */
    private static byte[] findTiff(byte[] b) {
        int i = 2;
        while (i + 4 < b.length && (b[i] & 0xff) == 0xff && (b[i + 1] & 0xff) != 0xda) {
            int length = (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
            if ((b[i + 1] & 0xff) == 0xe1 && i + 10 < b.length
                    && Arrays.equals(Arrays.copyOfRange(b, i + 4, i + 10), EXIF_HEADER)) {
                return Arrays.copyOfRange(b, i + 10, Math.min(b.length, i + 2 + length));
            }
            i += 2 + length;
        }
        return new byte[] {'I', 'I', 42, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /** The thumbnail JPEG, without its own APP1 segments. */
    public void setThumbnail(byte[] jpeg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, 2);
        int i = 2;
        while (i + 4 < jpeg.length && (jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) != 0xda) {
            int length = (jpeg[i + 2] & 0xff) << 8 | (jpeg[i + 3] & 0xff);
            if ((jpeg[i + 1] & 0xff) != 0xe1) out.write(jpeg, i, 2 + length);
            i += 2 + length;
        }
        out.write(jpeg, i, jpeg.length - i);
        mThumbnail = out.toByteArray();
        if (buildApp1().length > 0xffff) {
            mThumbnail = null;
            throw new IllegalStateException("EXIF thumbnail too large");
        }
    }

    public void setExifToSession(com.prirevik.caps.Session session) {
        session.setExif(buildApp1());
    }

    /** APP1: the source's TIFF with IFD0 pointing to a new IFD1 that holds the thumbnail. */
    private byte[] buildApp1() {
        byte[] tiff = mTiff;
        if (mThumbnail != null) {
            ByteOrder order = tiff[0] == 'M' ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
            ByteBuffer in = ByteBuffer.wrap(tiff).order(order);
            int ifd0 = in.getInt(4);
            int nextPointer = ifd0 + 2 + 12 * (in.getShort(ifd0) & 0xffff);
            int ifd1 = (tiff.length + 1) & ~1;
            int thumbnailOffset = ifd1 + 2 + 2 * 12 + 4;
            ByteBuffer out = ByteBuffer.allocate(thumbnailOffset + mThumbnail.length).order(order);
            out.put(tiff);
            out.putInt(nextPointer, ifd1);
            out.position(ifd1);
            out.putShort((short) 2);
            out.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(thumbnailOffset);
            out.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(mThumbnail.length);
            out.putInt(0);
            out.put(mThumbnail);
            tiff = out.array();
        }
        int length = 2 + EXIF_HEADER.length + tiff.length;
        ByteBuffer app1 = ByteBuffer.allocate(2 + length);
        app1.put((byte) 0xff).put((byte) 0xe1).putShort((short) length).put(EXIF_HEADER).put(tiff);
        return app1.array();
    }
}
