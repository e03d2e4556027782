/*
 * Binds SocketService when created; once connected, it registers itself as the service's listener
 * and calls onSocketPrepare, and on destroy it unregisters and unbinds. Subclasses override
 * onSocketPrepare for setup that needs the service and onOtherMsgReceived for messages, and may
 * override the session callbacks. By default a closed session or an exception shows a toast and
 * finishes the screen. getSocketService is null until bound and after the service disconnects.
 */
package com.dordenor.teachrec.ui.classroom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.net.socket.msg.Message;
import com.dordenor.teachrec.ui.BaseActivity;

/**
 * Binds SocketService and listens to it. The socket callbacks come on MINA threads, so messages
 * are handed to onOtherMsgReceived on the UI thread.
 */
public abstract class BaseSocketActivity extends BaseActivity implements SocketService.SocketListener {

    private SocketService mSocketService;
    /**
     * Only a bind that succeeded is undone in onDestroy; unbinding a connection that never bound
     * throws IllegalArgumentException.
     */
    private boolean mIsBound;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSocketService = ((SocketService.LocalBinder) service).getService();
            mSocketService.addMsgReceivedListener(BaseSocketActivity.this);
            onSocketPrepare(mSocketService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; from then on getSocketService returns
            // null, which is why callers check it.
            mSocketService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsBound = bindService(new Intent(this, SocketService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed before unbinding so that no later callback reaches this activity once it is
        // destroyed.
        if (mSocketService != null) {
            mSocketService.removeMsgReceivedListener(this);
        }
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Called once the service is bound and this activity listens to it.
     */
    protected void onSocketPrepare(SocketService service) {

    }

    public SocketService getSocketService() {
        return mSocketService;
    }

    /**
     * Runs on the UI thread through onSocketMsgReceived; the default ignores the message.
     */
    public void onOtherMsgReceived(Message msg) {

    }

    @Override
    public void onSocketMsgReceived(final Message msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onOtherMsgReceived(msg);
            }
        });
    }

    @Override
    public void onSocketConnected(boolean isConnected) {

    }

    @Override
    public void onSocketSessionClosed() {
        closeOnSessionEnd();
    }

    @Override
    public void onSocketException(Throwable cause) {
        closeOnSessionEnd();
    }

    /**
     * Posted to the UI thread because the toast and finish must run there, while the socket
     * callbacks arrive on other threads.
     */
    private void closeOnSessionEnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A screen the user already left (e.g. after ending the class) stays quiet.
                if (!isFinishing()) {
                    Toast.makeText(BaseSocketActivity.this, R.string.socket_session_closed, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }
}
