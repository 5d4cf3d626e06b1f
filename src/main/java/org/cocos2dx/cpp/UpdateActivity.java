/*
 * Runs a resource update before the game activity starts. It downloads a server version XML into
 * the update folder and compares its version with the local one kept in version.bin. If the server
 * is newer, it downloads an update list XML that maps versions to zip URLs. Each download ends in
 * onDownloadEvent, which posts the task's tag to mHandler, and the handler starts the next step.
 * The loop picks the next newer version, downloads and unzips its zip, applies discard.xml and
 * saves the new version, and repeats until nothing newer is listed; then AppActivity starts.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.roland.rdec.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateActivity extends Activity implements MultipartThreadDownloador.EventListener{
    private static final String TAG = UpdateActivity.class.getSimpleName();

    /**
     * A new downloader replaces this one for each download, and this activity is always passed as
     * its event listener.
     */
    private MultipartThreadDownloador downloador;
    /**
     * Set in onCreate from a string resource before the first download; it is the location of the
     * version file.
     */
    private static String UPDATE_URL;

    private static final String VERSION_FILE = "AVersion.xml";
    private static final String ZIP_EXT = ".zip";
    private static final String UPDATE_ZIP_INFO = "AVersionUpdateList.xml";
    private static final String LOCAL_VERSION_FILE = "version.bin";
    private static final String APK_NAME_FILE = "apkVersion";

    /**
     * Each download is given one of these tags, and onDownloadEvent gets it back as the FINISH
     * data so the handler knows which step ended; UPDATE_ERROR and UPDATE_TIP_INFO are only posted
     * directly with text in msg.obj.
     */
    private static int VERSION_INFO_TAG = 1;
    private static int UPDATE_ZIP_INFO_TAG = 2;
    private static int UPDATE_ZIP_TAG = 3;
    private static int UPDATE_FINISH = 4;
    private static int UPDATE_ERROR = 5;
    private static int UPDATE_TIP_INFO = 7;

    /**
     * resPath is the update folder in external files, which holds downloads, version.bin,
     * apkVersion and the XML files read by getValueFromXml; unZipPath is the internal files dir
     * that zips are extracted into; localVersion is the installed resource version.
     */
    private String resPath, unZipPath, localVersion;

    /**
     * The version whose zip is being fetched or unpacked; flushLocalVersion saves it as the local
     * version only after a successful unzip.
     */
    private String currentUpdateToVersion;

    @BindView(R.id.qrCodeText)
    TextView tipText;

    @BindView(R.id.progressBar)
    ProgressBar downloadProgress;

    private Handler mHandler;

    /**
     * unZipCount counts back-to-back unzipRes calls on the same zip path held in unZipFileName; a
     * third attempt stops the update loop.
     */
    private int unZipCount;
    private String unZipFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        UPDATE_URL = getString(R.string.update_url);

        getExternalFileDir(this.getApplicationContext());

        // extFilesPath ends in a slash and is handed to CppHelper, so native code sees the same
        // root as this update.
        String extFilesPath = getExternalFilesDir("").getAbsolutePath() + "/";
        CppHelper.setSDCardPath(extFilesPath);
        File extFilesDir = new File(extFilesPath);
        if (!extFilesDir.exists()) {
            boolean result = extFilesDir.mkdirs();
            if (result) {
                Log.e(TAG,"onCreate: 创建成功");
            } else {
                Log.e(TAG,"onCreate: 创建失败");
            }
        }

        // The path gets a doubled separator, which java.io.File collapses when it normalizes the
        // path.
        String updateFilePath = extFilesPath + File.separator + "update/";

        File updateFileDir = new File(updateFilePath);
        if (!updateFileDir.exists()) {
            extFilesDir.mkdirs();
        }

        unZipCount = 0;
        unZipFileName = "";

        resPath = updateFilePath;
        // Zips are extracted here, and discard.xml paths are resolved against this same directory.
        unZipPath = this.getFilesDir().getAbsolutePath();

        // Must run after resPath is set, because it reads resPath/version.bin.
        initLocalVersion();

        // The no-argument Handler binds to the looper of the thread that builds it, here the UI
        // thread, so handleMessage can update tipText even for messages posted from download or
        // unzip threads.
        mHandler= new Handler(){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);

                if(msg.what == VERSION_INFO_TAG){
                    // The version file has just been downloaded; with no newer version the game
                    // starts at once.
                    if (!isNeedUpdate()) {
                        gotoGame();
                    } else {
                        tipText.setText("有新版本需要更新");
                        downloadUpdateZipInfoXml();
                    }
                } else if(msg.what == UPDATE_ZIP_INFO_TAG) {
                    // The list has just been downloaded; the target starts at the local version so
                    // that updateVersion picks the first version newer than it.
                    currentUpdateToVersion = localVersion;
                    updateVersion();
                } else if (msg.what == UPDATE_ZIP_TAG) {
                    // Only the text changes here; onDownloadEvent starts the unzip itself right
                    // after posting this tag.
                    tipText.setText("解压 <<<" + currentUpdateToVersion + ZIP_EXT + ">>>");
                } else if (msg.what == UPDATE_FINISH) {
                    tipText.setText("更新完成，当前版本：" + localVersion);
                    gotoGame();
                } else if (msg.what == UPDATE_ERROR) {
                    String errorInfo = (String)msg.obj;
                    tipText.setText(errorInfo);
                } else if (msg.what == UPDATE_TIP_INFO){
                    String errorInfo = (String)msg.obj;
                    tipText.setText(errorInfo);
                }


            }
        };

        // Has to come after mHandler is created, because it may post a tip through showTipInfo.
        compareApkNameVersion();

        downloador = new MultipartThreadDownloador();
        // VERSION_INFO_TAG comes back as the FINISH data and sends control to the version check in
        // the handler.
        downloador.init(this, UPDATE_URL, resPath, VERSION_FILE, 1, VERSION_INFO_TAG, false);
        downloador.start();
    }



    /**
     * Reads the system property ro.serialno by reflection on android.os.SystemProperties and
     * returns an empty string if the lookup throws.
     */
    public  static String getSerialNumber() {
        String serial = "";

        try {
            Class<?> c =Class.forName("android.os.SystemProperties");
            Method  get =c.getMethod("get", String.class);
            serial = (String)get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("e","读取设备序列号异常："+e.toString());
        }

        return serial;
    }

    /**
     * localVersion starts with the default version from resources. If version.bin exists, its
     * contents replace it; if not, the file is created holding the default. An IOException leaves
     * the default in place.
     */
    private void initLocalVersion() {

        try {
            localVersion = getString(R.string.local_version);
            String localVersionFile = resPath + File.separator + LOCAL_VERSION_FILE;
            File file = new File(localVersionFile);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                byte[] data = new byte[1024];
                Arrays.fill(data, (byte)0);
                // A single read of at most 1024 bytes, decoded with the platform charset; an empty
                // file returns -1 and keeps the default.
                int len=fis.read(data);
                fis.close();
                if (len > 0) {
                    localVersion = new String(data, 0, len);
                }
            } else {


                file.getParentFile().mkdirs();
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(localVersion.getBytes());
                fos.close();

            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads the version file again for notice settings. appPush is tested only for being present,
     * and its value is ignored. Keys that are missing leave the CppHelper fields as they were.
     */
    private void gotoGame() {
        Map<String,String> map = getValueFromXml(VERSION_FILE);
        String hasNotice = map.get("appPush");
        if (hasNotice != null) {
            CppHelper.isHaveNotice = true;
        }

        String pushTime = map.get("pushTime");
        if (pushTime != null) {
            CppHelper.defNoticeTime = pushTime;
        }

        String downLoadUrl = map.get("downLoadUrl");
        if (downLoadUrl != null) {
            CppHelper.defDownLoadUrl = downLoadUrl;
        }

        CppHelper.setResVersion(localVersion);

        Intent intent = new Intent(this, AppActivity.class);
        // NEW_TASK together with CLEAR_TASK starts AppActivity in a fresh task, which removes this
        // activity from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityForResult(intent, 1);
    }

    private static final int BUFFEREDSIZE = 1024;

    /**
     * Compares canonical paths, so ".." parts and links are resolved first. The target must equal
     * the base or begin with the base plus a separator. For example, base /a/files does not admit
     * /a/files2/x, although a plain startsWith check would.
     */
    private static void checkEntryInside(String outPathString, String entryPath) throws IOException {
        String base = new File(outPathString).getCanonicalPath();
        String target = new File(entryPath).getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(base + File.separator)) {
            throw new IOException("zip entry outside target directory: " + entryPath);
        }
    }

    /**
     * Reads the zip twice. The first pass counts the non-directory entries to set the progress
     * maximum, and the second reopens the zip and extracts. Entry names are decoded as GBK, and
     * any failure is rethrown as a RuntimeException.
     */
    public void UnZipFolder(String zipFileString, String outPathString) throws Exception {

        ZipFile  zipFile = null;
        try {
            Log.d(TAG, "资源路径--------------> " + outPathString);
            zipFile = new ZipFile(zipFileString, "gbk");

            Enumeration<ZipEntry> e = zipFile.getEntries();
            int fileCount = 0;
            while (e.hasMoreElements()) {
                ZipEntry item = e.nextElement();
                if (!item.isDirectory()) {
                    fileCount++;
                }
            }

            downloadProgress.setMax(fileCount);

            zipFile.close();
            zipFile = new ZipFile(zipFileString, "gbk");
            e = zipFile.getEntries();
            int nowFileCount = 0;
            while (e.hasMoreElements()) {
                ZipEntry zipEntry = e.nextElement();
                if (zipEntry.isDirectory()) {
                    // Every entry path is checked against the output directory before anything is
                    // created or written.
                    String filePath = outPathString + "/" + zipEntry.getName();
                    checkEntryInside(outPathString, filePath);
                    File f = new File(filePath);
                    f.mkdirs();
                    continue;
                }
                //解压文件的绝对路径.
                String outFileName = outPathString + "/" + zipEntry.getName();
                checkEntryInside(outPathString, outFileName);
                showTipInfo("解压文件 [" + zipEntry.getName() + "]");
                // Content is copied to name.tmp first, and the old file is deleted and replaced
                // only after the copy finishes, so a failed copy leaves the previous file
                // untouched.
                String tmpFile = outFileName + ".tmp";

                Log.d(TAG, tmpFile);

                File outFile = new File(tmpFile);
                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }
                outFile.createNewFile();

                InputStream is = zipFile.getInputStream(zipEntry);
                OutputStream os = new FileOutputStream(outFile);
                try {
                    byte[] buf = new byte[BUFFEREDSIZE];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                } finally {
                    os.close();
                    is.close();
                }

                FileUtils.deleteSingleFile(outFileName);
                FileUtils.renameFile(tmpFile, outFileName);

                nowFileCount++;
                // Progress here counts files, matching the maximum set by the first pass.
                downloadProgress.setProgress(nowFileCount);
            }
        } catch (Exception e) {
            throw new RuntimeException("unzip error from ZipUtils", e);
        } finally {
            if (zipFile != null) {

                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }




    @Override
    public void onDownloadEvent(int taskId, MultipartThreadDownloador.DownloadEvent evt, Object data) {
        if(evt == MultipartThreadDownloador.DownloadEvent.FINISH){
            Log.d(TAG, "下载完成");
            mHandler.sendEmptyMessage((int)data);

            if ((int)data == UPDATE_ZIP_TAG) {
                unzipRes(resPath + File.separator + currentUpdateToVersion + ZIP_EXT);
            }
        }else if(evt == MultipartThreadDownloador.DownloadEvent.PROCESS){
            Integer progress = (Integer)data;
            Log.d(TAG, "下载进度:"+progress.toString());
            downloadProgress.setProgress(progress);

        }else if(evt == MultipartThreadDownloador.DownloadEvent.BEGIN_DOWNLOAD){
            Log.d(TAG, "开始下载:");
            downloadProgress.setMax((Integer)data);

        }else if(evt == MultipartThreadDownloador.DownloadEvent.ERROR){
            Message msg = new Message();
            msg.what = UPDATE_ERROR;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Splits both versions at dots and compares the parts as integers from left to right, and the
     * first part that differs decides. For example, "1.2.10" against "1.2.9" gives true because 10
     * > 9, and equal versions give false. A part that is not a number makes parseInt throw
     * NumberFormatException.
     */
    private boolean compareVersion(String serverVersion, String localVersion) {

        boolean isNeedUpdate = false;

        String[] serverVersionArray=serverVersion.split("\\.");
        String[] localVersionArray=localVersion.split("\\.");

         int i = 0;
         for (; i < serverVersionArray.length && i < localVersionArray.length; i++) {
             if(Integer.parseInt(serverVersionArray[i])>Integer.parseInt(localVersionArray[i])) {
                 isNeedUpdate = true;
                 break;
             } else if(Integer.parseInt(serverVersionArray[i])<Integer.parseInt(localVersionArray[i])) {
                 isNeedUpdate = false;
                 break;
             }
         }
         // Equal common parts: the version with more parts, such as an added patch level, is newer.
         if (i == localVersionArray.length && serverVersionArray.length > i) {
             isNeedUpdate = true;
         }

         return isNeedUpdate;


    }

    /**
     * Compares the "version" entry of the downloaded version file with localVersion.
     */
    private boolean isNeedUpdate() {
        Map<String,String> map = getValueFromXml(VERSION_FILE);
        String serverVersion = map.get("version");
        // A version file that holds no version, such as an error page, offers no update.
        if (serverVersion == null) {
            return false;
        }

        return compareVersion(serverVersion, localVersion);
    }

    private void downloadUpdateZipInfoXml() {
        Map<String,String> map = getValueFromXml(VERSION_FILE);
        // The "url" entry of the version file points to the update list XML.
        String url = map.get("url");

        downloador = new MultipartThreadDownloador();
        downloador.init(this, url, resPath, UPDATE_ZIP_INFO, 1, UPDATE_ZIP_INFO_TAG, false);
        downloador.start();
    }

    /**
     * The zip name is currentUpdateToVersion plus ".zip", so oldZipFile is where the download
     * would land. If that file is already there, the download is skipped and it is unpacked on a
     * new thread. Otherwise the download finishes with UPDATE_ZIP_TAG, and onDownloadEvent then
     * unpacks it.
     */
    private void downloadUpdateZip(String zipUrl, String zipName) {
        String oldZipFile = resPath + File.separator + currentUpdateToVersion + ZIP_EXT;

        if (!(new File(oldZipFile)).exists()) {
            downloador = new MultipartThreadDownloador();
            downloador.init(this, zipUrl, resPath, zipName, 1, UPDATE_ZIP_TAG, true);
            downloador.start();
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        unzipRes(oldZipFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Goes through mHandler so that background threads such as the unzip can change tipText.
     */
    private void showTipInfo(String tipInfo) {
        Message msg = new Message();
        msg.what = UPDATE_TIP_INFO;
        msg.obj = tipInfo;
        mHandler.sendMessage(msg);
    }

    /**
     * The map keeps the list's document order, and the first version newer than localVersion is
     * chosen, not the highest one. For example, with a list of 1.1 and 1.2 and a local 1.0, 1.1 is
     * applied first, and unzipRes calls this again, which then picks 1.2.
     */
    private void updateVersion() {
        Map<String,String> map = getValueFromXml(UPDATE_ZIP_INFO);
        Set<String> keys = map.keySet();
        String serverVersion;

        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
            serverVersion = it.next();
            if (compareVersion(serverVersion, localVersion)) {
                showTipInfo("下载 <<<" + serverVersion + ZIP_EXT + ">>>");

                currentUpdateToVersion = serverVersion;
                String zipUrl = map.get(serverVersion);
                downloadUpdateZip(zipUrl, serverVersion + ZIP_EXT);
                return;
            }
        }

        // No listed version is newer, so the handler reports completion and starts the game.
        mHandler.sendEmptyMessage(UPDATE_FINISH);
    }

    /**
     * An extracted zip may place discard.xml in unZipPath. It is moved into resPath, because
     * getValueFromXml reads only from there. Each value is a path relative to unZipPath, deleted
     * as a file or else as a directory, and the keys are ignored.
     */
    private void discardRes() {
        String discardFile = unZipPath + File.separator +  "discard.xml";

        if (!(new File(discardFile)).exists()) {
            return;
        }
        FileUtils.renameFile(discardFile, resPath + File.separator + "discard.xml");

        Map<String,String> map = getValueFromXml("discard.xml");
        Set<String> keys = map.keySet();

        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
            String key = it.next();
            String resPathAndName = map.get(key);

            String resName = unZipPath + File.separator + resPathAndName;

            File file = new File(resName);
            if (file.isFile()) {
                FileUtils.deleteSingleFile(resName);
            }
            else {
                FileUtils.deleteDirectory(resName);
            }
        }


    }

    /**
     * Updates localVersion in memory and rewrites version.bin. unzipRes calls it only after both
     * the unzip and the discard step have succeeded, so a failed install never advances the
     * version.
     */
    private void flushLocalVersion(String newVersion) throws Exception {

        localVersion = newVersion;

        String localVersionFile = resPath + File.separator + LOCAL_VERSION_FILE;

        FileUtils.deleteSingleFile(localVersionFile);


        File file = new File(localVersionFile);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }

        FileOutputStream fos = new FileOutputStream(file);
        fos.write(localVersion.getBytes());
        fos.close();
    }

    /**
     * The zip is deleted whether or not the install worked, so after a failure updateVersion picks
     * the same version again and downloads it again. For example, three failures in a row on
     * 1.2.zip give counts 1, 2 and 3, and the third shows an error tip and stops. A different zip
     * path resets the count to 1.
     */
    private void unzipRes(String zipPathAndName) {
        try {
            UnZipFolder(zipPathAndName, unZipPath);
            discardRes();
            flushLocalVersion(currentUpdateToVersion);
        }
        catch (Exception e) {
            Log.e(TAG, "unzipRes: 解压文件<<" + zipPathAndName + ">>失败");
        }

        FileUtils.deleteSingleFile(zipPathAndName);


        if (zipPathAndName.equals(unZipFileName)) {
            unZipCount ++;
        }
        else {
            unZipFileName = zipPathAndName;
            unZipCount = 1;
        }

        if (unZipCount >= 3) {
            showTipInfo("文件安装错误 请联系技术客服");
        }
        else {
            updateVersion();
        }
    }

    /**
     * Parses resPath/xmlFile, takes the first "details" element, and maps each element child's
     * name attribute to the value of its first child node. A missing file or a parse error leaves
     * the map empty. A repeated name overwrites the value but keeps its first position.
     */
    private Map<String,String> getValueFromXml(String xmlFile) {
        Map<String,String> map = new LinkedHashMap<String,String>();
        DocumentBuilderFactory factory = null;
        DocumentBuilder build = null;
        Document document = null;
        try {
            File file = new File(resPath,xmlFile);

            factory=DocumentBuilderFactory.newInstance();
            // Do not resolve external entities; parsers lacking these features are used as they are
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            build=factory.newDocumentBuilder();

            document=build.parse(file);
            Element element=document.getDocumentElement();
            NodeList nodeList=element.getElementsByTagName("details");
            if (nodeList.getLength() > 0) {
                element=(Element) nodeList.item(0);
                NodeList listChilds = element.getChildNodes();
                for (int i=0; i < listChilds.getLength(); i++) {
                    if (listChilds.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element childElement = (Element)listChilds.item(i);
                        String key = childElement.getAttribute("name");
                        String value = childElement.getFirstChild().getNodeValue();
                        map.put(key, value);
                    }
                }
            }


        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }


    /**
     * Collects the primary external storage if it is mounted and writable. It then runs "mount"
     * and keeps the second space-separated field of lines that name fat, fuse or storage, pass the
     * exclusion words, and point to a writable directory other than the primary one. The primary
     * path, when present, comes first.
     */
    public static List<String> getExtSDCardPathList() {
        List<String> paths = new ArrayList<String>();
        String extFileStatus = Environment.getExternalStorageState();
        File extFile = Environment.getExternalStorageDirectory();
        if (extFileStatus.equals(Environment.MEDIA_MOUNTED)
                && extFile.exists() && extFile.isDirectory()
                && extFile.canWrite()) {
            paths.add(extFile.getAbsolutePath());
        }
        try {
            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("fat")||line.contains("fuse")||line.contains("storage")){
                    /* 排除手机内置存储跟手机内置sd卡 */
                    if (!line.contains("secure") && !line.contains("asec") && !line.contains("firmware") && !line.contains("shell") && !line.contains("obb") && !line.contains("legacy") && !line.contains("data"))
                    {
                        String[] parts = line.split(" ");
                        int partlength = parts.length;
                        // A line with at most one field has no mount point field and is skipped.
                        if (1 >= partlength){
                            continue;
                        }
                        String path = parts[1];
                        if (path.contains("/")&&!path.contains("data")&&!path.contains("Data"))
                        {
                            File mountFile = new File(path);
                            if(mountFile.exists()&&mountFile.isDirectory()&&mountFile.canWrite()&&!path.equals(extFile.getAbsolutePath())) {
                                paths.add(path);
                            }
                        }
                    }
                    continue;
                }
            }
            br.close();
            proc.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return paths;
    }

    /**
     * Returns the last path found, which is the last qualifying mount when any exist, or an empty
     * string if there is none.
     */
    public static String getTFSDCardPath() {
        List<String> pathList = getExtSDCardPathList();
        if (pathList.size() > 0) {
            return pathList.get(pathList.size()-1);
        }
        return "";

    }

    /**
     * Both branches build the same string: the TF card path followed by
     * /Android/data/<package>/cache/.
     */
    public static String getExternalFileDir(Context ctx) {

        StringBuilder dataPath = new StringBuilder();
        if (ctx.getExternalCacheDir().exists()) {
            //外置存储data路径
            dataPath.append(getTFSDCardPath());
            dataPath.append("/Android/data/");
            dataPath.append(ctx.getPackageName());
            dataPath.append("/cache");
            dataPath.append(File.separator);

        } else {
            //外置存储data路径
            dataPath.append(getTFSDCardPath());
            dataPath.append("/Android/data/");
            dataPath.append(ctx.getPackageName());
            dataPath.append("/cache");
            dataPath.append(File.separator);

        }
        return dataPath.toString();

    }

    /**
     * Compares the app's version name with the one stored in resPath/apkVersion. A missing file
     * reads as an empty string, so the first run also counts as a change. On a change it clears
     * the app cache and stores the new name, and any exception is swallowed.
     */
    public void compareApkNameVersion() {
        String curApkVersion = CppHelper.getAppVersionName(this);

        if (curApkVersion == null) {
            return;
        }

        try {
            String oldApkVersion = readFileToString(APK_NAME_FILE);

            if (!curApkVersion.equals(oldApkVersion)) {
                showTipInfo("删除旧版本安装文件");
                CacheDataMgr.clearAppCache(this);

                flushLocalVersion(APK_NAME_FILE, curApkVersion);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Returns up to 1024 bytes of resPath/fileName as text, or an empty string if the file is
     * missing or empty or an IOException occurs.
     */
    public String readFileToString(String fileName) {
        try {
            String localVersionFile = resPath + File.separator + fileName;
            File file = new File(localVersionFile);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                byte[] data = new byte[1024];
                Arrays.fill(data, (byte)0);
                int len=fis.read(data);
                fis.close();
                return len > 0 ? new String(data, 0, len) : "";
            }
        } catch (IOException e) {
        }

        return "";
    }

    /**
     * Rewrites any file in resPath with the given text. Unlike the one-argument form it leaves
     * localVersion alone and swallows IOException.
     */
    private void flushLocalVersion(String fileName, String newVersion) throws Exception {

        String localVersionFile = resPath + File.separator + fileName;

        FileUtils.deleteSingleFile(localVersionFile);

        try {
            File file = new File(localVersionFile);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(newVersion.getBytes());
            fos.close();
        }
        catch (IOException e) {

        }


    }
}
