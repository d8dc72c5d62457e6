package com.gardaria.gourmia.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.configurator.DeviceWifiListener;
import com.gardaria.gourmia.ui.configurator.adapter.DeviceWifiScanAdapter;
import com.gardaria.syncleolib.commands.AccessPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi networks the appliance reports and hands the chosen one, with its password, to
 * the host activity (a DeviceWifiListener).
 */
public class SetWifiDialogFragment extends DialogFragment implements DeviceWifiScanAdapter.DeviceWifiScanItemListener {

    private DeviceWifiListener mListener;
    private final DeviceWifiScanAdapter mAdapter = new DeviceWifiScanAdapter(new ArrayList<AccessPoint>(), this);
    private AccessPoint mSelectedAccessPoint;
    private TextView mSsidView;
    private EditText mPasswordView;
    private Button mConnectButton;

    public static SetWifiDialogFragment newInstance() {
        return new SetWifiDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (DeviceWifiListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_wifi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.choose_wifi);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.rv_wifi);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);

        mSsidView = view.findViewById(R.id.tv_ssid);
        mPasswordView = view.findViewById(R.id.et_password);
        mConnectButton = view.findViewById(R.id.btn_connect);
        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedAccessPoint.setKey(mPasswordView.getText().toString());
                mListener.onSaveWifi(mSelectedAccessPoint);
            }
        });

        mListener.onListWifiRequest();
    }

    /** Called by the host with the appliance's answer, on the thread that received it. */
    public void wifiList(final List<AccessPoint> accessPoints) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mAdapter.setItems(accessPoints);
            }
        });
    }

    @Override
    public void onSelectWifi(AccessPoint item) {
        mSelectedAccessPoint = item;
        mSsidView.setText(item.getSsid());
        // The host stores the key of each network the appliance joined, under its SSID.
        mPasswordView.setText(getContext()
                .getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
                .getString(item.getSsid(), ""));
        mConnectButton.setEnabled(true);
    }
}
