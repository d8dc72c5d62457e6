/*
 * Settings screen that lists the user's undeleted devices, toggles demo mode and shows account
 * sign-in state. onViewCreated builds the list adapter, whose item click opens a bottom sheet with
 * rename, share, unpair and Wi-Fi reconfigure actions. Each action writes the changed UserDevice
 * back through DatabaseHelper and DeviceManager, then rebuilds the list with initAdapter. The host
 * activity is told through the listener (updateDatabase, sendResetWifi). Device sync push events
 * arrive on the main thread while the fragment is started and also rebuild the list, as does
 * onResume.
 */
package com.gardaria.gourmia.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AnalyticsApi;
import com.gardaria.gourmia.api.AuthManager;
import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.api.DeviceSyncPushReceived;
import com.gardaria.gourmia.api.DeviceType;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.service.SubscriptionService;
import com.gardaria.gourmia.ui.auth.SignInActivity;
import com.gardaria.gourmia.ui.configurator.AbleConfiguratorActivity;
import com.gardaria.gourmia.ui.configurator.ConfiguratorActivity;
import com.gardaria.gourmia.ui.configurator.dialog.ShareDeviceFragment;
import com.gardaria.gourmia.ui.dialog.InputDialog;
import com.gardaria.gourmia.ui.main.devices.model.GroupItem;
import com.gardaria.gourmia.ui.rightscontrol.RightsControlActivity;
import com.gardaria.gourmia.utils.Promise;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;
import com.gardaria.syncleolib.udp.model.DeviceToken;
import com.gardaria.syncleolib.udp.model.MacAddress;
import com.gardaria.syncleolib.utils.ByteUtils;
import com.gardaria.wificonnectivitylib.WifiConnectivityApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends Fragment {
    @Nullable
    private OnFragmentInteractionListener mListener;

    private WifiConnectivityApi mWifiConnectivityApi;
    private RecyclerView mDevices;
    /**
     * Also read by the unpair action: while demo mode is on, unpairing a device adds a virtual
     * device of the same type in its place.
     */
    private SwitchCompat switchCompatDemoMode;
    private TextView gourmiaAccountAction;
    private TextView gourmiaAccount;
    private SettingsDevicesAdapter mAdapter;
    private DatabaseHelper mDatabaseHelper;
    private AnalyticsApi mAnalyticsApiClient;

    /**
     * Delivered on the main thread only between onStart and onStop, because registration happens
     * there; it rebuilds the list from the database.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncEvent(DeviceSyncPushReceived event) {
        initAdapter();

    }

    /**
     * Arguments are an empty Bundle, so the fragment carries no launch parameters.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup toolbar
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.nav_settings));

        // The host gets the toolbar only if it is attached as a listener; otherwise the title is
        // set but the toolbar is not handed over.
        if (mListener != null) {
            mListener.setToolbar(toolbar);
        }

        mAnalyticsApiClient = AnalyticsApi.INSTANCE;
        mAnalyticsApiClient.track(AnalyticsApi.ScreenType.Settings, new HashMap<String, Object>());
        mWifiConnectivityApi = WifiConnectivityApi.INSTANCE;

        gourmiaAccountAction = view.findViewById(R.id.tv_gourmia_account_action);
        gourmiaAccount = view.findViewById(R.id.tv_gourmia_account);
        mDatabaseHelper = DatabaseHelper.getInstance(getActivity());
        // Item clicks open a per-device bottom sheet; every action handler inside it closes the
        // sheet first and then works on item.userDevice.
        mAdapter = new SettingsDevicesAdapter(new SettingsDevicesAdapter.OnItemListener() {
            @Override
            public void onItemClicked(final GroupItem item) {
                // Virtual (demo) devices get no action sheet at all.
                if (item.userDevice != null && item.userDevice.isVirtual()) return;

                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
                View sheetView = getActivity().getLayoutInflater()
                        .inflate(R.layout.bottom_sheet_device, null);

                LinearLayout actionRenameDevice =
                        sheetView.findViewById(R.id.action_rename_device);
                actionRenameDevice.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The sheet is cancelled before the dialog opens so the two never
                                // show together.
                                bottomSheetDialog.cancel();
                                if (item.userDevice != null) {
                                    String deviceName = item.userDevice.getTitle();
                                    final InputDialog inputDialog = new InputDialog(getActivity());
                                    inputDialog.setTitle(R.string.action_rename_device);
                                    inputDialog.setText(deviceName);
                                    // Pre-fills the current title and puts the cursor after its
                                    // last character, e.g. a 7-letter title gives selection 7.
                                    inputDialog.setSelection(deviceName.length());
                                    inputDialog.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Editable text = inputDialog.getText();
                                            if (text != null) {
                                                // Save order: update title and lastModified, persist
                                                // locally, push a sync, then rebuild this list and
                                                // ask the host to refresh its own data.
                                                item.userDevice.setTitle(text.toString());
                                                item.userDevice.setLastModified(new Date());
                                                DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
                                                dbHelper.addUserDevice(item.userDevice);
                                                DeviceManager deviceManager = DeviceManager.getInstance(getActivity());
                                                deviceManager.syncDevices();

                                                initAdapter();
                                                if (mListener != null) mListener.updateDatabase();
                                            }
                                        }
                                    });
                                    inputDialog.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                                    inputDialog.show();
                                }
                            }
                        }
                );

                LinearLayout actionShareDevice =
                        sheetView.findViewById(R.id.action_share_device);

                // A virtual device hides the share action; a missing userDevice leaves it visible.
                actionShareDevice.setVisibility(
                        item.userDevice != null && item.userDevice.isVirtual() ?
                                View.GONE :
                                View.VISIBLE);
                actionShareDevice.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                bottomSheetDialog.cancel();
                                if (item.userDevice != null) {
                                    ShareDeviceFragment shareDeviceFragment = ShareDeviceFragment.Companion.newInstance(item.userDevice);
                                    // Shown through the child fragment manager so the dialog is
                                    // tied to this fragment's lifecycle.
                                    shareDeviceFragment.show(getChildFragmentManager(), "ShareDeviceFragment");
                                }
                            }
                        }
                );

                LinearLayout actionDelete = sheetView.findViewById(R.id.action_unpair);
                actionDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheetDialog.cancel();
                        if (item.userDevice != null) {
                            mAnalyticsApiClient.track(item.userDevice, new DeviceToken(item.userDevice.getToken()), AnalyticsApi.DeviceEvent.Unpaired, new HashMap<String, Object>());

                            // A DiscoveredDevice carrying only the MAC is enough to identify the
                            // device for both the local disconnect and the MQTT disconnect.
                            DiscoveredDevice discoveredDevice = new DiscoveredDevice();

                            discoveredDevice.macAddress = new MacAddress(item.userDevice.getMac());

                            DeviceManager deviceManager = DeviceManager.getInstance(getActivity());

                            deviceManager.disconnect(discoveredDevice);
                            deviceManager.disconnectMqttDevice(discoveredDevice);

                            ((MainActivity) getActivity()).getDiscoveredDevices().remove(item.userDevice.getMac());
                            // Unpairing is a soft delete: the record is flagged deleted with a new
                            // lastModified and written back, so the following sync carries the
                            // deletion.
                            item.userDevice.setDeleted(true);
                            item.userDevice.setLastModified(new Date());
                            mDatabaseHelper.addUserDevice(item.userDevice);

                            // With demo mode on, a virtual device of the unpaired device's type is
                            // added so the demo set keeps that type; this comes after the soft
                            // delete, since no virtual device is added while that type is in use.
                            if (switchCompatDemoMode.isChecked()) {
                                DeviceManager.getInstance(getActivity()).addVirtualDevice(item.userDevice.getDeviceType());
                            }
                            // the host's list drops the device now; the sync (none when signed out
                            // or offline) may bring further changes
                            if (mListener != null) mListener.updateDatabase();

                            DeviceManager.getInstance(getActivity())
                                    .syncDevices().then(new Promise.OnSuccessListener() {
                                @Override
                                public Object onSuccess(Object result) {
                                    if (mListener != null) mListener.updateDatabase();
                                    return null;
                                }
                            });
                            mAdapter.removeItem(item.userDevice);
                        }
                    }
                });

                LinearLayout actionReconfigure = sheetView.findViewById(R.id.action_configure_wifi);

                // Reconfigure is shown for a non-virtual device that is either not discovered or
                // discovered on the local network; when userDevice is null the default visibility
                // from the layout stays.
                if (item.userDevice != null) {
                    DiscoveredDevice discoveredDevice = ((MainActivity) getActivity()).getDiscoveredDevices().get(item.userDevice.getMac());
                    boolean visible = !item.userDevice.isVirtual() && (discoveredDevice == null || discoveredDevice.isLocal);
                    actionReconfigure.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                actionReconfigure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheetDialog.cancel();

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Wifi settings will be reseted!")
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Push subscriptions are unregistered before the device
                                        // goes into reconfiguration.
                                        SubscriptionService.UnregisterAllPushes(getActivity());
                                        if (item.userDevice != null) {
                                            // Device type 9 goes straight to
                                            // AbleConfiguratorActivity after being marked deleted;
                                            // every other type takes the reset-Wi-Fi path below.
                                            if (item.userDevice.getDeviceType() == DeviceType.SOUSVIDE_GSV150) {
                                                item.userDevice.setDeleted(true);
                                                mDatabaseHelper.addUserDevice(item.userDevice);

                                                final Intent intent = new Intent(getActivity(), AbleConfiguratorActivity.class);
                                                startActivity(intent);
                                            } else {
                                                // The host sends the Wi-Fi reset by MAC; without a
                                                // listener no reset is sent, but the device is still
                                                // marked deleted and the configurator still opens.
                                                if (mListener != null)
                                                    mListener.sendResetWifi(item.userDevice.getMac());

                                                // The one-second delay separates sending the reset
                                                // command from marking the device deleted and
                                                // opening ConfiguratorActivity. The activity is
                                                // taken now: the user may leave this screen meanwhile.
                                                final Activity activity = getActivity();
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        item.userDevice.setDeleted(true);
                                                        mDatabaseHelper.addUserDevice(item.userDevice);

                                                        final Intent intent = new Intent(activity, ConfiguratorActivity.class);
                                                        activity.startActivity(intent);
                                                    }
                                                }, 1000);
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .create()
                                .show();


                    }
                });

                LinearLayout actionCancel = sheetView.findViewById(R.id.action_cancel);
                actionCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheetDialog.cancel();
                    }
                });

                bottomSheetDialog.setContentView(sheetView);
                bottomSheetDialog.show();
            }

            @Override
            public boolean onItemLongClicked(final GroupItem item) {
                return false;
            }
        });

        // Initialize devices list
        mDevices = view.findViewById(R.id.rl_devices);
        // Nested scrolling is off so the list scrolls with its parent layout instead of on its
        // own.
        mDevices.setNestedScrollingEnabled(false);
        mDevices.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mDevices.getContext());

        mDevices.setLayoutManager(layoutManager);
        mDevices.setAdapter(mAdapter);

        final View addDevice = view.findViewById(R.id.action_add_device);
        addDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Adding a device needs an active Wi-Fi connection; the current network is saved
                // as the home Wi-Fi before the configurator opens.
                if (mWifiConnectivityApi.checkWifiConnected()) {
                    String wifiName = mWifiConnectivityApi.getCurrentWifi();
                    mWifiConnectivityApi.setHomeWifi(wifiName);

                    final Intent intent = new Intent(getActivity(), ConfiguratorActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(),
                            getString(R.string.connect_to_wifi),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });


        // Demo mode counts as on when the database holds at least one virtual device.
        List<UserDevice> virtualDevices = mDatabaseHelper.getAllVirtualUserDevices();

        switchCompatDemoMode = view.findViewById(R.id.sc_demo_mode);

        if (virtualDevices != null) {
            // The initial state is set before the change listener is attached, so restoring it
            // does not add or remove devices.
            switchCompatDemoMode.setChecked(virtualDevices.size() > 0);
        }

        switchCompatDemoMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The devices follow the switch whatever changed it (a press, a drag or a restored
                // state): checked adds the demo set, unchecked removes it.
                if (isChecked) {
                    enableDemoMode();
                } else {
                    disableDemoMode();
                }
            }
        });
        View demoMode = view.findViewById(R.id.action_demo_mode);
        demoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        updateGourmiaAccountActionView();
        View gourmiaAcc = view.findViewById(R.id.ll_gourmia_account);
        gourmiaAcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When signed in, a tap asks to confirm sign-out; when signed out, it opens
                // SignInActivity, and onResume refreshes the account labels on return.
                if (AuthManager.getInstance().isAuthorized()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.sign_out))
                            .setMessage(getString(R.string.sign_out_text))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The labels are refreshed right after sign-out so the row
                                    // switches to the sign-in state without leaving the screen.
                                    AuthManager.getInstance().signOut();
                                    updateGourmiaAccountActionView();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();
                } else {
                    final Intent intent = new Intent(getActivity(), SignInActivity.class);
                    startActivity(intent);
                }
            }
        });

        View rightsControl = view.findViewById(R.id.ll_rights_control);
        rightsControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(getActivity(), RightsControlActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Registers for sync push events only while the fragment is visible; onStop undoes it, so each
     * registration has a matching unregister.
     */
    public void onStart(){
        super.onStart();
        EventBus.getDefault().register(this);
    }

    public void onStop(){
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Adds one virtual device per listed type, then rebuilds the list and tells the host that the
     * database changed.
     */
    private void enableDemoMode() {
        DeviceManager.getInstance(getActivity()).addVirtualDevice(DeviceType.TEAMAKER_GWTC8500);
        DeviceManager.getInstance(getActivity()).addVirtualDevice(DeviceType.COFFEEMAKER_GCMW4750);
        DeviceManager.getInstance(getActivity()).addVirtualDevice(DeviceType.COFFEEMAKER_GCM1108);
        DeviceManager.getInstance(getActivity()).addVirtualDevice(DeviceType.COFFEEMAKER_GCM1120);
        DeviceManager.getInstance(getActivity()).addVirtualDevice(DeviceType.AIR_FRY_GTA_2800);
        DeviceManager.getInstance(getActivity()).addVirtualDevice(DeviceType.SOUSVIDE_GMC650);
        DeviceManager.getInstance(getActivity()).addVirtualDevice(DeviceType.MULTICOOKER_GMC522);
        DeviceManager.getInstance(getActivity()).addVirtualDevice(DeviceType.MULTICOOKER_GMCW840);
        DeviceManager.getInstance(getActivity()).addVirtualDevice(DeviceType.PRESSURE_COOKER_GPC800);
        DeviceManager.getInstance(getActivity()).addVirtualDevice(DeviceType.SOUSVIDE_GSV150);
        DeviceManager.getInstance(getActivity()).addVirtualDevice(DeviceType.SOUSVIDE_GSV165);
        DeviceManager.getInstance(getActivity()).addVirtualDevice(DeviceType.SOUSVIDE_GSV170);
        initAdapter();
        if (mListener != null) mListener.updateDatabase();
    }

    private void disableDemoMode() {

        // Removes every virtual device from the database; with none stored, this just refreshes
        // the list and notifies the host.
        List<UserDevice> virtualDevices = mDatabaseHelper.getAllVirtualUserDevices();
        if (virtualDevices != null) {
            mDatabaseHelper.removeUserDevices(virtualDevices);
        }
        initAdapter();
        if (mListener != null) mListener.updateDatabase();

    }

    /**
     * Signed in: the action reads sign-out and the account line shows the username. Signed out:
     * the action reads sign-in and the account line is hidden.
     */
    private void updateGourmiaAccountActionView() {
        if (AuthManager.getInstance().isAuthorized()) {
            gourmiaAccountAction.setText(getString(R.string.sign_out));
            gourmiaAccount.setText(getString(R.string.signed_in_as, AuthManager.getInstance().getUsername()));
            gourmiaAccount.setVisibility(View.VISIBLE);
        } else {
            gourmiaAccountAction.setText(getString(R.string.sign_in));
            gourmiaAccount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        initAdapter();
        updateGourmiaAccountActionView();
    }

    /**
     * Called from outside to refresh only the account row; the device list is left unchanged.
     */
    public void updateViews() {
        updateGourmiaAccountActionView();
    }

    /**
     * Rebuilds the device list from the database; it can run from onResume and from sync events.
     */
    private void initAdapter() {
        // The helper is fetched here when it is still null, so a rebuild never depends on
        // onViewCreated having set the field.
        if(mDatabaseHelper == null) {
            mDatabaseHelper = DatabaseHelper.getInstance(getActivity());
        }

        List<GroupItem> items = new ArrayList<>();
        List<UserDevice> devices = mDatabaseHelper.getUndeletedUserDevices();
        for (UserDevice device : devices) {
            if (!device.isDeleted()){
                // Item ids are 1-based positions in the filtered list, e.g. the third kept device
                // gets id 3; the subtitle is the MAC formatted by ByteUtils.toMac.
                items.add(new GroupItem(items.size() + 1, device.getTitle(), ByteUtils.toMac(device.getMac()), device, null, null));
            }
        }

        // Before onViewCreated creates the adapter, the built list is discarded.
        if(mAdapter != null) {
            mAdapter.setItems(items);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; attaching to any other context
        // throws at attach time instead of failing later on a callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Older platforms call this overload with the Activity; it applies the same listener rule as
     * the Context version.
     */
    @Deprecated
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops delayed callbacks and dialogs from reaching a detached
        // host.
        mListener = null;
    }
}
