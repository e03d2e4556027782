package com.dordenor.teachrec.ui.classroom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.socket.entity.res.ResLoginEntity;
import com.dordenor.teachrec.net.socket.msg.Message;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Connects to the host given by the extras "ip" and "hostName" and opens ControllerActivity once
 * the host accepts the login. A host that does not answer is reported, with a button to try again.
 */
public class ClassLoginActivity extends BaseSocketActivity {

    private String mIp;
    private String mHostName;
    private View mProgress;
    private TextView mStatus;
    private View mBtnRetry;
    private ObjectMapper mapper = new ObjectMapper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mIp = getIntent().getStringExtra("ip");
        mHostName = getIntent().getStringExtra("hostName");
        setTitle(mHostName);
        mProgress = findViewById(R.id.progress);
        mStatus = (TextView) findViewById(R.id.status);
        mBtnRetry = findViewById(R.id.btn_retry);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnecting();
                getSocketService().doConnect(mIp);
            }
        });
        showConnecting();

        // Started as well as bound, so the connection outlives this screen.
        startService(new Intent(this, SocketService.class));
    }

    @Override
    protected void onSocketPrepare(SocketService service) {
        super.onSocketPrepare(service);
        // TcpClient ignores a connect to the host it is already connected to, so no reply would
        // come: go straight to the controller.
        if (service.isActive() && mIp.equals(service.getConnectedIp())) {
            openController();
            return;
        }
        service.doConnect(mIp);
    }

    @Override
    public void onSocketConnected(final boolean isConnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    showConnecting();
                    // Same as SocketService's ACTION_CONNECT_HOST: a copy of the set, since the
                    // one SharedPreferences returns must not be changed.
                    Set<String> hostSet = new HashSet<String>(mPref.getStringSet(Constants.SharedPreference.PREF_RECENT_HOST, new HashSet<String>()));
                    hostSet.add(mIp);
                    mPref.edit().putStringSet(Constants.SharedPreference.PREF_RECENT_HOST, hostSet).putString(mIp, mHostName).apply();
                } else {
                    showFailed();
                }
            }
        });
    }

    /**
     * The session ending here means the host went away before the login finished.
     */
    @Override
    public void onSocketSessionClosed() {
        onSocketConnected(false);
    }

    @Override
    public void onSocketException(Throwable cause) {
        onSocketConnected(false);
    }

    @Override
    public void onOtherMsgReceived(Message msg) {
        if (msg.getTag() == Constants.SocketMsgTag.TAG_LOGIN) {
            try {
                ResLoginEntity entity = mapper.readValue(msg.getTxtData(), ResLoginEntity.class);
                if (entity.getResultCode() == 0) {
                    openController();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void openController() {
        Intent intent = new Intent(this, ControllerActivity.class);
        intent.putExtra("hostName", mHostName);
        startActivity(intent);
        finish();
    }

    private void showConnecting() {
        mProgress.setVisibility(View.VISIBLE);
        mBtnRetry.setVisibility(View.GONE);
        mStatus.setText(getString(R.string.class_login_connecting, mHostName));
    }

    private void showFailed() {
        mProgress.setVisibility(View.GONE);
        mBtnRetry.setVisibility(View.VISIBLE);
        mStatus.setText(getString(R.string.class_login_no_answer, mHostName));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
