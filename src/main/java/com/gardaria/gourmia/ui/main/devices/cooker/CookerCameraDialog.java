/*
 * Full-screen dialog that shows a live picture from a cooker's camera. It reads the device from
 * its arguments, asks DeviceManager for that device's UdpConnection, sends a CmdCapture built with
 * true and registers mStreamCallback. The callback fills streamBuffer chunk by chunk, and
 * handleFull decodes each finished frame into a Bitmap and posts it to mCameraView on the UI
 * thread. When the view is destroyed, a CmdCapture built with false goes out on the same
 * connection. streamBuffer and streamTotal are the only state carried from one chunk to the next.
 */
package com.gardaria.gourmia.ui.main.devices.cooker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.api.commands.gta2800.CmdCapture;
import com.gardaria.syncleolib.udp.StreamCallback;
import com.gardaria.syncleolib.udp.api.connection.UdpConnection;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

public class CookerCameraDialog extends DialogFragment {
    private static final String TAG = CookerCameraDialog.class.getSimpleName();

    /**
     * Read from the arguments in onViewCreated; stays null if no arguments were set.
     */
    @Nullable
    DiscoveredDevice discoveredDevice;

    @Nullable
    private UdpConnection udpConnection;

    @Nullable
    private ImageView mCameraView;

    // Collects the chunks of one camera frame; a chunk at offset 0 starts a new frame
    private StreamCallback mStreamCallback = new StreamCallback() {
        @Override
        public void onData(int size, int offset, byte[] data) {
            Log.i(TAG, "size="+size + ", offset="+offset);
            if (offset == 0) {
                streamTotal = size;
                streamBuffer = null;
                streamBuffer = ByteBuffer.allocate(size);
            }
            // A chunk whose total size differs from the frame being built belongs to another frame
            // and is dropped.
            if (streamTotal != size) {
                return;
            }
            // Chunks must arrive in order. For a 3000-byte frame sent as 1000-byte chunks at
            // offsets 0, 1000 and 2000, each offset equals the buffer position after the previous
            // put. If the chunk at 1000 is lost, the one at 2000 is dropped too, and the partial
            // frame is discarded at the next offset-0 chunk.
            if (offset != streamBuffer.position()) {
                return;
            }
            streamBuffer.put(data);
            if (streamBuffer.position() == streamTotal) {
                handleFull();
            }
        }
    };

    /**
     * streamTotal is the byte count of the frame held in streamBuffer; both are written only in
     * onData.
     */
    private ByteBuffer streamBuffer;
    private int streamTotal;

    public CookerCameraDialog() {
    }

    public static CookerCameraDialog getInstance(DiscoveredDevice device) {
        CookerCameraDialog d = new CookerCameraDialog();

        Bundle args = new Bundle();
        // The device is kept in the arguments so it comes back with the fragment, and
        // onViewCreated reads it back under the same key.
        args.putParcelable("USER_DEVICE_EXTRA", device);
        d.setArguments(args);

        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_NoTitleBar);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // A window feature can only be requested before the dialog's content is set, which
        // DialogFragment does after this method returns.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cooker_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.camera_preview));
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mCameraView = view.findViewById(R.id.iv_camera);
        CmdCapture cmd = new CmdCapture(true);

        Bundle args = getArguments();
        if (args != null) {
            discoveredDevice = args.getParcelable("USER_DEVICE_EXTRA");
        }
        if (discoveredDevice == null) {
            Toast.makeText(getActivity(), "No device", Toast.LENGTH_SHORT).show();
        }

        udpConnection = DeviceManager.getInstance(getActivity()).getConnection(discoveredDevice);
        // The capture command and the callback are set up only when DeviceManager returns a
        // connection; otherwise the image view stays empty.
        if (udpConnection != null) {
            udpConnection.send(CmdCapture.CMD, cmd.getBytes());
            udpConnection.setStreamCallback(mStreamCallback);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (udpConnection != null) {
            CmdCapture cmd = new CmdCapture(false);
            udpConnection.send(CmdCapture.CMD, cmd.getBytes());
        }
    }

    private void handleFull() {
        // The whole backing array is decoded, and that array is exactly one frame because it was
        // allocated at the frame's size. decodeStream returns null for bytes that are not a
        // decodable image, and a null bitmap clears the view.
        final Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(streamBuffer.array()));
        // a frame still on its way when the dialog closed finds no activity
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // View calls must run on the UI thread, so the bitmap is posted there, and mCameraView is
        // checked again inside the posted code.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCameraView != null) {
                    mCameraView.setImageBitmap(bitmap);
                }
            }
        });
    }

}
