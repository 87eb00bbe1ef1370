/*
 * Shows a bundled web page in a full-screen WebView and lets that page reach native features
 * through two JavaScript bridges. The printer bridge takes JSON strings from the page and parses
 * them with org.json. It builds a receipt as one string that mixes ESC/POS control codes with
 * padded text columns, writes it as ISO-8859-1 bytes over a Bluetooth RFCOMM socket, and answers
 * with a small JSON status string. The device bridge hashes a hardware identifier into a short
 * code. The adapter field is set in onCreate before the page loads and is read by every printer
 * call; link clicks and JavaScript dialogs are routed to native intents and dialogs.
 */
package com.prirorel.autolavadomini;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Set once in onCreate. It stays null on hardware without Bluetooth, which is why each bridge
     * method that uses it checks for null first.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Passed to requestPermissions so that a permission result can be matched to this request.
     */
    private static final int REQ_BLUETOOTH_PERMISSION = 101;
    
    // UUID estándar SPP para impresoras ESC/POS
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The lint warning is suppressed because the page relies on scripts and on the bridges added
     * below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inicializar Bluetooth
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The permission request is asynchronous, so onCreate keeps going and the page may load
        // before the user answers. Bridge calls made meanwhile can hit a SecurityException, which
        // getPairedDevices absorbs by returning an empty list.
        checkBluetoothPermissions();

        // Crear WebView programáticamente
        webView = new WebView(this);
        // The WebView is the whole content view with no layout file, so onBackPressed and the
        // clients below all act on this single instance.
        setContentView(webView);

        // Configurar WebSettings
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Enables localStorage and sessionStorage for the page; without it, web storage is
        // unavailable inside the WebView.
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Añadir interfaz de JavaScript para comunicación con la impresora térmica y seguridad de dispositivo
        webView.addJavascriptInterface(new BluetoothPrinterInterface(), "AndroidPrinter");
        // Each object is exposed to page scripts under the given global name, e.g.
        // window.AndroidPrinter.printTicket(...). Only methods marked @JavascriptInterface are
        // callable from JavaScript.
        webView.addJavascriptInterface(new DeviceSecurityInterface(), "AndroidDevice");

        // Configurar WebViewClient para manejar enlaces externos (WhatsApp, Correo, Facebook, Teléfono)
        webView.setWebViewClient(new WebViewClient() {
            // Returning true means the app handled the URL and the WebView does not navigate;
            // returning false lets the WebView load it itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;

                // Messaging-app links go to whatever app handles ACTION_VIEW for them. If none
                // exists, startActivity throws and a native dialog is shown instead, still
                // returning true so the WebView does not try to open the link.
                if (url.startsWith("https://wa.me/") || url.startsWith("whatsapp://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("WhatsApp no encontrado")
                                .setMessage("No se encontró la aplicación de WhatsApp instalada en este dispositivo.")
                                .setPositiveButton("Aceptar", null)
                                .show();
                        return true;
                    }
                }

                // ACTION_SENDTO with a mailto: URI opens a mail composer; on failure, false hands
                // the URL back to the WebView.
                if (url.startsWith("mailto:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                // ACTION_DIAL only fills in the dialer and does not place the call, so no call
                // permission is needed.
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                // These web hosts open outside the WebView. Prefix matching catches any path under
                // them, but a differently written host (for example one without www) falls through
                // to the WebView.
                if (url.startsWith("https://www.facebook.com/") ||
                    url.startsWith("http://www.vendor-site.example") ||
                    url.startsWith("https://www.vendor-home.example") ||
                    url.startsWith("https://secure.mlstatic.com/") ||
                    url.startsWith("https://www.mercadopago.com")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                // Bundled asset pages, like any URL not matched above, stay inside the WebView.
                if (url.startsWith("file:///android_asset/")) {
                    return false; // Dejar que el WebView cargue los archivos internos
                }

                return false;
            }
        });

        // Configurar WebChromeClient para interceptar alert(), confirm(), prompt() y registrar consola
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true takes over the dialog, and the JsResult must then be confirmed or
            // cancelled; the page's script waits until it is. setCancelable(false) forces a button
            // press, so the result is always resolved.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("SIEN Lavado Lite")
                        .setMessage(message)
                        .setPositiveButton("Aceptar", (dialog, which) -> result.confirm())
                        .setCancelable(false)
                        .show();
                return true;
            }

            // "Sí" maps to confirm(), so confirm() returns true in JavaScript; "No" maps to
            // cancel(), which returns false.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("SIEN Lavado Lite")
                        .setMessage(message)
                        .setPositiveButton("Sí", (dialog, which) -> result.confirm())
                        .setNegativeButton("No", (dialog, which) -> result.cancel())
                        .setCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // The prompt's default value prefills the field; a null default becomes empty
                // text.
                final EditText input = new EditText(MainActivity.this);
                input.setText(defaultValue != null ? defaultValue : "");
                input.setSingleLine(true);

                // "Aceptar" returns the typed text to the script, while "Cancelar" makes prompt()
                // return null in JavaScript.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("SIEN Lavado Lite")
                        .setMessage(message)
                        .setView(input)
                        .setPositiveButton("Aceptar", (dialog, which) -> result.confirm(input.getText().toString()))
                        .setNegativeButton("Cancelar", (dialog, which) -> result.cancel())
                        .setCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Cargar el index.html local de assets/www
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * A runtime request is made only from Android 12 (API level S) on, where connecting and
     * scanning are runtime permissions; on older versions nothing is requested here. Both
     * permissions are requested whenever CONNECT alone is missing.
     */
    private void checkBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN
                }, REQ_BLUETOOTH_PERMISSION);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history, so the activity closes only when the page
        // has nothing to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clase puente (Javascript to Android). Expone métodos para escanear impresoras emparejadas,
     * imprimir ticket térmico directamente enviando bytes ESC/POS e imprimir ticket de corte.
     */
    public class BluetoothPrinterInterface {

        @JavascriptInterface
        public boolean isAvailable() {
            return true; // Si está llamando a esto, es que se está ejecutando en la APK de Android
        }

        @JavascriptInterface
        public boolean isBluetoothEnabled() {
            // Returns false both when the device has no adapter and when Bluetooth is turned off.
            return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        }

        @SuppressLint("MissingPermission")
        @JavascriptInterface
        public String getPairedDevices() {
            // Returns JSON array text of {"name":...,"address":...} objects. When the adapter is
            // missing or off, or the permission is denied, it returns "[]" rather than throwing
            // into JavaScript.
            JSONArray list = new JSONArray();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return list.toString();
            }

            try {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (pairedDevices != null) {
                    for (BluetoothDevice device : pairedDevices) {
                        JSONObject dev = new JSONObject();
                        // A bonded device can report a null name, so a fixed placeholder keeps the
                        // name field a string.
                        dev.put("name", device.getName() != null ? device.getName() : "Dispositivo Desconocido");
                        dev.put("address", device.getAddress());
                        list.put(dev);
                    }
                }
            } catch (SecurityException e) {
                // Permiso denegado de Bluetooth
            } catch (Exception e) {
                e.printStackTrace();
            }

            return list.toString();
        }

        @JavascriptInterface
        public String testPrint(String macAddress, String paperWidth) {
            // Only "80mm" (case ignored) selects 48 columns. Any other value, including null,
            // selects 32 columns, the 58 mm layout.
            int width = "80mm".equalsIgnoreCase(paperWidth) ? 48 : 32;
            StringBuilder sb = new StringBuilder();
            
            // Comandos de inicialización y alineación centrada
            sb.append(buildEscPosCommand("INIT"));
            sb.append(buildEscPosCommand("ALIGN_CENTER"));
            sb.append(buildEscPosCommand("BOLD_ON"));
            // DOUBLE_SIZE doubles both width and height, so only half as many characters fit on a
            // line until NORMAL_SIZE is sent.
            sb.append(buildEscPosCommand("DOUBLE_SIZE"));
            sb.append("SIEN LAVADO\n");
            sb.append(buildEscPosCommand("NORMAL_SIZE"));
            sb.append("IMPRESORA BLUETOOTH OK\n");
            sb.append(buildEscPosCommand("BOLD_OFF"));
            sb.append(makeDivider(width)).append("\n");
            sb.append("Conexion directa exitosa\n");
            sb.append("Ancho: ").append(width == 48 ? "80 mm" : "58 mm (Bolsillo)").append("\n");
            sb.append("Dispositivo: ").append(macAddress).append("\n");
            sb.append(makeDivider(width)).append("\n");
            sb.append(buildEscPosCommand("BOLD_ON"));
            sb.append("LISTA PARA TRABAJAR EN PISTA\n");
            sb.append(buildEscPosCommand("BOLD_OFF"));
            sb.append("www.vendor-site.example\n\n\n\n");
            sb.append(buildEscPosCommand("CUT"));
            
            // The whole job goes out in one write, and the JSON status string is passed straight
            // back to the page.
            return sendRawToPrinter(macAddress, sb.toString());
        }

        @JavascriptInterface
        public String printTicket(String ticketDataJson, String configJson) {
            try {
                // Malformed JSON in either argument throws and is caught at the end as a failure
                // status; missing keys fall back to the opt* defaults instead.
                JSONObject t = new JSONObject(ticketDataJson);
                JSONObject cfg = new JSONObject(configJson);

                // An absent macAddress yields "", which sendRawToPrinter reports as no printer
                // configured.
                String macAddress = cfg.optString("macAddress", "");
                String paperSize = cfg.optString("paperWidth", "58mm");
                int width = "80mm".equalsIgnoreCase(paperSize) ? 48 : 32;

                String empresa = cfg.optString("nombreEmpresa", "MI AUTOLAVADO");
                String telefono = cfg.optString("telefonoEmpresa", "");
                String footer = cfg.optString("mensajeTicket", "¡Gracias por su visita!");

                // Pads to at least four digits: folio 7 prints as 0007, 12345 stays 12345, and a
                // missing folio prints 0001.
                String folio = String.format("%04d", t.optInt("folio", 1));
                String placa = t.optString("vehiculo_placa", "SIN PLACA");
                String desc = t.optString("vehiculo_desc", "Vehiculo");
                String paquete = t.optString("paquete_nombre", "Lavado");
                String lavador = t.optString("lavador_nombre", "N/A");
                double total = t.optDouble("total", 0.0);
                boolean pagado = t.optBoolean("pagado", false);
                String metodo = t.optString("metodo_pago", "EFECTIVO");
                // When monto_recibido is absent, the received amount defaults to the total, as for
                // an exact payment.
                double recibido = t.optDouble("monto_recibido", total);
                double cambio = t.optDouble("cambio", 0.0);
                t.optString("fecha_ingreso", "");

                StringBuilder sb = new StringBuilder();

                // 1. Encabezado
                sb.append(buildEscPosCommand("INIT"));
                sb.append(buildEscPosCommand("ALIGN_CENTER"));
                sb.append(buildEscPosCommand("BOLD_ON"));
                sb.append(buildEscPosCommand("DOUBLE_SIZE"));
                sb.append(empresa.toUpperCase()).append("\n");
                sb.append(buildEscPosCommand("NORMAL_SIZE"));
                sb.append(buildEscPosCommand("BOLD_OFF"));
                if (!telefono.isEmpty()) {
                    sb.append("Tel: ").append(telefono).append("\n");
                }
                sb.append(makeDivider(width)).append("\n");

                // 2. Información del Vehículo
                sb.append(buildEscPosCommand("ALIGN_CENTER"));
                sb.append("TICKET #").append(folio).append("\n");
                sb.append(buildEscPosCommand("BOLD_ON"));
                sb.append(buildEscPosCommand("DOUBLE_SIZE"));
                sb.append(placa).append("\n");
                sb.append(buildEscPosCommand("NORMAL_SIZE"));
                sb.append(buildEscPosCommand("BOLD_OFF"));
                sb.append(desc).append("\n");
                sb.append("Lavador: ").append(lavador).append("\n");
                sb.append(makeDivider(width)).append("\n");

                // 3. Detalles del paquete seleccionado
                sb.append(buildEscPosCommand("ALIGN_LEFT"));
                // Package name on the left, price right-aligned. For example, "Lavado" (6 chars)
                // and "$150.00" (7 chars) at width 32 get 19 spaces between them, filling exactly
                // 32 columns.
                sb.append(makeRow(paquete, String.format("$%.2f", total), width)).append("\n");
                sb.append(makeDivider(width)).append("\n");

                // 4. Totales
                sb.append(buildEscPosCommand("BOLD_ON"));
                sb.append(buildEscPosCommand("DOUBLE_SIZE"));
                // Width is halved because this row prints in double size. "TOTAL:" (6) and
                // "$150.00" (7) at width 16 get 3 spaces, giving 16 double-width characters that
                // span the same line as 32 normal ones.
                sb.append(makeRow("TOTAL:", String.format("$%.2f", total), width / 2)).append("\n");
                sb.append(buildEscPosCommand("NORMAL_SIZE"));
                sb.append(buildEscPosCommand("BOLD_OFF"));
                // A paid ticket shows its payment method in parentheses; an unpaid one shows the
                // pending text whatever the method.
                sb.append(makeRow("ESTADO:", pagado ? "PAGADO (" + metodo + ")" : "PENDIENTE DE PAGO", width)).append("\n");

                // Only cash payments list the received amount and the change. The change comes
                // from the cambio field as given and is not computed from recibido minus total.
                if (pagado && "EFECTIVO".equalsIgnoreCase(metodo)) {
                    sb.append(makeRow("RECIBIDO:", String.format("$%.2f", recibido), width)).append("\n");
                    sb.append(makeRow("CAMBIO:", String.format("$%.2f", cambio), width)).append("\n");
                } else if (pagado && "POINT_MP".equalsIgnoreCase(metodo)) {
                    String txId = t.optString("mp_payment_id", "");
                    sb.append(makeRow("FORMA PAGO:", "MERCADO PAGO POINT", width)).append("\n");
                    if (!txId.isEmpty()) {
                        sb.append(makeRow("TRANSAC MP:", "#" + txId, width)).append("\n");
                    }
                }

                sb.append(makeDivider(width)).append("\n");

                // 5. Pie de ticket
                sb.append(buildEscPosCommand("ALIGN_CENTER"));
                sb.append(footer).append("\n");
                sb.append("SIEN Lavado Lite\n\n\n\n");
                sb.append(buildEscPosCommand("CUT"));

                return sendRawToPrinter(macAddress, sb.toString());
            } catch (Exception e) {
                // Parsing or formatting failures come back as a status object with success false
                // and the exception message, in the same shape as sendRawToPrinter's answers.
                return "{\"success\":false,\"message\":" + JSONObject.quote("Error en datos de ticket: " + e.getMessage()) + "}";
            }
        }

        @JavascriptInterface
        public String printCorte(String corteDataJson, String configJson) {
            try {
                JSONObject rep = new JSONObject(corteDataJson);
                JSONObject cfg = new JSONObject(configJson);

                String macAddress = cfg.optString("macAddress", "");
                String paperSize = cfg.optString("paperWidth", "58mm");
                int width = "80mm".equalsIgnoreCase(paperSize) ? 48 : 32;

                // Unlike printTicket, the business name here comes from the report JSON, and
                // configJson supplies only the printer settings.
                String empresa = rep.optString("empresa", "MI AUTOLAVADO");
                String periodo = rep.optString("periodo", "Hoy");
                double totalIngresos = rep.optDouble("totalIngresos", 0.0);
                int totalAutos = rep.optInt("totalAutos", 0);

                StringBuilder sb = new StringBuilder();

                sb.append(buildEscPosCommand("INIT"));
                sb.append(buildEscPosCommand("ALIGN_CENTER"));
                sb.append(buildEscPosCommand("BOLD_ON"));
                sb.append(buildEscPosCommand("DOUBLE_SIZE"));
                sb.append(empresa.toUpperCase()).append("\n");
                sb.append(buildEscPosCommand("NORMAL_SIZE"));
                sb.append("CORTE DE CAJA Y OPERACION\n");
                sb.append(buildEscPosCommand("BOLD_OFF"));
                sb.append("Periodo: ").append(periodo).append("\n");
                sb.append(makeDivider(width)).append("\n");

                sb.append(buildEscPosCommand("BOLD_ON"));
                sb.append(makeRow("TOTAL INGRESOS:", String.format("$%.2f", totalIngresos), width)).append("\n");
                sb.append(makeRow("TOTAL AUTOS:", totalAutos + " lavadas", width)).append("\n");
                sb.append(buildEscPosCommand("BOLD_OFF"));
                sb.append(makeDivider(width)).append("\n");

                sb.append(buildEscPosCommand("ALIGN_LEFT"));
                sb.append(buildEscPosCommand("BOLD_ON"));
                sb.append("FORMAS DE PAGO:\n");
                sb.append(buildEscPosCommand("BOLD_OFF"));
                // Only these four method keys are printed, in this fixed order, and each only when
                // its count is above zero; other keys in metodos are ignored, and a missing count
                // reads as 0.
                JSONObject metodos = rep.optJSONObject("metodos");
                if (metodos != null) {
                    JSONObject efe = metodos.optJSONObject("EFECTIVO");
                    JSONObject mp = metodos.optJSONObject("POINT_MP");
                    JSONObject tar = metodos.optJSONObject("TARJETA");
                    JSONObject tra = metodos.optJSONObject("TRANSFERENCIA");

                    if (efe != null && efe.optInt("count") > 0) {
                        sb.append(makeRow("• Efectivo (" + efe.optInt("count") + "):", String.format("$%.2f", efe.optDouble("total")), width)).append("\n");
                    }
                    if (mp != null && mp.optInt("count") > 0) {
                        sb.append(makeRow("• MP Point (" + mp.optInt("count") + "):", String.format("$%.2f", mp.optDouble("total")), width)).append("\n");
                    }
                    if (tar != null && tar.optInt("count") > 0) {
                        sb.append(makeRow("• Tarjeta (" + tar.optInt("count") + "):", String.format("$%.2f", tar.optDouble("total")), width)).append("\n");
                    }
                    if (tra != null && tra.optInt("count") > 0) {
                        sb.append(makeRow("• Transf. (" + tra.optInt("count") + "):", String.format("$%.2f", tra.optDouble("total")), width)).append("\n");
                    }
                }
                sb.append(makeDivider(width)).append("\n");

                sb.append(buildEscPosCommand("BOLD_ON"));
                sb.append("VENTAS POR PAQUETE:\n");
                sb.append(buildEscPosCommand("BOLD_OFF"));
                // Every package key is printed in the order keys() yields, with its count and
                // total. Unlike the payment methods, zero-count entries are still printed, and
                // only values that are not objects are skipped.
                JSONObject paquetes = rep.optJSONObject("porPaquete");
                if (paquetes != null) {
                    Iterator<String> keys = paquetes.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        JSONObject pk = paquetes.optJSONObject(k);
                        if (pk != null) {
                            sb.append(makeRow("• " + k + " (" + pk.optInt("count") + "):", String.format("$%.2f", pk.optDouble("total")), width)).append("\n");
                        }
                    }
                }
                sb.append(makeDivider(width)).append("\n");

                sb.append(buildEscPosCommand("BOLD_ON"));
                sb.append("PRODUCTIVIDAD LAVADORES:\n");
                sb.append(buildEscPosCommand("BOLD_OFF"));
                // Washer entries follow the same rules as packages: every key whose value is an
                // object prints one row, even with a zero count.
                JSONObject lavadores = rep.optJSONObject("porLavador");
                if (lavadores != null) {
                    Iterator<String> keys = lavadores.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        JSONObject lk = lavadores.optJSONObject(k);
                        if (lk != null) {
                            sb.append(makeRow("• " + k + " (" + lk.optInt("count") + "):", String.format("$%.2f", lk.optDouble("total")), width)).append("\n");
                        }
                    }
                }
                sb.append(makeDivider(width)).append("\n");

                sb.append(buildEscPosCommand("ALIGN_CENTER"));
                sb.append("SIEN Lavado Lite\n");
                sb.append("Control Operativo & Financiero\n\n\n\n");
                sb.append(buildEscPosCommand("CUT"));

                return sendRawToPrinter(macAddress, sb.toString());
            } catch (Exception e) {
                return "{\"success\":false,\"message\":" + JSONObject.quote("Error en datos de corte: " + e.getMessage()) + "}";
            }
        }

        @SuppressLint("MissingPermission")
        private String sendRawToPrinter(String macAddress, String data) {
            if (macAddress == null || macAddress.trim().isEmpty()) {
                return "{\"success\":false,\"message\":\"No se ha configurado ninguna impresora Bluetooth.\"}";
            }
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return "{\"success\":false,\"message\":\"El Bluetooth del dispositivo está apagado.\"}";
            }

            BluetoothSocket socket = null;
            OutputStream os = null;
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address; this is
                // caught below and reported as a print error.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress.trim());
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Discovery is cancelled before connecting because an ongoing scan slows or
                // disrupts connection attempts.
                bluetoothAdapter.cancelDiscovery();
                // connect() blocks until the link is up or throws an IOException, which becomes
                // the error status.
                socket.connect();

                os = socket.getOutputStream();
                
                // Limpiar caracteres acentuados para prevenir basura en la salida térmica Latin1/UTF8
                String cleanData = cleanSpecialChars(data);
                
                // Escribir bytes en la impresora
                byte[] bytes = cleanData.getBytes(Charset.forName("ISO-8859-1"));
                os.write(bytes);
                os.flush();
                
                // Dar un pequeño tiempo para que el buffer se termine de volcar a la impresora antes de cerrar
                Thread.sleep(300);

                return "{\"success\":true,\"message\":\"Impresión enviada correctamente.\"}";
            } catch (Exception e) {
                return "{\"success\":false,\"message\":" + JSONObject.quote("Error al imprimir: " + e.getMessage()) + "}";
            } finally {
                // The stream is closed before the socket. Close failures are ignored, so they
                // never replace the status already returned.
                try { if (os != null) os.close(); } catch (Exception ignored) {}
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
            }
        }

        // --- Helper de Comandos Térmicos ---
        private String buildEscPosCommand(String cmd) {
            // Maps a command name to its ESC/POS byte sequence held in a String, and an unknown
            // name yields "", adding nothing to the job. All bytes are below 0x80, so decoding
            // them with the platform charset and later encoding as ISO-8859-1 gives back the same
            // bytes.
            switch (cmd) {
                case "INIT": return new String(new byte[]{0x1B, 0x40}); // ESC @
                case "BOLD_ON": return new String(new byte[]{0x1B, 0x45, 0x01}); // ESC E 1
                case "BOLD_OFF": return new String(new byte[]{0x1B, 0x45, 0x00}); // ESC E 0
                case "ALIGN_LEFT": return new String(new byte[]{0x1B, 0x61, 0x00}); // ESC a 0
                case "ALIGN_CENTER": return new String(new byte[]{0x1B, 0x61, 0x01}); // ESC a 1
                case "ALIGN_RIGHT": return new String(new byte[]{0x1B, 0x61, 0x02}); // ESC a 2
                case "NORMAL_SIZE": return new String(new byte[]{0x1D, 0x21, 0x00}); // GS ! 0
                case "DOUBLE_SIZE": return new String(new byte[]{0x1D, 0x21, 0x11}); // GS ! 17 (Dobre ancho y alto)
                case "CUT": return new String(new byte[]{0x1D, 0x56, 0x41, 0x00}); // GS V A 0 (Corte total)
                default: return "";
            }
        }

        /**
         * A line of hyphens as wide as the paper: 32 on 58 mm, 48 on 80 mm.
         */
        private String makeDivider(int width) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < width; i++) sb.append("-");
            return sb.toString();
        }

        /**
         * Pads between the two texts so the right text ends at column width, and null sides become
         * empty. When the texts together reach or exceed width, padding is held at 1, so the row
         * runs past width: a 20-char left and a 15-char right at width 32 give 36 characters.
         */
        private String makeRow(String left, String right, int width) {
            if (left == null) left = "";
            if (right == null) right = "";
            int padding = width - left.length() - right.length();
            if (padding < 1) padding = 1;
            
            StringBuilder sb = new StringBuilder(left);
            for (int i = 0; i < padding; i++) {
                sb.append(" ");
            }
            sb.append(right);
            return sb.toString();
        }

        /**
         * Acute vowels and ñ, in both cases, are replaced, and the report's bullet becomes '-'.
         * Other characters such as ü or the ¡ in the default footer pass through to the ISO-8859-1
         * encoding unchanged.
         */
        private String cleanSpecialChars(String text) {
            if (text == null) return "";
            return text.replace("á", "a").replace("é", "e").replace("í", "i").replace("ó", "o").replace("ú", "u")
                       .replace("Á", "A").replace("É", "E").replace("Í", "I").replace("Ó", "O").replace("Ú", "U")
                       .replace("ñ", "n").replace("Ñ", "N").replace("•", "-");
        }
    }
    /**
     * Clase puente de JS para proporcionar el identificador único de este hardware Android
     */
    public class DeviceSecurityInterface {
        @JavascriptInterface
        public boolean isDemo() {
            // Constant true: the page gets the same answer on every call.
            return true;
        }

        @JavascriptInterface
        public String getDeviceId() {
            try {
                // Uses ANDROID_ID unless it is null, blank or one specific fixed value. In those
                // cases it falls back to Build.SERIAL and then to a constant. The chosen string is
                // hashed before being returned, so the raw identifier is not handed to the page;
                // any exception yields a fixed code instead.
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId == null || androidId.trim().isEmpty() || "9774d56d682e549c".equals(androidId)) {
                    androidId = Build.SERIAL != null ? Build.SERIAL : "DEFAULT_DEV";
                }
                
                // Mapear el ANDROID_ID al patrón SIEN-XXXX-XXXX
                return formatDeviceId(androidId);
            } catch (Exception e) {
                return "SIEN-8F4B-92A1";
            }
        }

        /**
         * Keeps the first four bytes of the SHA-256 digest of the UTF-8 text as eight uppercase
         * hex digits, split 4-4: digest bytes 1A 2B 3C 4D give SIEN-1A2B-3C4D. %02X prints a
         * negative byte as its unsigned value, so each byte adds exactly two digits and both
         * substrings stay in range. The same input always gives the same code, but with only 32
         * bits kept, two different ids can share one.
         */
        private String formatDeviceId(String androidId) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(androidId.getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 4; i++) {
                    sb.append(String.format("%02X", hash[i]));
                }
                String hex = sb.toString();
                return "SIEN-" + hex.substring(0, 4) + "-" + hex.substring(4, 8);
            } catch (Exception e) {
                // Covers the checked exceptions of getInstance and getBytes by returning a fixed
                // code.
                return "SIEN-ABCD-1234";
            }
        }
    }
}
