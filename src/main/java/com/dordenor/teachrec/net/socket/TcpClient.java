/*
 * Keeps one TCP connection at Constants.PORT through an Apache MINA NioSocketConnector, whose
 * filter chain logs traffic and converts bytes to and from Message objects via MsgCodecFactory.
 * connect blocks until the attempt ends, stores the session and address, and reports the result to
 * the listener. sendMsg, closeSession and isActive then work on that stored session. MINA session
 * events reach the listener through this handler's overrides; each override skips the listener
 * when it is null.
 */
package com.dordenor.teachrec.net.socket;

import android.util.Log;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.socket.msg.Message;
import com.dordenor.teachrec.net.socket.msg.MsgCodecFactory;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class TcpClient extends IoHandlerAdapter {
	private IoConnector connector;
	private IoSession session;

	public interface MessageReceivedListener {
		public void onSocketMsgReceived(Object message) throws Exception;

		public void onSocketConnected(boolean isOk);

		public void onSocketSessionClosed() throws Exception;

		public void onSocketException(Throwable throwable) throws Exception;
		
		public void onSessionOpened() throws Exception;
	}

	private MessageReceivedListener listener;
	/**
	 * Address of the last successful connect. It is reset to null when connect switches away from
	 * an active connector and by closeSocket.
	 */
	private String ipAddress;

	public TcpClient(MessageReceivedListener listener) {
		Log.i("TcpClient", "New TcpClient");
		this.listener = listener;

		connector = new NioSocketConnector();
		connector.getFilterChain().addLast("logger", new LoggingFilter());
		connector.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new MsgCodecFactory()));
		connector.setHandler(this);
		// A connect attempt gives up after 10000 ms, which bounds how long connect can block.
		connector.setConnectTimeoutMillis(10000);
	}

	/** 消息回调 */
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// The message has already been decoded by the protocol codec filter before it reaches this
		// handler.
		Log.i("TcpClient", "messageReceived");
		super.messageReceived(session, message);

		if (listener != null)
			listener.onSocketMsgReceived(message);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		Log.i("TcpClient", "exceptionCaught");
		super.exceptionCaught(session, cause);
		if (listener != null)
			listener.onSocketException(cause);
	}

	@Override
	public void sessionClosed(IoSession clientSession) throws Exception {
		Log.i("TcpClient", "sessionClosed");
		super.sessionClosed(clientSession);
		if (listener != null)
			listener.onSocketSessionClosed();
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		Log.i("TcpClient", "sessionOpened");
		super.sessionOpened(session);
		if (listener != null)
			listener.onSessionOpened();
	}

	public WriteFuture sendMsg(Message msg) {
		// Returns null when no session exists. Otherwise the write is queued asynchronously, and
		// the caller can await the WriteFuture.
		WriteFuture result = null;
		if (session != null)
			result = session.write(msg);
		return result;
	}

	public void closeSession() {
		Log.i("TcpClient", "closeSession");
		if (session != null && session.isConnected()) {
			try {
				// close(true) closes the session immediately without flushing pending writes, and
				// await blocks until closing completes. If the wait is interrupted, session stays
				// set.
				session.close(true).await();
				session = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void closeSocket() {
		Log.i("TcpClient", "closeSocket");
		closeSession();
		connector.dispose(true);
		ipAddress = null;
	}

	public boolean isActive() {
		return connector.isActive() && session != null && session.isConnected();
	}

	public void reConnect() {
		if (ipAddress != null) {
			Log.i("TcpClient", "reConnect:" + ipAddress);
			closeSession();
			connect(ipAddress);
		}
	}

	public String getConnectedIp() {
		return ipAddress;
	}

	public void connect(String ip) {
		Log.i("TcpClient", "connect:" + ip);
		if (connector.isActive()) {
			// When the target is the same address and the session is still live, connect returns
			// early without calling onSocketConnected.
			if (ipAddress != null && ipAddress.equals(ip) && isActive()) {
				Log.i("TcpClient", "connect:" + ip + " is already online, return");
				return;
			}
			closeSession();
			ipAddress = null;
		}
		ConnectFuture cf = connector.connect(new InetSocketAddress(ip, Constants.PORT));
		cf.awaitUninterruptibly();
		// A failed attempt leaves session and ipAddress unchanged, but the listener still hears
		// onSocketConnected(false).
		if (cf.isConnected()) {
			session = cf.getSession();
			ipAddress = ip;
		}
		if (listener != null)
			listener.onSocketConnected(cf.isConnected());
	}

}
