/*
 * Serializes a Message into one buffer in the frame MsgDecoder reads: the tag byte, the text byte
 * count, the image byte count, then the text and the image. The buffer is sized exactly and is not
 * allowed to grow.
 */
package com.dordenor.teachrec.net.socket.msg;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Socket消息编码器-编码 TAG+TXT_LENGTH+IMG_LENGTH+TXT+IMG
 */

public class MsgEncoder extends ProtocolEncoderAdapter {

    private Charset charset;

    public MsgEncoder(Charset charset) {
        this.charset = charset;
    }

    @Override
    public void encode(IoSession session, Object obj, ProtocolEncoderOutput out)
            throws Exception {
        Message message = (Message) obj;
        // Null or empty text counts as zero bytes and is not written. The txtLength and imgLength
        // stored in the Message are not used here.
        final int txtDataLength = (message.getTxtData() == null || message.getTxtData().equals("")) ?
                0 : message.getTxtData().getBytes().length;
        final int imgDataLength = message.getImgData() != null ? message.getImgData().length : 0;
        // Example: 2 bytes of text and no image give 1 + 4 + 4 + 2 = 11 bytes.
        final int capacity = 1 + 4 + 4 + txtDataLength + imgDataLength;
        IoBuffer buf = IoBuffer.allocate(capacity).setAutoExpand(false);
        CharsetEncoder encoder = charset.newEncoder();

        // The tag must be set, because the Byte is unboxed here.
        buf.put(message.getTag());
        buf.putInt(txtDataLength);
        buf.putInt(imgDataLength);

        if (txtDataLength != 0) {
            buf.putString(message.getTxtData(), encoder);
        }
        if (imgDataLength != 0) {
            buf.put(message.getImgData());
        }
        // Flip sets the limit to the bytes written and rewinds, so exactly those bytes are sent.
        buf.flip();
        out.write(buf);
    }

}
