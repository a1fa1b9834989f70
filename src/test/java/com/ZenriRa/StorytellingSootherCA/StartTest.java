/*
 * Checks the app's ESAudio Lua functions and its start on Robolectric shadows. Each test first
 * sets shadowed system state (Wi-Fi info, location, permissions, files), then runs Lua through the
 * harness's run or eval. It then reads back either eval's answer, where several results come
 * joined by commas as in "true,1", or the intents that the calls started.
 */
package com.ZenriRa.StorytellingSootherCA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Map;

/** The start and the app's own functions: Wi-Fi and location facts, permissions, settings pages, PDF. */
public class StartTest extends AppHarness {
    @Test
    public void startPreparesAudioAndRunsTheMainScriptWithESAudio() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // After the harness start, the music stream must already stand at its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(new File(tmpFolder(), "recv").isDirectory());

        File script = new File(app.getCacheDir(), "main.lua");
        // type() yields the string "function" only if ESAudio.StartRecording is a function when
        // the script runs.
        Files.writeString(script.toPath(), "loaded = type(ESAudio.StartRecording)");
        // The activity calls each runtime listener's onLoaded before it runs EXTRA_SCRIPT, so
        // ESAudio must be registered by then for the script to see it.
        Robolectric.buildActivity(CoronaActivity.class, new Intent(app, CoronaActivity.class)
                .putExtra(CoronaActivity.EXTRA_SCRIPT, script.getPath())).create();
        assertEquals("function", eval("loaded"));
    }

    @Test
    public void getIPAndGetSSIDReportTheWifiConnection() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.9"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // GetSSID comes back wrapped in double quotes, while GetIP gives the plain dotted address
        // set on the shadow.
        assertEquals("127.0.0.9,\"HomeNet\"", eval("ESAudio.GetIP(), ESAudio.GetSSID()"));
    }

    @Test
    public void isLocationEnabledFollowsTheLocationSetting() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        assertEquals("false", eval("ESAudio.IsLocationEnabled()"));
        shadowOf(location).setLocationEnabled(true);
        assertEquals("true", eval("ESAudio.IsLocationEnabled()"));
    }

    @Test
    public void checkLocationPermissionAsksOnlyWhenDenied() {
        // Permission is granted by default, so the answer is 1 and no request is made.
        assertEquals("1", eval("ESAudio.CheckLocationPermission()"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is denied, the answer is still 1, but a request for fine location is
        // now issued.
        assertEquals("1", eval("ESAudio.CheckLocationPermission()"));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void checkStoragePermissionCallsBackAndGrantedAccessShowsInTheResult() {
        run("called = false ESAudio.CheckStoragePermission(function() called = true end)");
        assertEquals("true,1", eval("called, ESAudio.GetPermissionResult()"));
    }

    @Test
    public void storagePermissionResultFollowsTheUsersAnswer() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        run("called = false ESAudio.CheckStoragePermission(function() called = true end)");
        // Even when access is denied, the callback still runs, and the result reads 0.
        assertEquals("true,0", eval("called, ESAudio.GetPermissionResult()"));
        // The user's grant alone moves the result to 1, with no further Lua call.
        grantRequestedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("1", eval("ESAudio.GetPermissionResult()"));
    }

    @Test
    public void checkStoragePermissionWithoutAFunctionRunsNothing() {
        // A number instead of a function leaves the result at 0.
        run("ESAudio.CheckStoragePermission(5)");
        assertEquals("0", eval("ESAudio.GetPermissionResult()"));
    }

    @Test
    public void obbPermissionTellsWhetherTheExpansionFileCanBeRead() throws Exception {
        // Reads 0 until an expansion file is installed and 1 once it is readable.
        assertEquals("0", eval("ESAudio.OBBPermission()"));
        installExpansionFile(Map.of("a.txt", new byte[] {1}));
        assertEquals("1", eval("ESAudio.OBBPermission()"));
    }

    @Test
    public void openPDFShowsACopyOfTheFileOrAnswersMinusTwo() throws Exception {
        File pdf = new File(app.getCacheDir(), "guide.pdf");
        Files.write(pdf.toPath(), new byte[] {'%', 'P', 'D', 'F'});
        assertEquals("1", eval("ESAudio.OpenPDF('" + pdf.getPath() + "')"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer's data path names a file holding exactly the PDF's bytes, which shows that a
        // copy was handed over.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(new File(view.getData().getPath()).toPath()));

        // A path that does not exist answers -2 and starts no activity.
        assertEquals("-2", eval("ESAudio.OpenPDF('" + pdf.getPath() + ".missing')"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingPagesOpenWifiAndAppSettings() {
        run("ESAudio.OpenSettingPage() ESAudio.OpenAppSettingPage()");
        // getNextStartedActivity hands back the latest start first, so the app settings page,
        // opened second, comes out before the Wi-Fi page.
        Intent appSettings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), appSettings.getData());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
