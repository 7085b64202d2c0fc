/*
 * Reads several concatenated gzip members as one continuous decompressed stream. When a member
 * ends, a child instance is built on the same pushback stream to parse the next header. The first
 * instance then forwards later reads to the newest child through root.chained.
 */
package com.elderix.sdk.ad;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

public class MultiMemberGZIPInputStream extends GZIPInputStream {
    private int bufferSize = -1;
    private boolean finished = false;

    private MultiMemberGZIPInputStream root = null;
    private MultiMemberGZIPInputStream chained = null;

    public MultiMemberGZIPInputStream(InputStream in) throws IOException {
        // The 1024-byte pushback room lets bytes of the next member, already pulled into the
        // inflater's buffer, be returned to the stream.
        super(new PushbackInputStream(in, 1024));
    }

    private MultiMemberGZIPInputStream(MultiMemberGZIPInputStream parent)
            throws IOException {
        super(parent.in);
        // Every child points at the first instance, so a read passes through one forward instead
        // of a growing chain.
        this.root = parent.root == null ? parent : parent.root;
        this.root.chained = this;
    }

    private MultiMemberGZIPInputStream(MultiMemberGZIPInputStream parent,
            int size) throws IOException {
        super(parent.in, size);
        this.bufferSize = size;

        this.root = parent.root == null ? parent : parent.root;
        this.root.chained = this;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (finished) {
            return -1;
        }

        if (chained != null) {
            return chained.read(buf, off, len);
        } else {
            int n = super.read(buf, off, len);

            if (n == -1) {
                // Bytes the inflater holds beyond the 8-byte gzip trailer start the next member:
                // with 20 remaining, the last 12 bytes of the input buffer are pushed back.
                int copyLen = inf.getRemaining() - 8;
                if (copyLen > 0) {
                    ((PushbackInputStream) in).unread(
                            super.buf, (super.len) - copyLen, copyLen);
                } else {
                    // With nothing left over, one byte is probed to tell the end of input from a
                    // following member.
                    byte[] mbuf = new byte[1];

                    if (in.read(mbuf, 0, 1) == -1) {
                        finished = true;
                        return -1;
                    } else {
                        ((PushbackInputStream) in).unread(mbuf, 0, 1);
                    }
                }

                MultiMemberGZIPInputStream child;
                if (bufferSize == -1) {
                    child = new MultiMemberGZIPInputStream(this);
                } else {
                    child = new MultiMemberGZIPInputStream(this, bufferSize);
                }

                return child.read(buf, off, len);
            }

            return n;
        }
    }
}
