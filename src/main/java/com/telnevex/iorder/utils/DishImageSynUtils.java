/*
 * Syncs dish images with the server into a local image directory and keeps a reduced copy of each
 * in its "min" subdirectory. synchronize fetches the XML image list, deletes cached files the list
 * no longer names, and downloads each listed file that is missing locally. It then runs
 * ConvertMinDishImageThread to scale new images, reload DishImageHandler and post
 * DishImageSyncDoneEvent. getDishImageDir sets the shared static minDir, which the deletion and
 * conversion code relies on, so it must run before them. save stores one local image under a
 * dishNo_md5 name in both sizes.
 */
package com.telnevex.iorder.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.telnevex.core.app.AppIdTool;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.app.ExceptionHandler;
import com.telnevex.core.utils.FileUtils;
import com.telnevex.core.utils.IOUtils;
import com.telnevex.core.utils.MD5Utils;
import com.telnevex.iorder.event.DishImageSyncDoneEvent;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.http.result.NTO;
import com.telnevex.iorder.ui.UtilBitmapMatrix;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.qualenix.logger.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DishImageSynUtils {

  private static final String minDirName = "min";
  private static File minDir;
  /**
   * The longest side, in pixels, of the reduced images. It is a third of the screen's longer side,
   * but at least 800.
   */
  private static final int MIN_MAX_SIDE;
  private static final int ERROR_CREATE_DIR_FAILURE = 2003;

  static {
    DisplayMetrics dm = ExApplication.get().getResources().getDisplayMetrics();
    int deviceMaxSide = Math.max(dm.widthPixels, dm.heightPixels);
    // Examples: a 1920x1080 screen gives 640, so 800 is used; a 2560-pixel side gives 853.
    MIN_MAX_SIDE = Math.max(deviceMaxSide / 3, 800);
  }

  /**
   * Returns true on every path; a failed request or non-XML reply is only logged.
   */
  public static boolean synchronize(Activity activity) {
    HttpResult<String> result = HttpAccess.readDishImageList();
    if (!result.isSuccess()) {
      Log.e("DishImageSynUtils", result.getMsg());
      return true;
    }
    if (!XMLUtils.isXML(result.getData())) {
      Log.e("DishImageSynUtils", "服务器返回内容错误");
      return true;
    }
    List<DishImageSynUtils.ImageRes> list = XPathUtils.formatList(ImageRes.class, "//root",
      result.getData());

    File imageDir = DishImageSynUtils.getDishImageDir(activity);
    // Stale-file removal runs before the default entry is appended to the list.
    DishImageSynUtils.removeCacheImageFileIfNotInList(imageDir, list);

    // The default entry's FileName has no .jpg/.png suffix, so its local name stays "default".
    list.add(ImageRes.def());
    int size = list.size();
    for (int i = 0; i < size; i++) {
      ImageRes res = list.get(i);
      // Thumbs.db entries are skipped both here and during cache removal.
      if (res.FileName.toLowerCase().endsWith("thumbs.db")) {
        continue;
      }
      File resFile = new File(imageDir, res.getLocalFileName());
      // Canonical paths are compared, so a server name using ".." to leave imageDir is logged and
      // skipped.
      if (!isInsideDir(imageDir, resFile)) {
        Log.e("DishImageSynUtils", "invalid image file name: " + res.FileName);
        continue;
      }
      InputStream is = null;
      // Local names embed the MD5, so a missing file means a new or changed image. The dish's
      // older files in both directories are deleted first, and only then is the new one
      // downloaded.
      if (!resFile.exists()) {
        try {
          DishImageSynUtils.deleteDishAllImage(imageDir, res.getDishBH());
          String serverUrl = getImageUrl(res);
          is = HttpAccess.openUrl(serverUrl);
          FileUtils.copyInputStreamToFile(is, resFile);
        } catch (Exception e) {
          Log.e("DishImageSynUtils", e.getMessage() == null ? "null" : e.getMessage());
          e.printStackTrace();
        } finally {
          IOUtils.closeQuietly(is);
        }
      }
    }

    // convert() runs on the calling thread, because ConvertMinDishImageThread is a plain class.
    new ConvertMinDishImageThread(imageDir).convert();
    return true;
  }

  /**
   * The trailing separator stops a sibling such as "DishImage2" from passing the prefix test for
   * "DishImage". An IOException counts as outside.
   */
  private static boolean isInsideDir(File dir, File file) {
    try {
      String base = dir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  private static String getImageUrl(ImageRes res) {
    String url = ServerAddressUtils.getServerBaseURL();
    if (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    String suffix = "/DishImages/";
    return url + suffix + res.FileName.replace("\\", "/");
  }

  /**
   * Starts from every name in imageDir and removes the ones the list expects. The rest are deleted
   * from imageDir and from minDir, except the "min" subdirectory itself.
   */
  private static void removeCacheImageFileIfNotInList(File imageDir, List<ImageRes> list) {
    HashSet<String> cacheFileNames = new HashSet<>();
    Collections.addAll(cacheFileNames, imageDir.list());
    for (ImageRes imageRes : list) {
      if (imageRes.FileName.toLowerCase().endsWith("thumbs.db")) {
        continue;
      }
      String localName = imageRes.getLocalFileName();
      cacheFileNames.remove(localName);
    }

    for (String cacheFileName : cacheFileNames) {
      if (!minDirName.equals(cacheFileName))
        new File(imageDir, cacheFileName).delete();
    }

    for (String cacheFileName : cacheFileNames) {
      if (!minDirName.equals(cacheFileName))
        new File(minDir, cacheFileName).delete();
    }
  }

  /**
   * Matches the prefix dishBH plus "_". For example, "A12" matches "A12_x.JPG" but not
   * "A123_x.JPG".
   */
  private static void deleteDishAllImage(File imageDir, String dishBH) {
    String[] names = imageDir.list();
    for (String name : names) {
      if (name.startsWith(dishBH + "_")) {
        new File(imageDir, name).delete();
        new File(minDir, name).delete();
      }
    }
  }

  public static File getDishImageDir(Context context) {
    File file = new File(context.getFilesDir(), AppIdTool.wrapPath("DishImage"));
    boolean success = true;
    if (!file.exists()) {
      success = file.mkdirs();
    }
    // Failing to create the main directory is only logged, while a missing "min" directory that
    // cannot be created throws.
    if (!success) {
      Log.e("DishImageSynUtils", errMsg(ERROR_CREATE_DIR_FAILURE));
    }

    File minDir = new File(file, minDirName);
    if (!minDir.exists() && !minDir.mkdirs()) {
      throw new RuntimeException("create min image dir failure.");
    }

    // Sets the static minDir as a side effect of this call.
    DishImageSynUtils.minDir = minDir;

    return file;
  }

  private static String errMsg(int ERROR_CODE) {
    return "同步图片失败,错误码(" + ERROR_CODE + ")";
  }


  static class ConvertMinDishImageThread {
    private static final String TAG = "ConvertMinDish";
    private int maxSide;
    private File imageDir;

    public ConvertMinDishImageThread(File imageDir) {
      maxSide = MIN_MAX_SIDE;
      this.imageDir = imageDir;
    }

    /**
     * Creates a reduced copy only for files that do not already have one in minDir. After that it
     * rebuilds DishImageHandler and posts the done event.
     */
    public void convert() {
      File[] files = imageDir.listFiles();
      int length = files.length;
      for (int i = 0; i < length; i++) {
        File file = files[i];
        if (minDirName.equals(file.getName())) {
          continue;
        }
        File out = new File(DishImageSynUtils.minDir, file.getName());
        if (!out.exists()) {
          boolean result = UtilBitmapMatrix.matrixToFile(file.getAbsolutePath(),
            out.getAbsolutePath(), maxSide);
          if(!result){
            Log.e(TAG, "convert to dish");
          }
        }
      }
      DishImageHandler.clear();
      DishImageHandler.init();
      EventBus.getDefault().post(new DishImageSyncDoneEvent());
    }
  }

  /**
   * Naming by content MD5 gives the same image the same file name. Delete failures, such as a file
   * that doesn't exist yet, are ignored, and the result of matrixToFile is not checked.
   */
  public static void save(String dishNo, String path) {
    String fileMd5 = readFileToMd5(path);
    String fileName = dishNo + "_" + fileMd5 + ".JPG";
    File minFile = DishImageHandler.getImageFile(fileName, "min");
    File maxFile = DishImageHandler.getImageFile(fileName, "max");
    try {
      FileUtils.forceDelete(minFile);
    } catch (IOException e) {
    }

    try {
      FileUtils.forceDelete(maxFile);
    } catch (IOException e) {
    }
    try {
      FileUtils.copyFile(new File(path), maxFile);
      UtilBitmapMatrix.matrixToFile(path, minFile.getAbsolutePath(), MIN_MAX_SIDE);
      DishImageHandler.addFileName(dishNo, fileName);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static String readFileToMd5(String path) {
    try {
      byte[] bytes = FileUtils.readFileToByteArray(new File(path));
      return MD5Utils.MD5(bytes);
    } catch (IOException e) {
      // Read failures become unchecked, so save stops before deleting or writing any file.
      throw new RuntimeException(ExceptionHandler.getMessage(e), e);
    }
  }

  /**
   * One entry of the server image list, with fields filled by XPathUtils.formatList.
   */
  public static class ImageRes implements NTO {
    public String FileName;
    public String MD5;
    public String DishBH; //菜品编号
    public String localFileName;

    public static ImageRes def() {
      ImageRes res = new ImageRes();
      res.FileName = "default";
      res.MD5 = "md5";
      res.DishBH = "";
      return res;
    }

    public boolean isDefault() {
      return "default".equals(FileName);
    }

    public String getLocalFileName() {
      // Example: FileName "dir\A12.jpg" with MD5 "abc" becomes "A12_#MD5#.jpg", then
      // "A12_abc.jpg". Names without a .jpg/.png suffix are left unchanged.
      localFileName = FileName.replaceAll("(?i).*?([a-z0-9]+)\\.(jpg|png)", "$1_#MD5#.$2");

      localFileName = localFileName.replace("#MD5#", MD5);


      try {
        // The dish number is the text before the first "_". Without a "_", substring throws and
        // DishBH keeps its previous value.
        DishBH = localFileName.substring(0, localFileName.indexOf("_"));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return localFileName;
    }

    public String getDishBH(){
      // DishBH is derived lazily from getLocalFileName when it has not been set.
      if(DishBH == null){
        getLocalFileName();
      }
      return DishBH;
    }
  }
}
