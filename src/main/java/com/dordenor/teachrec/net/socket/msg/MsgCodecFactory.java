/*
 * Builds one MsgEncoder and one MsgDecoder for the Constants.CHARSET charset and returns that same
 * pair to every session that asks.
 */
package com.dordenor.teachrec.net.socket.msg;

import com.dordenor.teachrec.comm.Constants;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Socket消息编解码工厂
 */

public class MsgCodecFactory implements ProtocolCodecFactory {

    private final MsgEncoder encoder;
    private final MsgDecoder decoder;

    public MsgCodecFactory() {
        // Charset.forName throws on an unknown or unsupported name, so a bad CHARSET fails when
        // the factory is built, not on the first message.
        Charset charset = Charset.forName(Constants.CHARSET);
        encoder = new MsgEncoder(charset);
        decoder = new MsgDecoder(charset);
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }
}
