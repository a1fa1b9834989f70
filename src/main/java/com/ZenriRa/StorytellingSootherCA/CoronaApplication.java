/*
 * Turns the app's Android Application into a native library for Corona's Lua runtime. On startup
 * it sets the music stream to full volume, creates a cache "tmp" folder, builds one shared ESAudio
 * object and loads the expansion zip. When the runtime loads, it registers a Lua table named
 * "ESAudio" whose functions are the inner NamedJavaFunction classes. Each of these reads its
 * arguments from the Lua stack, calls the shared esAudio (null-checked) and pushes its results
 * back. Recording, storage and location permission checks go through Corona permission-result
 * handlers, which either act at once or wait for the user's answer, and store outcomes in fields
 * that later Lua calls read.
 */
package com.ZenriRa.StorytellingSootherCA;

import android.Manifest;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CoronaApplication  extends Application {
    /**
     * Stays null until setExpansionFile opens the zip; if opening fails it stays null, and the
     * next playback, send or concatenate call tries again.
     */
    private ESZipResourceFile expansionFile = null;
    /**
     * Built in onCreate as the cache directory plus "/tmp/"; the trailing slash lets callers
     * append names directly, e.g. StartRecording("a", …) becomes "<cache>/tmp/a.a48".
     */
    private String tmpFolder;
    /**
     * Both statics are null until onCreate assigns them, so static helpers that read them must not
     * run before the application is created.
     */
    public static PackageManager pm;
    public static Context context;
    public static final String TAG = "ESAudio - Corona ";
    public static boolean Debug = true;
    /**
     * Sends every message to the debug log under the shared TAG so all native output from this
     * bridge can be filtered together.
     */
    public static void Log(String  msg) {
        Log.d(TAG,  msg );
    }

    // For Location permission checking
    public static Boolean isLocationEnabled(Context context) {
        // API 28 and above ask LocationManager directly; older versions read the secure
        // LOCATION_MODE setting instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // This is new method provided in API 28
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled();
        } else {
            // The default LOCATION_MODE_OFF makes a missing setting count as disabled.
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            // Any mode other than OFF, such as sensors-only or high accuracy, counts as enabled.
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    public static Context getAppContext() {
        return CoronaApplication.context;
    }

    /**
     * Created once in onCreate and shared by every Lua function; each function checks it for null
     * and falls back to a default result.
     */
    public ESAudio esAudio = null;

    /**
     * mkdir creates only the last path segment, so the parent must already exist; its boolean
     * result is ignored, and a failure shows up only when something later writes into the folder.
     */
    public void createDirectory(String folderName) {
        File folder  = new File(folderName);

        if (!folder.exists()) {
            folder.mkdir();
        }
    }


    @Override
    public void onCreate() {
        // Set before anything else because the tmp folder path and the expansion-file lookup both
        // read this static context.
        CoronaApplication.context = getApplicationContext();
        CoronaApplication.pm = getPackageManager();

        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Sets the music stream to its maximum; the flags value 0 means no volume UI is shown.
        int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC,maxVol,0);

        /* Noise suppression */
        am.setParameters("noise_suppression=auto");

        // Created in onCreate, so the Handler binds to the looper of the thread running onCreate;
        // mRunnable needs it to repost itself.
        mHandler = new Handler();

        // Add a Corona runtime listener to handle runtime lifecycle events.
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeEventHandler());
        // getCacheDir() is turned into a string here, so the folder is "<cache path>/tmp/".
        tmpFolder = CoronaApplication.context.getCacheDir() + "/tmp/";

        // The cache directory itself already exists, so a single-level mkdir is enough for "tmp".
        createDirectory(tmpFolder);

        System.out.println("# Corona Create tmp Folders :" +tmpFolder);

        // No trailing slash, unlike tmpFolder; the "recv" folder is not created here.
        String savedDir = tmpFolder + "recv";
        // expansionFile is still null at this point; the real zip reaches esAudio later through
        // esAudio.setExpansionFile inside setExpansionFile.
        esAudio = new ESAudio(savedDir, this.expansionFile);

        esAudio.initWIFI();

        // Must come after esAudio is built, because setExpansionFile calls
        // esAudio.setExpansionFile on success.
        setExpansionFile();
    }

    /**
     * Does nothing once expansionFile is set, so the zip is opened at most once per process when
     * it succeeds. It is called from onCreate and again before SendFile, PlaySound, PlaySoundList
     * and ConcateAudio, so a failed first attempt is retried lazily. The versionName it reads is
     * only printed.
     */
    private void setExpansionFile() {
        try {
            if (expansionFile == null) {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;

                System.out.println("Corona: Current package: 12  " + version);


                // On success the same instance is stored here and handed to esAudio, so both refer
                // to one open zip.
                expansionFile = ESZipResourceFile.getAPKExpansionZipFile(CoronaApplication.context,12, 0);
                esAudio.setExpansionFile(expansionFile);

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Resetting to null keeps the guard above open, so the next caller retries instead of
            // working with a half-set field.
            expansionFile = null;
        } catch (IOException e) {
            e.printStackTrace();
            expansionFile = null;
        }
    }

    /**
     * Only onLoaded does any work; the other lifecycle callbacks are empty, so suspending or
     * exiting the runtime does not stop recording, playback or connections held by esAudio.
     */
    private class CoronaRuntimeEventHandler implements CoronaRuntimeListener {

        /**
         * L.register builds the "ESAudio" table from each function's getName() and leaves the
         * table on the stack; the pop(1) that follows removes it so the stack stays balanced for
         * the runtime. Lua then calls, for example, ESAudio.StartRecording(name, ms).
         */
        @Override
        public void onLoaded(CoronaRuntime runtime) {
            // Get Lua state.

            LuaState L = runtime.getLuaState();

            // Register the library.
            L.register( "ESAudio", new NamedJavaFunction[] {
                    new ConcateAudioLuaFunction()
                    ,new StartRecordingLuaFunction()
                    ,new StopRecordingLuaFunction()
                    ,new IsRecordingLuaFunction()
                    ,new IsConvertionCompleteLuaFunction()
                    ,new PlaySoundListLuaFunction()
                    ,new PlaySoundLuaFunction()
                    ,new StopSoundLuaFunction()
                    ,new GetPlaybackTimeLuaFunction()
                    ,new GetRecordingTimeLuaFunction()
                    ,new IsPlayingLuaFunction()
                    ,new GetRecordingTimeLuaFunction()
                    ,new GetFreeSpaceLuaFunction()
                    ,new GetIPAddressLuaFunction()
                    ,new CurrentWifiSSIDLuaFunction()
                    ,new StartConnectLuaFunction()
                    ,new StopConnectLuaFunction()
                    ,new IsConnectLuaFunction()
                    ,new SendFileLuaFunction()
                    ,new SendVendorCmdLuaFunction()
                    ,new GetRecvResultLuaFunction()
                    ,new GetSendResultLuaFunction()
                    ,new GetFileListLuaFunction()
                    ,new OpenSettingLuaFunction()
                    ,new OpenPDFLuaFunction()
                    ,new GetPermissionResultLuaFunction()
                    ,new CheckPermissionLuaFunction()
                    ,new CheckLocationPermissionLuaFunction()
                    ,new IsLocationLuaFunction()
                    ,new OpenAppSettingLuaFunction()
                    ,new OBBPermissionLuaFunction()
            } );

            // Remove the library from the stack.
            L.pop(1);
        }
        @Override
        public void onExiting(CoronaRuntime runtime) {
        }
        @Override
        public void onResumed(CoronaRuntime runtime) {

        }

        @Override
        public void onStarted(CoronaRuntime runtime) {

        }
        @Override
        public void onSuspended(CoronaRuntime runtime) {

        }

    }

    /**
     * Lua: OpenPDF(path) copies the file to a fixed temp.pdf on external storage and opens it in a
     * viewer. It returns 1 on success, -1 when no activity handles PDFs, and -2 for any other
     * exception, such as a missing input file or a write error.
     */
    private class OpenPDFLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "OpenPDF";
        }
        @Override
        public int invoke(LuaState L) {
            Log( "Corona java  Open PDF - 1");
            String inputFile = L.checkString(1);
            // The fixed name means each call overwrites the previous copy.
            String outputFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.pdf";

            Log(" Corona java  inputFile: " +inputFile);
            Log(" Corona java   outputFile: " +outputFile);
            int nResult = -1;

            InputStream in = null;
            OutputStream out = null;

            try {

                in = new FileInputStream(inputFile);
                out = new FileOutputStream(outputFile);

                // Copies in 1024-byte chunks and writes only the `read` bytes of each chunk, so a
                // final partial chunk, e.g. 300 bytes, is not padded.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);

                }
                // Both streams are closed, and so flushed, before the viewer is launched so it
                // sees the complete file; they are nulled so the finally block does not close them
                // a second time.
                in.close();
                in = null;

                // write the output file
                out.close();
                out = null;

                // Actionable
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is needed because startActivity here runs on the Application context,
                // not on an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                File file = new File(outputFile);
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                startActivity(intent);
                // end Actionable

                nResult = 1;
            }
            catch (ActivityNotFoundException e) {
                Log( " Corona java     ActivityException : " + e.toString());
                nResult = -1;
            }
            catch (Exception e) {
                nResult = -2;

                Log( " Corona java     Exception : " + e.toString());
            }
            finally {
                // Only streams left open by an exception part-way through the copy are still
                // non-null here.
                try { if (in != null) in.close(); } catch (IOException e) { Log( " Corona java     Exception : " + e.toString()); }
                try { if (out != null) out.close(); } catch (IOException e) { Log( " Corona java     Exception : " + e.toString()); }
            }

            // One number is returned to Lua.
            L.pushNumber(nResult);
            return 1;
        }
    }

    /**
     * Written by ESAudioWritePermissionsResultHandler and read by GetPermissionResult; false until
     * a storage check has run.
     */
    private boolean isWritePermission = false;


    /**
     * Lua: CheckStoragePermission(callback). The callback runs straight after handleRun returns,
     * so when a system dialog is shown it runs before the user answers; Lua then has to read
     * GetPermissionResult to get the final state.
     */
    private class CheckPermissionLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "CheckStoragePermission";
        }
        @Override
        public int invoke(LuaState L) {

            try {
                // The argument is checked and copied to the top of the stack so that L.call(0, 0)
                // invokes it with no arguments and no results. Errors from the check or from the
                // callback are caught and printed, so Lua sees no error.
                L.checkType(1, LuaType.FUNCTION);
                L.pushValue(1);

                ESAudioWritePermissionsResultHandler writePermissionsHandler = new ESAudioWritePermissionsResultHandler();
                writePermissionsHandler.handleRun(L);

                L.call(0, 0);

            } catch (Exception ex) {
                    ex.printStackTrace();
            }

            // Returns no values to Lua.
            return 0;
        }
    }

    /**
     * Lua: OBBPermission() returns 1 if the first expansion file can be opened and one character
     * read from it, otherwise 0. Any exception gives 0, including a null or empty path list when
     * it is indexed.
     */
    private class OBBPermissionLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "OBBPermission";
        }
        @Override
        public int invoke(LuaState L) {

            boolean result = false;
            try {
                // Get OBB folder
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;

                System.out.println("Corona: Current package: 12  " + version);


                String[] mainPath =   ESZipResourceFile.getAPKExpansionFiles(CoronaApplication.context,12, 0);
                if (mainPath != null && mainPath.length != 0 ){
                    System.out.println("Corona: read OBB: " + mainPath[0]);
                }

                File file = new File(mainPath[0]); // set file path

                BufferedReader br = new BufferedReader(new FileReader(file));
                // The character read, or -1 at end of file, is only logged; success means no
                // exception was thrown.
                int bytesRead = br.read();
                Log("CoronaApplication -  read 1 byte: " + bytesRead);
                br.close();

                result = true;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log("CoronaApplication -  read OBB permission is  : " + (result ? 1: 0) );

            L.pushNumber((result ? 1: 0 ) );
            return 1;
        }
    }

    /**
     * Lua: GetPermissionResult() returns 1 or 0 from isWritePermission, reflecting the most recent
     * storage check or answer.
     */
    private class GetPermissionResultLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "GetPermissionResult";
        }
        @Override
        public int invoke(LuaState L) {
            L.pushNumber( (isWritePermission ? 1: 0 ) );
            return 1;
        }
    }

    /**
     * Always returns 1 to Lua whatever the outcome; the real state is written to locationState,
     * possibly later when the user answers the dialog.
     */
    private class CheckLocationPermissionLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "CheckLocationPermission";
        }
        @Override
        public int invoke(LuaState L) {
            ESAudioRequestLocationResultHandler locationHandler = new ESAudioRequestLocationResultHandler();
            locationHandler.handleRun();

            L.pushNumber(1);
            return 1;
        }
    }

    /**
     * 0 while a check is starting, -1 when permission is denied or a request is still pending, and
     * 1 once it is granted.
     */
    private int locationState = 0;

    private class ESAudioRequestLocationResultHandler  implements CoronaActivity.OnRequestPermissionsResultHandler {

        public  void handleRun() {
            // Reset on every check so that an earlier result does not remain.
            locationState = 0;
            System.out.println("Corona java :  check location result... ");


            final PermissionsServices permissions = new PermissionsServices(CoronaEnvironment.getApplicationContext());
            // Only the DENIED state triggers a request; any other state is treated as granted and
            // goes straight to run().
            if (permissions.getPermissionStateFor(Manifest.permission.ACCESS_FINE_LOCATION) == PermissionState.DENIED) {
                { // Request permission from the user.
                    // Set to -1 before the dialog opens, so the state reads as not granted until
                    // the user's answer arrives.
                    locationState = -1;
                    permissions.requestPermissions(
                            new PermissionsSettings(
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}), this);
                }
            } else // Already granted. Just invoke the listener's callback below.
            {
                run();
            }
        }

        @Override
        public void onHandleRequestPermissionsResult(
                CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults) {
            // Stop listening for permission requests.
            PermissionsSettings settings = activity.unregisterRequestPermissionsResultHandler(this);
            if (settings != null) {
                settings.markAsServiced();
            }

            // Determine if the permission was granted by the user.
            PermissionsServices new_permissions = new PermissionsServices(activity);
            // Asks for the current state again rather than reading grantResults, so the result
            // matches what PermissionsServices reports.
            if (new_permissions.getPermissionStateFor(Manifest.permission.ACCESS_FINE_LOCATION) == PermissionState.GRANTED) {
                run();
            }else
            {
                System.out.println("Corona :  location permission deny in request result");
                locationState = -1;
            }
        }
        public void run() {
            locationState = 1;
            System.out.println("Corona java :  check location -  OK... ");
        }
    }

    /**
     * Same flow as the location handler, for WRITE_EXTERNAL_STORAGE; the outcome goes to
     * isWritePermission.
     */
    private class ESAudioWritePermissionsResultHandler  implements CoronaActivity.OnRequestPermissionsResultHandler {
        LuaState luaState = null;
        public  void handleRun( LuaState L) {
            luaState = L;
            final PermissionsServices permissions = new PermissionsServices(CoronaEnvironment.getApplicationContext());

            // Only DENIED triggers a dialog; any other state counts as granted right away.
            if (permissions.getPermissionStateFor( Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionState.DENIED) {
                { // Request permission from the user.
                    permissions.requestPermissions(
                            new PermissionsSettings(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}), this);
                }
            } else // Already granted. Just invoke the listener's callback below.
            {
                run();
            }
        }

        @Override
        public void onHandleRequestPermissionsResult(
                CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults) {
            // Stop listening for permission requests.
            PermissionsSettings settings = activity.unregisterRequestPermissionsResultHandler(this);
            if (settings != null) {
                settings.markAsServiced();
            }

            // Determine if the permission was granted by the user.
            PermissionsServices new_permissions = new PermissionsServices(activity);
            // A denial sets the flag back to false, so an earlier grant is not left behind.
            if (new_permissions.getPermissionStateFor(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionState.GRANTED) {
                System.out.println("Corona :  permission grant in request result");
                isWritePermission = true;
                run();
            }else
            {
                System.out.println("Corona :  permission deny in request result");
                isWritePermission =false;
            }
        }
        public void run() {
            isWritePermission = true;
            System.out.println("Corona:  run permission here:");

        }
    }

    /**
     * Lua: OpenAppSettingPage() opens this app's system info page; the "package:" URI names the
     * app. NEW_TASK is needed because an Application context starts it.
     */
    private class OpenAppSettingLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "OpenAppSettingPage";
        }
        @Override
        public int invoke(LuaState L) {
            //Open the specific App Info page:
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            return 0;
        }
    }


    /**
     * Lua: OpenSettingPage() opens the system Wi-Fi settings screen and returns nothing.
     */
    private class OpenSettingLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "OpenSettingPage";
        }
        @Override
        public int invoke(LuaState L) {
            Log( "Corona java  OpenSettingPage - 1");


            Intent settingsPage= new Intent(Settings.ACTION_WIFI_SETTINGS);
            settingsPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settingsPage);

            return 0;
        }
    }


    /**
     * Lua: GetFileList() only starts esAudio.GetDataFromDevice and returns no value to Lua.
     */
    private class GetFileListLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "GetFileList";
        }
        @Override
        public int invoke(LuaState L) {
            if (esAudio != null) {
                esAudio.GetDataFromDevice();
            }
            return 0;
        }
    }

    /**
     * Returns two values in the order (result, bytes), both -1 when esAudio is null; Lua must
     * unpack them in that order.
     */
    private class GetSendResultLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "GetSendResult";
        }
        @Override
        public int invoke(LuaState L) {
            int forBytes = -1;
            int result =  -1;
            if (esAudio != null) {
                forBytes = esAudio.getByteSend();
                result = esAudio.getSendResult();
            }
            L.pushNumber(result);
            L.pushNumber(forBytes);

            return 2;
        }
    }

    /**
     * Returns (refID, json) in that order; a null JSON string becomes "", so Lua always gets a
     * string, and refID is -1 without esAudio.
     */
    private class GetRecvResultLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "GetRecvResult";
        }
        @Override
        public int invoke(LuaState L) {
            String json = "";
            int refID = -1;
            if (esAudio != null) {
                json = esAudio.getRecvResult();
                refID = esAudio.getRecvID();
            }
            if (json == null ) {
                json = "";
            }

            L.pushNumber(refID);
            L.pushString(json);

            return 2;
        }
    }

    /**
     * Lua: SendVendorCmd(cmd, data). Both arguments must be byte strings; they are joined with cmd
     * first, e.g. a 2-byte cmd and a 3-byte data give one 5-byte array, cmd in bytes 0–1 and data
     * in bytes 2–4.
     */
    private class SendVendorCmdLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "SendVendorCmd";
        }
        @Override
        public int invoke(LuaState L) {

            byte[] cmd = L.checkByteArray(1);
            byte[] _data = L.checkByteArray(2);

            byte[] data = new byte[cmd.length + _data.length];

            System.arraycopy(cmd, 0, data, 0, cmd.length);
            System.arraycopy(_data, 0, data, cmd.length, _data.length);

            if (esAudio != null) {
                esAudio.SendVendorCmd(data);
            }

            return 0;
        }
    }

    private class GetIPAddressLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "GetIP";
        }
        @Override
        public int invoke(LuaState L) {
            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            L.pushString(ip);
            return 1;
        }
    }

    /**
     * Lua: GetSSID() returns the connected network name as getSSID gives it; if reading it throws
     * SecurityException, the text "REJECTED" is returned instead, so Lua always receives a string.
     */
    private class CurrentWifiSSIDLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "GetSSID";
        }
        @Override
        public int invoke(LuaState L) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo  connectInfo  =  wifiManager.getConnectionInfo();

            String ssid;

            try {
                ssid = connectInfo.getSSID();
            } catch (SecurityException ex) {
                ssid = "REJECTED";
            }

            Log( "java SSID: " +ssid);
            L.pushString(ssid);
            return 1;
        }
    }


    /**
     * Lua: IsLocationEnabled() returns the system location switch state through isLocationEnabled;
     * it says nothing about this app's location permission.
     */
    private class IsLocationLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "IsLocationEnabled";
        }

        @Override
        public int invoke(LuaState L) {
            Boolean isEnable =  isLocationEnabled(getApplicationContext());
            L.pushBoolean(isEnable);
            return 1;
        }
    }

    /**
     * Lua: StartConnect(host, port) hands the address to esAudio.TCPClientInit; checkInteger
     * raises a Lua error if the port is not a number.
     */
    private class StartConnectLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "StartConnect";
        }
        @Override
        public int invoke(LuaState L) {

            String serverIp = L.checkString(1);
            int portNumber = (int) L.checkInteger(2);

            if (esAudio != null ) {
                esAudio.TCPClientInit(serverIp, portNumber);
            }
            return 0;
        }
    }

    private class StopConnectLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "StopConnect";
        }
        @Override
        public int invoke(LuaState L) {
            if (esAudio != null) {
                esAudio.TCPClientFinish();
            }
            return 0;
        }
    }

    private class IsConnectLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "IsConnect";
        }
        @Override
        public int invoke(LuaState L) {
            boolean isConnect = false;
            if (esAudio != null) {
                isConnect = esAudio.isConnect();
            }
            L.pushBoolean(isConnect);
            return 1;
        }
    }

    /**
     * Lua: SendFile(name) makes sure the expansion zip is loaded before esAudio sends the file.
     */
    private class SendFileLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "SendFile";
        }
        @Override
        public int invoke(LuaState L) {
            String fileName = L.checkString(1);
            if (esAudio != null) {
                setExpansionFile();
                esAudio.SendFile(fileName);
            }
            return 0;
        }
    }

    private Handler mHandler;
    /**
     * Delay in milliseconds between reposts of mRunnable.
     */
    private static final int HANDLER_TIME_MS    = 10;

    /**
     * Once posted, run() reposts itself every HANDLER_TIME_MS through mHandler, so the loop keeps
     * going until it is removed with removeCallbacks.
     */
    private Runnable mRunnable = new Runnable(){

        @Override
        public void run() {
            mHandler.postDelayed(mRunnable, HANDLER_TIME_MS);//schedule next update
        }
    };

    /**
     * Lua: GetFreeSpace() returns esAudio's free-space figure, or 0.0 without esAudio.
     */
    private class GetFreeSpaceLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "GetFreeSpace";
        }
        @Override
        public int invoke(LuaState L) {
            double free = 0.0;
            if (esAudio != null) {
                free = esAudio.getFreeSpace();
            }
            L.pushNumber(free);
            return 1;
        }
    }

    /**
     * Lua: IsPlaying() returns false when esAudio is null.
     */
    private class IsPlayingLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "IsPlaying";
        }
        @Override
        public int invoke(LuaState L) {
            boolean isPlaying = false;
            if (esAudio != null) {
                isPlaying = esAudio.isAudioPlaying();
            }
            L.pushBoolean(isPlaying);
            return 1;
        }
    }

    /**
     * Lua: GetRecordingTime() returns esAudio's recording time, or 0.0 without esAudio.
     */
    private class GetRecordingTimeLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "GetRecordingTime";
        }
        @Override
        public int invoke(LuaState L) {
            double time = 0.0;
            if (esAudio != null) {
                time = esAudio.getRecordingTime();
            }
            L.pushNumber(time);

            return 1;
        }
    }

    /**
     * Lua: GetPlaybackTime() returns the current playback position from esAudio, or 0.0 without
     * esAudio.
     */
    private class GetPlaybackTimeLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "GetPlaybackTime";
        }
        @Override
        public int invoke(LuaState L) {
            double time = 0.0;

            if (esAudio != null) {
                time = esAudio.getCurrentPlaybackTime();
            }
            L.pushNumber(time);
            return 1;
        }
    }

    /**
     * Lua: StopSound() stops playback in esAudio and returns nothing.
     */
    private class StopSoundLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "StopSound";
        }
        @Override
        public int invoke(LuaState L) {
            if (esAudio != null) {
                esAudio.stopPlaySound();
            }

            return 0;
        }
    }

    private class PlaySoundLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "PlaySound";
        }
        /**
         * Lua: PlaySound(name, silence). Both arguments are required; the expansion zip is loaded
         * before playback starts.
         */
        @Override
        public int invoke(LuaState L) {
            String fileName = L.checkString(1);
            double totalSilence = L.checkNumber(2);

            Log("Corona java playA4800 :" + fileName);
            if (esAudio != null) {
                setExpansionFile();
                esAudio.playSoundFile(fileName, totalSilence);
            }
            return 0;
        }
    }

    private class PlaySoundListLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "PlaySoundList";
        }
        /**
         * Lua: PlaySoundList(prefix, bitrate); the (int) cast truncates the bitrate, e.g. 44.9
         * becomes 44.
         */
        @Override
        public int invoke(LuaState L) {
            String filePrefix = L.checkString(1);
            int bitrate = (int)L.checkNumber(2);
            if (esAudio != null) {
                setExpansionFile();
                esAudio.playSoundFileList(filePrefix,bitrate);
            }
            return 0;
        }
    }

    private class IsConvertionCompleteLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "IsConvertionComplete";
        }
        /**
         * Lua: IsConvertionComplete() returns false when esAudio is null.
         */
        @Override
        public int invoke(LuaState L) {
            boolean isComplete =  false;
            if (esAudio != null) {
                isComplete =  esAudio.isConversionComplete();
            }
            L.pushBoolean(isComplete);

            return 1;
        }
    }

    private class IsRecordingLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "IsRecording";
        }
        /**
         * Lua: IsRecording() returns false without esAudio. After a denied microphone request it
         * stays false, because no recording starts.
         */
        @Override
        public int invoke(LuaState L) {

            boolean isRecording =  false;
            if (esAudio != null) {
                isRecording =  esAudio.isRecording();
            }
            L.pushBoolean(isRecording);

            return 1;
        }
    }

    private class StopRecordingLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "StopRecording";
        }
        /**
         * Lua: StopRecording() stops the recorder in esAudio and returns nothing.
         */
        @Override
        public int invoke(LuaState L) {
            if (esAudio != null) {
                esAudio.stopRecording();
            }

            return 0;
        }
    }

    private class StartRecordingLuaFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "StartRecording";
        }
        /**
         * Lua: StartRecording(name, duration). It builds "<tmpFolder><name>.a48" and starts
         * recording through the permission handler, so recording may begin only after the user
         * grants the microphone.
         */
        @Override
        public int invoke(LuaState L) {

            String fileName = L.checkString(1);
            // The (int) cast drops the fraction before the value is stored as a double, e.g.
            // 2500.7 becomes 2500.0.
            double duration = (int) L.checkNumber(2);

            String strFile = tmpFolder + fileName + ".a48";
            if (esAudio != null) {
                ESAudioRequestPermissionsResultHandler recordPermissionsHandler = new ESAudioRequestPermissionsResultHandler();
                recordPermissionsHandler.handleRun( strFile, duration);
            }
            return 0;
        }
    }

    /**
     * Holds the file name and duration between the permission request and its answer, so the
     * recording starts with the values of the call that asked.
     */
    private class ESAudioRequestPermissionsResultHandler  implements CoronaActivity.OnRequestPermissionsResultHandler {
        String audioFileName = "";
        /**
         * Default only; handleRun always overwrites it with the caller's duration.
         */
        double maxTimeMS = 8000.0;
        public  void handleRun(String fileName, double duration) {
            audioFileName = fileName;
            maxTimeMS = duration;

            final PermissionsServices permissions = new PermissionsServices(CoronaEnvironment.getApplicationContext());
            // Only DENIED triggers a dialog; any other state starts recording at once.
            if (permissions.getPermissionStateFor(Manifest.permission.RECORD_AUDIO) == PermissionState.DENIED) {
                { // Request permission from the user.
                    permissions.requestPermissions(
                            new PermissionsSettings(
                                    new String[] { Manifest.permission.RECORD_AUDIO }), this);
                }
            } else // Already granted. Just invoke the listener's callback below.
            {
                run();
            }
        }

        @Override
        public void onHandleRequestPermissionsResult(
                CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults) {
            // Stop listening for permission requests.
            PermissionsSettings settings = activity.unregisterRequestPermissionsResultHandler(this);
            if (settings != null) {
                settings.markAsServiced();
            }

            // Determine if the permission was granted by the user.
            PermissionsServices new_permissions = new PermissionsServices(activity);

            // A denial does nothing and sends no notice to Lua; Lua can see it only because
            // IsRecording stays false.
            if (new_permissions.getPermissionStateFor(Manifest.permission.RECORD_AUDIO) == PermissionState.GRANTED) {
                run();
            }
        }
        public void run() {
            // esAudio was checked non-null by StartRecording before this handler was created.
            esAudio.startRecording(audioFileName, maxTimeMS);

        }
    }


    private class ConcateAudioLuaFunction implements NamedJavaFunction {

        @Override
        public String getName() {
            return "ConcateAudio";
        }
        /**
         * Lua: ConcateAudio(folder, bitrate, output) loads the expansion zip and returns esAudio's
         * integer flag, or 0 when esAudio is null; the bitrate is truncated to an int.
         */
        @Override
        public int invoke(LuaState L) {


            String scriptFolder = L.checkString(1);
            int bitrate = (int)L.checkNumber(2);
            String outputFile = L.checkString(3);


            int flag = 0;
            if (esAudio != null) {
                setExpansionFile();
                flag = esAudio.concateA4800File(scriptFolder,bitrate,outputFile);
            }
            L.pushInteger(flag);
            return 1;

        }
    }


}
