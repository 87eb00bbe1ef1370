/*
 * Hosts a web app bundled in the assets inside a full-screen WebView and gives its JavaScript two
 * native bridges: one returns a device identifier and one prints receipts on a Bluetooth thermal
 * printer. onCreate builds the WebView and registers the bridges as AndroidPrinter and
 * AndroidDevice. It also installs clients that send certain link prefixes to outside apps and that
 * replace JavaScript alert, confirm and prompt with native dialogs, then loads index.html. The
 * print methods read JSON from the page and build one string of printer commands and text with
 * buildEscPosCommand, makeDivider and makeRow. They hand that string to sendRawToPrinter, which
 * opens an RFCOMM socket for the job, writes the bytes and closes it, and reports back as a JSON
 * string with success and message. The shared bluetoothAdapter field is set in onCreate, may be
 * null, and is checked before each use.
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
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * The one WebView created in onCreate and used as the whole content view; onBackPressed reads
     * it, which is why it checks for null first.
     */
    private WebView webView;
    /**
     * Default adapter, or null on hardware without Bluetooth; each bridge method that touches it
     * checks for null first.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request code sent with the permission request in checkBluetoothPermissions.
     */
    private static final int REQ_BLUETOOTH_PERMISSION = 101;

    // SPP UUID estándar para impresoras térmicas ESC/POS
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before the bridges are registered so their methods can use it. If it is null,
        // isBluetoothEnabled returns false, getPairedDevices returns an empty array and
        // sendRawToPrinter reports Bluetooth as off.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Solicitar permisos Bluetooth (Android 12+)
        checkBluetoothPermissions();

        // The WebView is built in code rather than inflated from a layout, and it fills the whole
        // screen.
        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to call the bridges registered below; DOM storage and
        // database let the page keep local data between launches.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // With mixed content never allowed, an https page cannot load http resources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Interfaces JS para impresión térmica Bluetooth e identificación del dispositivo
        webView.addJavascriptInterface(new BluetoothPrinterInterface(), "AndroidPrinter");
        webView.addJavascriptInterface(new DeviceSecurityInterface(), "AndroidDevice");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;

                // Chat links open in the external app. If no app can handle them, startActivity
                // throws and a dialog explains; true is still returned so the WebView does not try
                // to load the scheme.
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

                // mailto: goes to a mail app through ACTION_SENDTO; on failure, false hands the
                // URL back to the WebView.
                if (url.startsWith("mailto:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                // tel: opens the dialer with the number filled in; ACTION_DIAL needs no call
                // permission because the user still has to press call.
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                // Links to the social page and the shop's own site open in an outside browser
                // instead of inside the app.
                if (url.startsWith("https://www.facebook.com/") || url.startsWith("http://www.autolavado.example") || url.startsWith("https://www.autolavado.example")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                // Bundled asset pages load inside the WebView, so moving between them builds the
                // back history that onBackPressed uses.
                if (url.startsWith("file:///android_asset/")) {
                    return false;
                }

                // Pages from the payment provider are passed to an outside app or browser rather
                // than shown in the WebView.
                if (url.startsWith("https://secure.mlstatic.com/") || url.startsWith("https://www.mercadopago.com")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                return false;
            }
        });

        // Each JavaScript dialog handler returns true to take over the dialog, and the script that
        // opened it waits until its JsResult is confirmed or cancelled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be cancelled, so the button is the only way out, which means
                // result.confirm() always runs and the page's script can continue.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("SIEN Lavado Lite")
                        .setMessage(message)
                        .setPositiveButton("Aceptar", (dialog, which) -> result.confirm())
                        .setCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Sí confirms, so the page's confirm() returns true, and No cancels, so it returns
                // false.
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
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // The text field starts with the prompt's default text, or is empty when the page
                // passed none.
                final EditText input = new EditText(MainActivity.this);
                input.setText(defaultValue != null ? defaultValue : "");
                input.setSingleLine(true);
                
                // Aceptar returns the typed text to the page's prompt(), and Cancelar makes
                // prompt() return null.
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
                // Defers to the default handling, so console messages behave as if this method
                // were not overridden.
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Interfaces added with addJavascriptInterface take effect for pages loaded afterwards, so
        // the page is loaded only after both bridges are registered.
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * Runtime Bluetooth permissions exist only from API 31, and nothing is requested on earlier
     * versions. Only BLUETOOTH_CONNECT is checked, but when it is missing, CONNECT and SCAN are
     * requested together. The request is asynchronous, so onCreate goes on building the WebView
     * while the system dialog is shown.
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
        // Back first steps through the WebView's own history and leaves the activity only when
        // there is no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public class DeviceSecurityInterface {
        @JavascriptInterface
        public String getDeviceId() {
            try {
                // Usar ANDROID_ID de Android como base
                @SuppressLint("HardwareIds")
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // If ANDROID_ID is null, blank or equal to one specific constant, Build.SERIAL is
                // used instead, or the literal DEFAULT_DEV when SERIAL is null, so formatDeviceId
                // always receives a non-null string.
                if (androidId == null || androidId.trim().isEmpty() || "9774d56d682e549c".equals(androidId)) {
                    // Si está vacío o es un ID no válido, usar el número de serie del fabricante o un valor fijo
                    androidId = android.os.Build.SERIAL != null ? android.os.Build.SERIAL : "DEFAULT_DEV";
                }
                
                // Formatear para obtener un identificador simple tipo SIEN-XXXX-XXXX
                return formatDeviceId(androidId);
            } catch (Exception e) {
                // Fallback absoluto
                return "SIEN-8F4B-92A1";
            }
        }

        /**
         * Hashes the UTF-8 bytes with SHA-256, takes the first 4 of the 32 digest bytes as 8
         * uppercase hex digits and splits them 4-4. For example, a digest that starts 3A 0F B2 7C
         * gives SIEN-3A0F-B27C. %02X prints each byte as exactly two digits even when the byte is
         * negative, because Formatter treats a Byte as unsigned.
         */
        private String formatDeviceId(String raw) {
            try {
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
                byte[] hashBytes = md.digest(raw.getBytes("UTF-8"));
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < 4; i++) {
                    hex.append(String.format("%02X", hashBytes[i]));
                }
                String hexStr = hex.toString();
                return "SIEN-" + hexStr.substring(0, 4) + "-" + hexStr.substring(4, 8);
            } catch (Exception e) {
                return "SIEN-ABCD-1234";
            }
        }

        @JavascriptInterface
        public boolean isDemo() {
            return false;
        }
    }

    /**
     * Puente nativo para Impresión Bluetooth Directa (ESC/POS)
     * Recibe datos JSON desde JS y los convierte a comandos de impresora térmica.
     */
    public class BluetoothPrinterInterface {

        @JavascriptInterface
        public boolean isAvailable() {
            return true;
        }

        @JavascriptInterface
        public boolean isBluetoothEnabled() {
            if (bluetoothAdapter == null) {
                return false;
            }
            return bluetoothAdapter.isEnabled();
        }

        @JavascriptInterface
        public String getPairedDevices() {
            JSONArray pairedList = new JSONArray();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return pairedList.toString();
            }
            try {
                @SuppressLint("MissingPermission")
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (pairedDevices != null) {
                    for (BluetoothDevice device : pairedDevices) {
                        JSONObject dev = new JSONObject();
                        // A device with no readable name gets a placeholder, because putting a
                        // null value would drop the name key.
                        dev.put("name", device.getName() != null ? device.getName() : "Dispositivo Desconocido");
                        dev.put("address", device.getAddress());
                        pairedList.put(dev);
                    }
                }
            } catch (SecurityException se) {
                // Sin permisos de Bluetooth otorgados
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pairedList.toString();
        }

        @JavascriptInterface
        public String testPrint(String macAddress, String paperWidth) {
            // The width rule is the same in each print method: only "80mm", in any case, gives 48
            // columns, and anything else, including null or "58mm", gives 32.
            int charsPerLine = "80mm".equalsIgnoreCase(paperWidth) ? 48 : 32;
            StringBuilder sb = new StringBuilder();
            sb.append(buildEscPosCommand("INIT"));
            sb.append(buildEscPosCommand("ALIGN_CENTER"));
            sb.append(buildEscPosCommand("BOLD_ON"));
            sb.append(buildEscPosCommand("DOUBLE_SIZE"));
            sb.append("SIEN LAVADO\n");
            sb.append(buildEscPosCommand("NORMAL_SIZE"));
            sb.append("IMPRESORA BLUETOOTH OK\n");
            sb.append(buildEscPosCommand("BOLD_OFF"));
            sb.append(makeDivider(charsPerLine)).append("\n");
            sb.append("Conexion directa exitosa\n");
            // The label comes from charsPerLine, so an unrecognised width string is reported as 58
            // mm.
            sb.append("Ancho: ").append(charsPerLine == 48 ? "80 mm" : "58 mm (Bolsillo)").append("\n");
            sb.append("Dispositivo: ").append(macAddress).append("\n");
            sb.append(makeDivider(charsPerLine)).append("\n");
            sb.append(buildEscPosCommand("BOLD_ON")).append("LISTA PARA TRABAJAR EN PISTA\n").append(buildEscPosCommand("BOLD_OFF"));
            sb.append("www.autolavado.example\n\n\n\n");
            sb.append(buildEscPosCommand("CUT"));
            // Takes no JSON input; the address the page passed goes both into the printed text and
            // to sendRawToPrinter, which checks it.
            return sendRawToPrinter(macAddress, sb.toString());
        }

        @JavascriptInterface
        public String printTicket(String ticketJson, String configJson) {
            try {
                JSONObject ticket = new JSONObject(ticketJson);
                JSONObject config = new JSONObject(configJson);
                String macAddress = config.optString("macAddress", "");
                String paperWidth = config.optString("paperWidth", "58mm");
                int charsPerLine = "80mm".equalsIgnoreCase(paperWidth) ? 48 : 32;

                String companyName = config.optString("nombreEmpresa", "MI AUTOLAVADO");
                String companyPhone = config.optString("telefonoEmpresa", "");
                String footerMsg = config.optString("mensajeTicket", "¡Gracias por su visita!");

                // The folio is padded with zeros to four digits: 7 prints as 0007, while 12345
                // keeps all five digits.
                String folio = String.format("%04d", ticket.optInt("folio", 1));
                String plate = ticket.optString("vehiculo_placa", "SIN PLACA");
                String vehicleDesc = ticket.optString("vehiculo_desc", "Vehiculo");
                String pkgName = ticket.optString("paquete_nombre", "Lavado");
                String washerName = ticket.optString("lavador_nombre", "N/A");
                double total = ticket.optDouble("total", 0.0);
                boolean isPaid = ticket.optBoolean("pagado", false);
                String paymentMethod = ticket.optString("metodo_pago", "EFECTIVO");
                // The amount received defaults to the total, so a cash ticket without
                // monto_recibido shows the exact total as received; the change defaults to 0.
                double amountReceived = ticket.optDouble("monto_recibido", total);
                double changeVal = ticket.optDouble("cambio", 0.0);
                ticket.optString("fecha_ingreso", "");

                StringBuilder sb = new StringBuilder();
                sb.append(buildEscPosCommand("INIT"));

                // Encabezado
                sb.append(buildEscPosCommand("ALIGN_CENTER"));
                sb.append(buildEscPosCommand("BOLD_ON"));
                // The company name is uppercased and printed in the enlarged bold style; size and
                // bold are reset right after so the following lines print normally.
                sb.append(buildEscPosCommand("DOUBLE_SIZE")).append(companyName.toUpperCase()).append("\n");
                sb.append(buildEscPosCommand("NORMAL_SIZE")).append(buildEscPosCommand("BOLD_OFF"));

                if (!companyPhone.isEmpty()) sb.append("Tel: ").append(companyPhone).append("\n");

                sb.append(makeDivider(charsPerLine)).append("\n");
                // Centering is sent again before the ticket number, and the lines stay centered
                // until ALIGN_LEFT below.
                sb.append(buildEscPosCommand("ALIGN_CENTER"));
                sb.append("TICKET #").append(folio).append("\n");
                sb.append(buildEscPosCommand("BOLD_ON")).append(buildEscPosCommand("DOUBLE_SIZE")).append(plate).append("\n");
                sb.append(buildEscPosCommand("NORMAL_SIZE")).append(buildEscPosCommand("BOLD_OFF"));
                sb.append(vehicleDesc).append("\n");
                sb.append("Lavador: ").append(washerName).append("\n");

                sb.append(makeDivider(charsPerLine)).append("\n");
                sb.append(buildEscPosCommand("ALIGN_LEFT"));

                // On 32 columns, "Lavado" and "$150.00" are separated by 19 spaces so the row
                // fills the line.
                sb.append(makeRow(pkgName, String.format("$%.2f", total), charsPerLine)).append("\n");
                sb.append(makeDivider(charsPerLine)).append("\n");
                sb.append(buildEscPosCommand("BOLD_ON"));
                sb.append(buildEscPosCommand("DOUBLE_SIZE"));
                // The TOTAL row is padded to half the width, 16 or 24 columns, because it prints
                // while DOUBLE_SIZE is in effect; at 16 columns, "TOTAL:" and "$150.00" are
                // separated by 3 spaces.
                sb.append(makeRow("TOTAL:", String.format("$%.2f", total), charsPerLine / 2)).append("\n");
                sb.append(buildEscPosCommand("NORMAL_SIZE")).append(buildEscPosCommand("BOLD_OFF"));
                sb.append(makeRow("ESTADO:", isPaid ? "PAGADO (" + paymentMethod + ")" : "PENDIENTE DE PAGO", charsPerLine)).append("\n");

                // The extra rows depend on the payment method, compared without regard to case.
                // Cash shows the amount received and the change; POINT_MP shows its label and,
                // when present, the transaction id; any other paid method adds nothing here.
                if (isPaid && "EFECTIVO".equalsIgnoreCase(paymentMethod)) {
                    sb.append(makeRow("RECIBIDO:", String.format("$%.2f", amountReceived), charsPerLine)).append("\n");
                    sb.append(makeRow("CAMBIO:", String.format("$%.2f", changeVal), charsPerLine)).append("\n");
                } else if (isPaid && "POINT_MP".equalsIgnoreCase(paymentMethod)) {
                    String mpPaymentId = ticket.optString("mp_payment_id", "");
                    sb.append(makeRow("FORMA PAGO:", "MERCADO PAGO POINT", charsPerLine)).append("\n");
                    if (!mpPaymentId.isEmpty()) {
                        sb.append(makeRow("TRANSAC MP:", "#" + mpPaymentId, charsPerLine)).append("\n");
                    }
                }

                sb.append(makeDivider(charsPerLine)).append("\n");
                sb.append(buildEscPosCommand("ALIGN_CENTER"));
                sb.append(footerMsg).append("\n");
                sb.append("SIEN Lavado Lite\n\n\n\n");
                sb.append(buildEscPosCommand("CUT"));

                return sendRawToPrinter(macAddress, sb.toString());

            } catch (Exception e) {
                return "{\"success\":false,\"message\":" + JSONObject.quote("Error en datos de ticket: " + e.getMessage()) + "}";
            }
        }

        @JavascriptInterface
        public String printCorte(String corteJson, String configJson) {
            try {
                JSONObject corte = new JSONObject(corteJson);
                JSONObject config = new JSONObject(configJson);
                String macAddress = config.optString("macAddress", "");
                String paperWidth = config.optString("paperWidth", "58mm");
                int charsPerLine = "80mm".equalsIgnoreCase(paperWidth) ? 48 : 32;

                String empresa = corte.optString("empresa", "MI AUTOLAVADO");
                String periodo = corte.optString("periodo", "Hoy");
                double totalIngresos = corte.optDouble("totalIngresos", 0.0);
                int totalAutos = corte.optInt("totalAutos", 0);

                StringBuilder sb = new StringBuilder();
                sb.append(buildEscPosCommand("INIT"));

                sb.append(buildEscPosCommand("ALIGN_CENTER"));
                sb.append(buildEscPosCommand("BOLD_ON"));
                sb.append(buildEscPosCommand("DOUBLE_SIZE")).append(empresa.toUpperCase()).append("\n");
                sb.append(buildEscPosCommand("NORMAL_SIZE"));
                sb.append("CORTE DE CAJA Y OPERACION\n");
                sb.append(buildEscPosCommand("BOLD_OFF"));
                sb.append("Periodo: ").append(periodo).append("\n");
                sb.append(makeDivider(charsPerLine)).append("\n");

                sb.append(buildEscPosCommand("BOLD_ON"));
                sb.append(makeRow("TOTAL INGRESOS:", String.format("$%.2f", totalIngresos), charsPerLine)).append("\n");
                sb.append(makeRow("TOTAL AUTOS:", totalAutos + " lavadas", charsPerLine)).append("\n");
                sb.append(buildEscPosCommand("BOLD_OFF"));

                sb.append(makeDivider(charsPerLine)).append("\n");
                sb.append(buildEscPosCommand("ALIGN_LEFT"));
                sb.append(buildEscPosCommand("BOLD_ON")).append("FORMAS DE PAGO:\n").append(buildEscPosCommand("BOLD_OFF"));
                JSONObject metodos = corte.optJSONObject("metodos");
                if (metodos != null) {
                    JSONObject efec = metodos.optJSONObject("EFECTIVO");
                    JSONObject pt = metodos.optJSONObject("POINT_MP");
                    JSONObject tar = metodos.optJSONObject("TARJETA");
                    JSONObject tra = metodos.optJSONObject("TRANSFERENCIA");
                    // The four method keys are looked up by fixed name and printed in this fixed
                    // order, each only when its count is above 0. optInt gives 0 when the count is
                    // absent, and any other keys in metodos are ignored.
                    if (efec != null && efec.optInt("count") > 0) {
                        sb.append(makeRow("• Efectivo (" + efec.optInt("count") + "):", String.format("$%.2f", efec.optDouble("total")), charsPerLine)).append("\n");
                    }
                    if (pt != null && pt.optInt("count") > 0) {
                        sb.append(makeRow("• MP Point (" + pt.optInt("count") + "):", String.format("$%.2f", pt.optDouble("total")), charsPerLine)).append("\n");
                    }
                    if (tar != null && tar.optInt("count") > 0) {
                        sb.append(makeRow("• Tarjeta (" + tar.optInt("count") + "):", String.format("$%.2f", tar.optDouble("total")), charsPerLine)).append("\n");
                    }
                    if (tra != null && tra.optInt("count") > 0) {
                        sb.append(makeRow("• Transf. (" + tra.optInt("count") + "):", String.format("$%.2f", tra.optDouble("total")), charsPerLine)).append("\n");
                    }
                }

                sb.append(makeDivider(charsPerLine)).append("\n");
                sb.append(buildEscPosCommand("BOLD_ON")).append("VENTAS POR PAQUETE:\n").append(buildEscPosCommand("BOLD_OFF"));
                JSONObject porPkg = corte.optJSONObject("porPaquete");
                if (porPkg != null) {
                    // Each package entry whose value is an object is printed, in the order keys()
                    // returns them, with no filter on count, unlike the payment section.
                    java.util.Iterator<String> iter = porPkg.keys();
                    while(iter.hasNext()) {
                        String key = iter.next();
                        JSONObject details = porPkg.optJSONObject(key);
                        if (details != null) {
                            sb.append(makeRow("• " + key + " (" + details.optInt("count") + "):", String.format("$%.2f", details.optDouble("total")), charsPerLine)).append("\n");
                        }
                    }
                }

                sb.append(makeDivider(charsPerLine)).append("\n");
                sb.append(buildEscPosCommand("BOLD_ON")).append("PRODUCTIVIDAD LAVADORES:\n").append(buildEscPosCommand("BOLD_OFF"));
                JSONObject porLav = corte.optJSONObject("porLavador");
                if (porLav != null) {
                    // Washer rows follow the same rule as the package rows above.
                    java.util.Iterator<String> iter2 = porLav.keys();
                    while(iter2.hasNext()) {
                        String key = iter2.next();
                        JSONObject details = porLav.optJSONObject(key);
                        if (details != null) {
                            sb.append(makeRow("• " + key + " (" + details.optInt("count") + "):", String.format("$%.2f", details.optDouble("total")), charsPerLine)).append("\n");
                        }
                    }
                }

                sb.append(makeDivider(charsPerLine)).append("\n");
                sb.append(buildEscPosCommand("ALIGN_CENTER"));
                sb.append("SIEN Lavado Lite\nControl Operativo & Financiero\n\n\n\n");
                sb.append(buildEscPosCommand("CUT"));

                return sendRawToPrinter(macAddress, sb.toString());

            } catch (Exception e) {
                return "{\"success\":false,\"message\":" + JSONObject.quote("Error en datos de corte: " + e.getMessage()) + "}";
            }
        }

        /**
         * Opens a new connection on each call and keeps nothing open afterwards, so the socket
         * never outlives the call. The blank-address and adapter checks run before any Bluetooth
         * I/O, each with its own message.
         */
        private String sendRawToPrinter(String macAddress, String payload) {
            if (macAddress == null || macAddress.trim().isEmpty()) {
                return "{\"success\":false,\"message\":\"No se ha configurado ninguna impresora Bluetooth.\"}";
            }
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return "{\"success\":false,\"message\":\"El Bluetooth del dispositivo está apagado.\"}";
            }

            BluetoothSocket socket = null;
            OutputStream outputStream = null;
            try {
                @SuppressLint("MissingPermission")
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress.trim());
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Discovery is cancelled before connect() because an active scan slows an RFCOMM
                // connection; connect() blocks until it succeeds or throws.
                bluetoothAdapter.cancelDiscovery();
                socket.connect();

                outputStream = socket.getOutputStream();
                // Accented vowels, ñ and the bullet are replaced first, and any character that
                // ISO-8859-1 still cannot hold is written as '?' by getBytes. The command strings
                // are not touched by the replacements.
                byte[] data = cleanSpecialChars(payload).getBytes(Charset.forName("ISO-8859-1"));
                outputStream.write(data);
                outputStream.flush();

                // The pause keeps the connection open for 300 ms after the flush before the
                // finally block closes it.
                Thread.sleep(300);
                return "{\"success\":true,\"message\":\"Impresión enviada correctamente.\"}";

            } catch (Exception e) {
                return "{\"success\":false,\"message\":" + JSONObject.quote("Error al imprimir: " + e.getMessage()) + "}";
            } finally {
                // Each close has its own try, so a failure while closing the stream still lets the
                // socket close.
                try { if (outputStream != null) outputStream.close(); } catch (Exception e) {}
                try { if (socket != null) socket.close(); } catch (Exception e) {}
            }
        }

        /**
         * Maps an action name to a fixed byte sequence held in a String so it can be appended
         * between pieces of text. Unknown names return an empty string and add nothing to the job;
         * these strings are encoded with the rest of the payload in sendRawToPrinter.
         */
        private String buildEscPosCommand(String action) {
            switch (action) {
                case "INIT": return new String(new byte[]{0x1B, 0x40});
                case "ALIGN_LEFT": return new String(new byte[]{0x1B, 0x61, 0x00});
                case "ALIGN_CENTER": return new String(new byte[]{0x1B, 0x61, 0x01});
                case "ALIGN_RIGHT": return new String(new byte[]{0x1B, 0x61, 0x02});
                case "BOLD_ON": return new String(new byte[]{0x1B, 0x45, 0x01});
                case "BOLD_OFF": return new String(new byte[]{0x1B, 0x45, 0x00});
                case "DOUBLE_SIZE": return new String(new byte[]{0x1D, 0x21, 0x11});
                case "NORMAL_SIZE": return new String(new byte[]{0x1D, 0x21, 0x00});
                case "CUT": return new String(new byte[]{0x1D, 0x56, 0x41, 0x00});
                default: return "";
            }
        }

        /**
         * A run of dashes as long as width, such as 32 for 58 mm paper; a width of 0 or less gives
         * an empty string.
         */
        private String makeDivider(int width) {
            StringBuilder div = new StringBuilder();
            for (int i = 0; i < width; i++) {
                div.append("-");
            }
            return div.toString();
        }

        /**
         * Pads between left and right so together they fill width columns, counted in Java chars,
         * and null sides count as empty. When the two texts already reach the width, one space is
         * still kept, so the row runs past the width: with width 16, a 12-char left and an 8-char
         * right give 21 chars.
         */
        private String makeRow(String left, String right, int width) {
            if (left == null) left = "";
            if (right == null) right = "";
            int spaceCount = width - left.length() - right.length();
            if (spaceCount < 1) spaceCount = 1;
            StringBuilder row = new StringBuilder(left);
            for (int i = 0; i < spaceCount; i++) row.append(" ");
            row.append(right);
            return row.toString();
        }

        // Limpiar caracteres especiales acentuados para impresoras térmicas básicas ISO-8859-1
        private String cleanSpecialChars(String str) {
            // Only the accented vowels in both cases and ñ/Ñ are mapped to plain letters, and the
            // report's bullet to '-'; any other non-ASCII text is left for the encoder, and null
            // becomes an empty string.
            if (str == null) return "";
            return str.replace("á", "a").replace("é", "e").replace("í", "i").replace("ó", "o").replace("ú", "u")
                      .replace("Á", "A").replace("É", "E").replace("Í", "I").replace("Ó", "O").replace("Ú", "U")
                      .replace("ñ", "n").replace("Ñ", "N").replace("•", "-");
        }
    }
}
