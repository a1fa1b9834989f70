package com.ZenriRa.StorytellingSootherCA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tortenia.com.A4800codecdemo.A4800;

/**
 * Starts the app as the phone would, under Robolectric (not a test: the README's start command runs
 * it). System properties: script (the game's main Lua script), obb (a zip installed as the
 * expansion file), mic (a 16-bit mono WAV that the microphone gives), ssid and ip (the phone's
 * Wi-Fi), deny (permissions, such as RECORD_AUDIO, that the user refused; the others are granted).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("obb") != null) {
            Files.copy(Path.of(System.getProperty("obb")), expansionFile(app).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (System.getProperty("mic") != null) {
            byte[] wave = Files.readAllBytes(Path.of(System.getProperty("mic")));
            ShadowAudioRecord.setSource(new Microphone(A4800.byteArrayToShortArray(Arrays.copyOfRange(wave, 44, wave.length))));
        }
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(System.getProperty("ssid", "<unknown ssid>"));
        shadowOf(wifi).setInetAddress(InetAddress.getByName(System.getProperty("ip", "127.0.0.1")));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        List<String> denied = Arrays.asList(System.getProperty("deny", "").split(","));
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!denied.contains(permission.substring(permission.lastIndexOf('.') + 1))) {
                shadowOf(app).grantPermissions(permission);
            }
        }

        Robolectric.buildActivity(CoronaActivity.class, new Intent(app, CoronaActivity.class)
                .putExtra(CoronaActivity.EXTRA_SCRIPT, System.getProperty("script"))).create();

        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, "started activity: " + intent.getAction() + " " + intent.getData());
        }
        started.forEach(System.out::println);
    }

    /** Where the app looks for its main expansion file. */
    static File expansionFile(Context context) {
        String name = context.getPackageName();
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + name);
        folder.mkdirs();
        return new File(folder, "main.12." + name + ".obb");
    }
}
