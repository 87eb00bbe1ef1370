package com.prirorel.autolavadomini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, and the README's example: launches this build the way Android's launcher does, through
 * the manifest's launcher intent, with one paired printer standing in on the shadow adapter, and
 * prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String PRINTER = "00:11:22:33:44:55";

    /** Launches the manifest's launcher activity, as the home screen does. */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** The user allows the Bluetooth permissions the app asked for. */
    static void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void start() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("Impresora termica");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        MainActivity activity = launch();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grantBluetooth();

        ShadowWebView page = shadowOf(webView(activity));
        MainActivity.BluetoothPrinterInterface printerBridge =
                (MainActivity.BluetoothPrinterInterface) page.getJavascriptInterface("AndroidPrinter");
        MainActivity.DeviceSecurityInterface device =
                (MainActivity.DeviceSecurityInterface) page.getJavascriptInterface("AndroidDevice");
        assertNotNull(printerBridge);
        assertNotNull(device);

        System.out.println("Loaded URL: " + page.getLastLoadedUrl());
        System.out.println("Bridges: AndroidPrinter, AndroidDevice");
        System.out.println("Device code: " + device.getDeviceId());
        System.out.println("Demo build: " + device.isDemo());
        System.out.println("Paired printers: " + printerBridge.getPairedDevices());

        assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());
        assertTrue(printerBridge.getPairedDevices().contains(PRINTER));
    }

    @Test
    public void theBuildShipsThePage() throws Exception {
        try (InputStream in = launch().getAssets().open("www/index.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("AndroidPrinter") && html.contains("AndroidDevice"));
        }
    }
}
