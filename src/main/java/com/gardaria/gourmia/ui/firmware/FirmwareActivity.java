/*
 * Drives an over-the-air firmware update of one saved device over UDP. The device MAC comes from
 * the "DEVICE" intent extra, and discovery, started in onResume, connects when that MAC appears,
 * sending the stored token as a handshake. An accepted handshake either fetches and unpacks the
 * latest archive through the HTTP API or goes straight to a reset command. Each firmware reply
 * then moves the shared state field on through reset, chunked writes, an MD5 hash check and done.
 * Network callbacks arrive off the main thread, so progress and dialog updates are posted to the
 * main looper.
 */
package com.gardaria.gourmia.ui.firmware;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.GourmiaApiService;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.utils.ByteUtils;
import com.gardaria.syncleolib.commands.CmdFirmware;
import com.gardaria.syncleolib.commands.CmdHandshakeResponse;
import com.gardaria.syncleolib.commands.Command;
import com.gardaria.syncleolib.udp.UdpCommandCallback;
import com.gardaria.syncleolib.udp.api.connection.UdpConnection;
import com.gardaria.syncleolib.udp.api.discovery.DiscoveryManager;
import com.gardaria.syncleolib.udp.api.discovery.UdpDiscoveryCallback;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;
import com.gardaria.syncleolib.udp.network.Socket;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FirmwareActivity extends AppCompatActivity {
    private static final String TAG = "firmwareUpdater";
    /**
     * Size in bytes of each write payload and of the erased unit skipped in 0xFF runs; also the
     * starting buffer for zip entries of unknown size.
     */
    private static final int chunkSize = 1024;
    private String mDeviceMac;
    private UserDevice mUserDevice;
    private UdpConnection mConnection;
    private DiscoveryManager mDiscoveryManager;

    /**
     * Unpacked archive entries keyed by entry name, filled by downloadFirmware and searched once
     * for the .bin image.
     */
    private Map<String, byte[]> mFirmwareFiles = null;

    private ProgressBar mProgressBar;
    private TextView mProgressText;

    public GourmiaApiService gourmiaApiService = GourmiaApiService.Companion.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware);
        // Keeps the screen on so the activity is not paused mid-upload, which would close the
        // connection in onPause.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // With no unpacked archive the first accepted handshake triggers a download; otherwise it
        // triggers a reset.
        if (mFirmwareFiles == null) {
            state = State.DOWNLOAD;
        } else {
            state = State.RST;
        }

        // TOOLBAR
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.firmware_update));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Matched against discovered devices and used to load the stored UserDevice, whose token
        // opens the handshake and whose type picks the firmware.
        mDeviceMac = getIntent().getStringExtra("DEVICE");
        mUserDevice = DatabaseHelper.getInstance(getApplicationContext()).getUserDevice(mDeviceMac);

        progress = new Progress();

        mProgressText = findViewById(R.id.tv_progress);
        mProgressBar = findViewById(R.id.pb_progress);
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume because onPause closes and drops it; its callback connects once
        // the target MAC is found.
        mDiscoveryManager = new DiscoveryManager(this);
        mDiscoveryManager.addVendor(Config.INSTANCE.getGormiaVendor());
        mDiscoveryManager.addCallback(mDiscoveryCallback);

    }

    @Override
    protected void onPause() {
        super.onPause();
        disconnect();
        if (mDiscoveryManager != null) {
            mDiscoveryManager.removeCallback(mDiscoveryCallback);
            mDiscoveryManager.close();
            mDiscoveryManager = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Replies of type 0 are parsed as handshake responses and replies of type -3 as firmware
     * responses; the connection is opened with a handshake carrying the device token.
     */
    private void connect(final DiscoveredDevice discoveredDevice) {
        if (discoveredDevice == null) {
            return;
        }
        mConnection = new UdpConnection(Socket.getInstance(), discoveredDevice.address);
        mConnection.setCommandCallback(new UdpCommandCallback() {
            @Override
            public void onCommand(int type, byte[] bytes) {
                if (type == 0) {
                    CmdHandshakeResponse response = new CmdHandshakeResponse();
                    response.parseBytes(bytes);
                    Log.d(TAG, "Receive handshake: " + response.toString());

                    if (!Arrays.equals(response.token, new byte[16])) {
                        Log.i(TAG, "onConnected");
                        onConnected();
                    }
                } else if (type == -3) {
                    CmdFirmware firmware = new CmdFirmware();
                    firmware.parseBytes(bytes);

                    // Any nonzero error field in a firmware reply aborts the whole update.
                    if (firmware.error != 0) {
                        handleError("Firmware error");
                        return;
                    }
                    // Each successful firmware reply advances the state machine by one step.
                    handleResponse(discoveredDevice);
                }
            }
        });
        mConnection.send(0, mUserDevice.getToken());
    }

    private void disconnect() {
        if (mConnection != null) {
            mConnection.close();
        }
    }


    /**
     * Runs on every accepted handshake, including reconnects after rediscovery: before an image
     * exists it fetches one, afterwards the upload restarts from the reset command.
     */
    private void onConnected() {
        if (state == State.DOWNLOAD) {
            checkLastVersion();
        } else {
            state = State.RST;
            updateProgress(getString(R.string.uploading_firmware, 0), 0);
            sendCommand(CmdFirmware.reset());
        }
    }

    /**
     * Acts on a reply according to the command last sent, as recorded in state.
     */
    private void handleResponse(DiscoveredDevice discoveredDevice) {
        Log.i(TAG, "handleResponse");
        switch (state) {
            case DOWNLOAD:
                checkLastVersion();
                break;
            case RST:
                startUpdate();
                break;
            case WRT: {
                // Both counts are floats, so the division is fractional: with 2952 units to send
                // and 2048 done, percent is (int)(0.6937 * 100) = 69.
                progress.completedUnitCount = progress.completedUnitCount + lastChunkLength;
                int percent = (int) ((progress.completedUnitCount / progress.totalUnitCount) * 100);
                Log.i(TAG, "Percent = " + percent + "%");
                updateProgress(getString(R.string.uploading_firmware, percent), percent);
                Log.i(TAG, "Wrote: " + Integer.toString(mOff, 16) + " / completedUnitCount: " + progress.completedUnitCount + " of " + progress.totalUnitCount);
                sendNext();
                break;
            }
            case HSH:
                Log.i(TAG, "Verified");
                sendNext();
                break;
            case DNE:
                Log.i(TAG, "Firmware done");
                handleSuccess();
                break;
        }
    }

    private void sendCommand(Command command) {
        if (mConnection == null) return;
        Log.i(TAG, "CMD: " + command.toString());
        mConnection.send(command.getType(), command.getBytes());
    }

    /**
     * Server path of the newest archive, set from the version lookup and read by downloadFirmware.
     */
    private String lastVersionPath;

    /**
     * First of two chained HTTP calls: the body is parsed as a flat JSON object of strings, and
     * its "path" entry feeds downloadFirmware. A transport failure, a non-2xx reply or an
     * unreadable body ends in handleError.
     */
    private void checkLastVersion() {
        updateProgress(getString(R.string.downloading_firmware), 0);

        gourmiaApiService.getLastFirmwareVersionForDevice(mUserDevice.getDeviceType(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "Failed to get last version of firmware");
                handleError("Failed to download firmware");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, "getLastFirmwareVersionForDevice: onResponse " + response);
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String result = null;
                        try {
                            result = responseBody.string();
                            Log.i(TAG, "getLatestFirmare: " + result);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (result == null) {
                            Log.i(TAG, "Failed to get last version of firmware");
                            handleError("Failed to download firmware");
                            return;
                        }

                        Gson gson = new Gson();
                        Type type = new TypeToken<Map<String, String>>(){}.getType();
                        Map<String, String> data = gson.fromJson(result, type);

                        lastVersionPath = data.get("path");
                        downloadFirmware();
                    }
                } else {
                    handleError("Failed to download firmware");
                }
            }
        });
    }

    /**
     * Downloads the archive, unzips every file entry into mFirmwareFiles, then picks the image and
     * starts the device side with a reset command.
     */
    private void downloadFirmware() {
        Log.i(TAG, "downloading firmware from: " + lastVersionPath);
        gourmiaApiService.getFirmwareArchive(lastVersionPath, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "Failed to download firmware");
                handleError("Failed to download firmware");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody == null || !response.isSuccessful()) {
                    Log.i(TAG, "Failed to download firmware: " + response);
                    handleError("Failed to download firmware");
                    return;
                }

                mFirmwareFiles = new HashMap<>();
                try {
                    byte[] buf = responseBody.bytes();
                    Log.i(TAG, "Archive size: " + buf.length);

                    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                    ZipInputStream zis = new ZipInputStream(bais);

                    ZipEntry ze;
                    // Directory entries are skipped, and each file is read fully into its own
                    // array before the next entry.
                    while ((ze = zis.getNextEntry()) != null) {
                        if (ze.isDirectory()) continue;

                        String fileName = ze.getName();

                        // an entry whose size comes after its data (a data descriptor) reports -1:
                        // it is read into a buffer that grows until the entry ends
                        long size = ze.getSize();
                        byte[] dst = new byte[size >= 0 ? (int) size : chunkSize];
                        int offset = 0;
                        int bytesRead;
                        // Reads until the entry ends (-1) or the buffer is full. With a known size
                        // the buffer is exact; with size -1 it doubles when full, so a 2500-byte
                        // entry grows from 1024 to 2048 to 4096 and is then trimmed to 2500.
                        while (((bytesRead = zis.read(dst, offset, dst.length - offset)) >= 0) && (offset < dst.length)) {
                            offset += bytesRead;
                            if (size < 0 && offset == dst.length) dst = Arrays.copyOf(dst, dst.length * 2);
                        }
                        if (size < 0) dst = Arrays.copyOf(dst, offset);

                        // A known-size entry that ends early leaves offset short of the buffer
                        // length, which aborts the unpack.
                        if (offset != dst.length) {
                            throw new IOException();
                        }

                        Log.i(TAG, "Unarchived file " + fileName + " has size " + dst.length + " bytes.");
                        mFirmwareFiles.put(fileName, dst);
                    }

                    zis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Failed to unpack firmware", e);
                    handleError("Failed to download firmware");
                    return;
                }

                Log.i(TAG, "Start uploading " + mFirmwareFiles.toString());

                // Takes the first name ending in .bin in HashMap iteration order, which is
                // unspecified when several match; other entries are kept but not sent.
                for (String fn : mFirmwareFiles.keySet()) {
                    if (fn.endsWith(".bin")) {
                        entdata = mFirmwareFiles.get(fn);
                        break;
                    }
                }

                if (entdata == null) {
                    Log.i(TAG, "Failed to download firmware");
                    handleError("Failed to download firmware");
                    return;
                }

                // Same start as onConnected outside DOWNLOAD: the reset reply leads handleResponse
                // into startUpdate.
                state = State.RST;
                updateProgress(getString(R.string.uploading_firmware, 0), 0);
                sendCommand(CmdFirmware.reset());
            }
        });
    }

    /**
     * Phases named after the command last sent: DOWNLOAD before any image exists, RST after reset,
     * WRT while chunks are written, HSH after the hash check, DNE after done.
     */
    private enum State {
        DOWNLOAD, RST, WRT, HSH, DNE
    }

    private State state = State.DOWNLOAD;
    private byte[] data;
    private byte[] md5;
    /**
     * Length of the write awaiting its reply; added to the completed count when that reply
     * arrives.
     */
    private long lastChunkLength;
    private Progress progress;

    /**
     * Image picked from the archive; null until downloadFirmware finds a .bin entry.
     */
    private byte[] entdata = null;
    /**
     * Offset just past the last byte sent; a multiple of chunkSize until the final short chunk,
     * because skips are whole chunks.
     */
    private int mOff = 0;
    /**
     * Bytes in erased chunks that sendNext is expected to skip, subtracted from the progress
     * total.
     */
    private int mSkipped = 0;

    /**
     * Copies the image, hashes the original with MD5 for the later hash command, counts the
     * skippable erased chunks, then sends the first chunk.
     */
    private void startUpdate() {
        final byte[] erasedChunk = new byte[chunkSize];
        Arrays.fill(erasedChunk, (byte) 0xFF);

        data = new byte[entdata.length];
        System.arraycopy(entdata, 0, data, 0, entdata.length);

        try {
            MessageDigest md5h = MessageDigest.getInstance("md5");
            md5 = md5h.digest(entdata);
        } catch (NoSuchAlgorithmException e) {
            // This is probably bad, doesn't know md5
            e.printStackTrace();
        }

        // erased (all 0xFF) chunks between the first and the last one are skipped by sendNext
        mSkipped = 0;
        // Checks only chunk offsets that are neither the first chunk nor one ending at or past the
        // end; for 5000 bytes these are 1024, 2048 and 3072.
        for (int curByte = chunkSize; curByte + chunkSize < data.length; curByte += chunkSize) {
            if (ByteUtils.startsWith(data, curByte, erasedChunk)) mSkipped += chunkSize;
        }

        updateProgress(getString(R.string.uploading_firmware, 0), 0);
        sendNext();
    }

    /**
     * Called from startUpdate and from handleResponse, so each acknowledged reply sends at most
     * one new command.
     */
    private void sendNext() {
        switch (state) {
            case RST:
                byte[] firstChunk;
                // The first chunk always goes out at offset 0, even if erased; an image shorter
                // than chunkSize is sent whole here.
                firstChunk = Arrays.copyOf(data, Math.min(data.length, chunkSize));
                state = State.WRT;
                mOff = firstChunk.length;
                lastChunkLength = mOff;
                progress.totalUnitCount = data.length - mSkipped;
                progress.completedUnitCount = 0;
                updateProgress(getString(R.string.uploading_firmware, 0), 0);
                Log.i(TAG, "State.WRT");
                sendCommand(CmdFirmware.write(0, firstChunk));
                break;
            case WRT:
                // Skip length is rounded down to whole chunks and never reaches the end of the data
                int start;
                for (start = 0; ((mOff + start) < data.length) && (data[mOff + start] == (byte) 0xFF); start++) ;
                // Runs shorter than one chunk are written normally. Example: 5000 bytes, mOff 1024
                // and 0xFF at 1024..3071 give start 2048; the remainder 1928 is nonzero, so 1024
                // bytes from 3072 are written and mOff becomes 4096.
                if (start < chunkSize) {
                    start = 0;
                }
                start -= start % chunkSize;
                // When whole-chunk skipping would consume the rest, one chunk is given back: 4096
                // bytes that are 0xFF from 2048 give start 1024 and a final write at 3072.
                if (((data.length - mOff - start) == 0) && (start > 0)) {
                    start -= chunkSize;
                }
                byte[] chunk = new byte[Math.min(data.length - mOff - start, chunkSize)];
                System.arraycopy(data, mOff + start, chunk, 0, chunk.length);

                // An empty chunk means mOff has reached the end, so the device is asked to check
                // the MD5 over the whole range.
                if (chunk.length == 0) {
                    state = State.HSH;
                    Log.i(TAG, "State.HSH");
                    sendCommand(CmdFirmware.hash(md5, 0, data.length));
                    return;
                }

                state = State.WRT;
                sendCommand(CmdFirmware.write(mOff + start, chunk));
                Log.i(TAG, "State.WRT");
                // Moves past both the skipped run and the chunk just sent.
                mOff += start + chunk.length;
                lastChunkLength = chunk.length;
                break;
            case HSH: {
                // Reached when the hash reply carried no error; the done command follows, and its
                // reply leads to handleSuccess.
                updateProgress(getString(R.string.verifying_firmware), 100);

                state = State.DNE;
                Log.i(TAG, "State.DNE");
                sendCommand(CmdFirmware.done());
                break;
            }
        }
    }

    /**
     * Closes the connection after the done reply, then on the main thread shows full progress and
     * a dialog whose OK button finishes the activity.
     */
    private void handleSuccess() {
        mDeviceMac = "";
        disconnect();

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(100);
                mProgressText.setText(getString(R.string.progress_percent, 100));

                AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareActivity.this);
                builder.setTitle("Success!");
                builder.setMessage("Your device was updated, please wait for device reboot")
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Shared failure path for HTTP, unpack, device and discovery errors: disconnects and posts a
     * dialog whose OK button finishes the activity.
     */
    private void handleError(final String msg) {
        disconnect();
        mDeviceMac = "";

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareActivity.this);
                builder.setTitle("Error");
                builder.setMessage(msg)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void handleDisconnect() {
        handleError("Device lost");
    }

    private UdpDiscoveryCallback mDiscoveryCallback = new UdpDiscoveryCallback() {
        @Override
        public void onDeviceFound(DiscoveredDevice device) {
            Log.i(TAG, "onDeviceFound: " + device);
            // Only the target device is handled; any existing connection is closed first, so each
            // rediscovery starts again with a handshake.
            if (device.getMac().equals(mDeviceMac)) {
                disconnect();
                connect(device);
            }
        }

        @Override
        public void onDeviceLost(DiscoveredDevice device) {
            Log.i(TAG, "onDeviceLost: " + device);
            // Losing the target shows the error dialog and closes the connection.
            if (device.getMac().equals(mDeviceMac)) {
                handleDisconnect();
                disconnect();
            }
        }
    };


    /**
     * Callers include OkHttp callbacks, which run off the main thread, so the views are changed in
     * a posted runnable.
     */
    private void updateProgress(final String text, final int percent) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(percent);
                mProgressText.setText(text);
            }
        });
    }

    /**
     * Sizes the array from the file length cast to int. When the first read returns fewer bytes,
     * the loop reads the rest through a scratch buffer and copies each piece into place.
     */
    private byte[] readFileToBytes(File file) throws IOException {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        byte[] tmpBuff = new byte[size];
        FileInputStream fis = new FileInputStream(file);
        try {

            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            fis.close();
        }

        return bytes;
    }
}
