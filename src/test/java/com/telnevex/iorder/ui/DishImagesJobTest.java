package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.find;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.adapter.DishListAdapter;
import com.telnevex.iorder.utils.DishImageSynUtils;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telnevex.stub.server.AdService;
import com.telnevex.stub.server.DishImages;
import com.telnevex.stub.server.RestaurantServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Dish images and the home screen's extras: the sync downloads the images that DishImages/Files.xml
 * lists and the ordering screen shows them; an operator with XTSZ_Foods takes a photo through the
 * picker's camera tile and it replaces the dish's image on the server (update_dish_image); a later
 * sync follows the list (changed images again, dropped ones deleted, names that leave the image
 * folder refused). The ad service has no ads, so the banner stays empty; the download page's QR
 * code holds the installer's address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DishImagesJobTest {
    private RestaurantServer server;

    @Before
    public void startServer() throws Exception {
        server = RestaurantServer.start("127.0.0.1", 0);
    }

    @After
    public void stopServer() throws Exception {
        JobSteps.stop(server);
    }

    @Test
    public void syncShowsDishImagesAndAPhotoReplacesOne() throws Exception {
        JsonObject authority = new JsonObject();
        authority.addProperty("id", "XTSZ_Foods");
        server.getState().operator("1001").getAsJsonArray("authorities").add(authority);
        IOrderHomeActivity home = JobSteps.loginToHome(server);

        // The ad service has no ads for the home screen: the banner stays empty, the default picture shows.
        waitFor(() -> AdService.requests().contains("adPlaceName=点菜宝首页"));
        waitFor(() -> true);
        ViewPager pages = findPager(home.findViewById(R.id.banner));
        assertEquals(0, pages.getAdapter() == null ? 0 : pages.getAdapter().getCount());
        assertTrue(((ImageView) home.findViewById(R.id.img_default)).getDrawable() != null);

        // The download page's QR code holds the installer's address on the server.
        home.onDownload2dCodeClicked();
        IOrderDownloadCode2d download = Robolectric.buildActivity(IOrderDownloadCode2d.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Bitmap code = ((BitmapDrawable) ((ImageView) download.findViewById(R.id.code)).getDrawable()).getBitmap();
        assertEquals("http://127.0.0.1:" + server.getPort() + "/apk/i.apk#mp.weixin.qq.com", decodeQr(code));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The top bar's icons are glyphs that a font holds, not boxes.
        TextView back = main.findViewById(R.id.top_bar_left_more_btn_fav);
        assertTrue(back.getPaint().hasGlyph(back.getText().toString()));
        File dir = DishImageSynUtils.getDishImageDir(main);
        waitFor(() -> Arrays.asList(new File(dir, "min").list()).toString().contains("0102_"));

        tap(main.getWindow().getDecorView(), "A01");
        Dialog open = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("A01开台") ? ShadowDialog.getLatestDialog() : null);
        ((EditText) open.findViewById(R.id.people_number)).setText("2");
        open.findViewById(R.id.open_table_btn).performClick();
        Intent ordering = waitFor(() -> shadowOf(main).getNextStartedActivity());
        SelectBillDishActivity select = Robolectric.buildActivity(SelectBillDishActivity.class, ordering).setup().get();
        View screen = select.getWindow().getDecorView();
        ImageView kungPao = waitFor(() -> {
            ImageView image = dishImage(screen, "宫保鸡丁");
            return image != null && image.getDrawable() instanceof BitmapDrawable ? image : null;
        });
        Bitmap shown = ((BitmapDrawable) kungPao.getDrawable()).getBitmap();
        assertEquals(0xc0, Color.red(shown.getPixel(1, 1)) & 0xf0);

        // A dish without an image opens straight into the upload (the operator may edit photos).
        tap(screen, "凉菜");
        waitFor(() -> dishImage(screen, "拍黄瓜")).performClick();
        assertTrue(waitFor(() -> shadowOf(select).getNextStartedActivity()).getBooleanExtra("uploadImage", false));

        // A dish with one shows it; 上传 takes a photo through the picker's camera tile and sends it.
        tap(screen, "热菜");
        waitFor(() -> dishImage(screen, "宫保鸡丁")).performClick();
        ShowImageActivity show = Robolectric.buildActivity(ShowImageActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        View uploadButton = show.findViewById(R.id.btn_upload);
        waitFor(uploadButton::isShown).booleanValue();
        uploadButton.performClick();
        Intent pick = shadowOf(show).getNextStartedActivityForResult().intent;
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, pick).setup().get();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(grid.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tap(grid.getWindow().getDecorView(), "拍照");
        Intent capture = shadowOf(grid).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(grid.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Bitmap taken = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.rgb(0x2e, 0x86, 0xc1));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            taken.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(grid).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(ImagePicker.RESULT_CODE_ITEMS, shadowOf(grid).getResultCode());
        Intent picked = shadowOf(grid).getResultIntent();
        shadowOf(show).receiveResult(pick, ImagePicker.RESULT_CODE_ITEMS, picked);
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

        // The server holds the cropped photo as the dish's image; the phone keeps it too.
        ArrayList<ImageItem> items = (ArrayList<ImageItem>) picked.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
        byte[] sent = Files.readAllBytes(new File(items.get(0).path).toPath());
        assertArrayEquals(sent, DishImages.content(DishImages.image(server.getState(), "0101")));
        ImageView image = show.findViewById(R.id.bitmap);
        waitFor(() -> (Color.green(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1)) & 0xf0) == 0x80);
    }

    @Test
    public void aSyncFollowsTheServersListAndKeepsToTheImageFolder() throws Exception {
        ServerAddressUtils.setSettingServerAddress("127.0.0.1");
        ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = DishImageSynUtils.getDishImageDir(activity);
        DishImageSynUtils.synchronize(activity);
        String first = localName(dir, "0101");

        // 0101 changes, 0102 goes, and two entries the phone must not write: one whose name leaves
        // the folder, one Thumbs.db.
        JsonArray images = server.getState().list("dishImages");
        images.get(0).getAsJsonObject().addProperty("color", "#2E86C1");
        images.remove(1);
        JsonObject outside = new JsonObject();
        outside.addProperty("DishBH", "0201");
        outside.addProperty("FileName", "../../0201");
        outside.addProperty("content", "AAAA");
        images.add(outside);
        JsonObject thumbs = outside.deepCopy();
        thumbs.addProperty("FileName", "Thumbs.db");
        images.add(thumbs);
        DishImageSynUtils.synchronize(activity);

        String second = localName(dir, "0101");
        assertTrue(!first.equals(second));
        assertEquals(Arrays.asList("0101", "default", "min"), names(dir));
        assertEquals(Arrays.asList("0101", "default"), names(new File(dir, "min")));
        assertTrue(!new File(dir, "../../0201").exists());
        assertArrayEquals(DishImages.content(DishImages.image(server.getState(), "0101")),
                Files.readAllBytes(new File(dir, second).toPath()));
    }

    /** The local file of the dish's image in the folder. */
    private static String localName(File dir, String dishNo) {
        for (String name : dir.list()) {
            if (name.startsWith(dishNo + "_")) {
                return name;
            }
        }
        throw new AssertionError("no image of " + dishNo + " in " + Arrays.toString(dir.list()));
    }

    /** The folder's entries by dish (the part before "_"), sorted. */
    private static java.util.List<String> names(File dir) {
        java.util.List<String> names = new ArrayList<>();
        for (String name : dir.list()) {
            names.add(name.split("_")[0]);
        }
        java.util.Collections.sort(names);
        return names;
    }

    private static ViewPager findPager(View view) {
        return (ViewPager) JobSteps.first(view, v -> v instanceof ViewPager);
    }

    private static String decodeQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        return new QRCodeReader().decode(binary).getText();
    }

    /** The image of the ordering list's row that shows the dish's name, or null. */
    private static ImageView dishImage(View view, String name) {
        View row = JobSteps.first(view, v -> v.getTag() instanceof DishListAdapter.DishListEntityHolder
                && name.equals(((DishListAdapter.DishListEntityHolder) v.getTag()).name.getText().toString().trim()));
        return row == null ? null : ((DishListAdapter.DishListEntityHolder) row.getTag()).dish_image;
    }
}
