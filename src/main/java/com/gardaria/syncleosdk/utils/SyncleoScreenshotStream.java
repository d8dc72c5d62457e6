/*
 * An InputStream whose read returns 0 on every call, without reading from any source.
 */
package com.gardaria.syncleosdk.utils;

import java.io.IOException;
import java.io.InputStream;

public class SyncleoScreenshotStream extends InputStream {
    @Override
    public int read() throws IOException {
        return 0;
    }
}
