package com.gardaria.gourmia.ui.main;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Capture screen that ConfiguratorActivity hands to IntentIntegrator; the zxing CaptureActivity
 * scans and returns the result that IntentIntegrator.parseActivityResult reads.
 */
public class QrScannerActivity extends CaptureActivity {
}
