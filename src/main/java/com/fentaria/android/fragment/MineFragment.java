/*
 * Shows the signed-in user's profile screen and lets the user replace the avatar with a cropped
 * camera or gallery photo. On each resume it requests the user's base info, and the success
 * callback stores the result and posts a message so the handler fills the name, status icons,
 * avatar, balance and limit views. Avatar changes chain three activity results: the source is
 * picked, then cropped to a bitmap, then saved, Base64-encoded and uploaded. The uploadInProgress
 * flag is shared by these steps and by onResume, which skips the profile reload while it is set.
 * The userId stored by the last profile load is the one the upload sends.
 */
package com.fentaria.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.c.a.c;
import com.fentaria.android.R;
import com.fentaria.android.activity.ActivityLauncher;
import com.fentaria.android.activity.CfbbApplication;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels.AvatarData;
import com.fentaria.android.api.ApiModels.AvatarResponse;
import com.fentaria.android.api.ApiModels.UserInfo;
import com.fentaria.android.api.ApiModels.UserInfoResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.AppUtil;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.YCCircleImageView;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONException;

public class MineFragment extends Fragment implements View.OnClickListener {

    /**
     * What value the handler switches on; onSuccess sends it only after userInfo has been
     * assigned.
     */
    public static final int MSG_USER_INFO = 10;
    /**
     * openPhotoSource and the camera result both build the path from the DCIM public directory
     * plus this name, so the file the camera writes is the file later cropped.
     */
    private static final String TEMP_PHOTO_NAME = "image.jpg";

    /**
     * These request codes also serve as the photo source value in onClick, with 0 meaning no
     * source chosen.
     */
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_CROP = 3;

    private ImageView phoneStatusView, nameStatusView, bankStatusView;
    private TextView nameView, balanceView, borrowLimitView;
    private Context context;
    private YCCircleImageView avatarView;
    private Dialog photoDialog;

    /**
     * Set by loadUserInfo and later sent with the avatar upload, so an upload uses whatever id the
     * last profile load saw.
     */
    private String userId;
    private UserInfo userInfo;
    private AvatarData avatarInfo;

    /**
     * Built in onCreateView and read by the handler, so the view must be created before any user
     * info message is handled.
     */
    private DisplayImageOptions displayOptions;

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored for the network check and for the Activity casts in onClick.
        context = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_mine, container, false);

        nameView = (TextView) rootView.findViewById(R.id.tv_user_name);
        balanceView = (TextView) rootView.findViewById(R.id.tv_user_account_balance);
        borrowLimitView = (TextView) rootView.findViewById(R.id.tv_user_borrow_limit);

        nameStatusView = (ImageView) rootView.findViewById(R.id.iv_user_img1);
        bankStatusView = (ImageView) rootView.findViewById(R.id.iv_user_img2);
        phoneStatusView = (ImageView) rootView.findViewById(R.id.iv_user_img3);

        avatarView = (YCCircleImageView) rootView.findViewById(R.id.civ_mine_header);
        avatarView.setOnClickListener(this);

        rootView.findViewById(R.id.tv_user_balance_detail).setOnClickListener(this);
        rootView.findViewById(R.id.tv_user_momey_record).setOnClickListener(this);
        rootView.findViewById(R.id.tv_user_my_packet).setOnClickListener(this);
        rootView.findViewById(R.id.tv_user_issue_money).setOnClickListener(this);

        rootView.findViewById(R.id.dctv_user_top_up).setOnClickListener(this);
        rootView.findViewById(R.id.dctv_user_withdraw).setOnClickListener(this);

        rootView.findViewById(R.id.layout_user_investing).setOnClickListener(this);
        rootView.findViewById(R.id.layout_user_not_recycle_invest).setOnClickListener(this);
        rootView.findViewById(R.id.layout_user_have_recycle_invest).setOnClickListener(this);

        rootView.findViewById(R.id.layout_user_certification).setOnClickListener(this);
        rootView.findViewById(R.id.layout_user_change_psw).setOnClickListener(this);
        rootView.findViewById(R.id.layout_user_change_phone).setOnClickListener(this);
        rootView.findViewById(R.id.layout_user_my_msg).setOnClickListener(this);
        rootView.findViewById(R.id.layout_user_sys_setting).setOnClickListener(this);

        // Caches avatars in memory and on disk and decodes them as RGB_565. It also honours EXIF
        // orientation, shows the empty placeholder while loading and falls back to the default
        // header image on failure.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .showImageOnFail(R.mipmap.default_header).showImageOnLoading(R.mipmap.empty).build();

        return rootView;
    }

    /**
     * Handles the response to the base info request made in loadUserInfo.
     */
    private JsonResponseHandler<UserInfoResponse> userInfoCallback = new JsonResponseHandler<UserInfoResponse>() {
        @Override
        protected UserInfoResponse parseResponse(String rawJsonData, boolean isFailure)
                throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory();
            JsonParser jp = factory.createParser(rawJsonData);
            // Only the first top-level JSON value is mapped; any value after it in the body is not
            // read.
            MappingIterator<UserInfoResponse> it = mapper.readValues(jp, UserInfoResponse.class);
            return it.next();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                              String rawJsonData, UserInfoResponse errorResponse) {
            super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                              UserInfoResponse response) {
            // A null response, or a failure with no msg, changes nothing on screen.
            if ((response != null) && (response.isSuccess)) {
                userInfo = response.data;
                // The views are not touched here; the handler does that, reading the userInfo
                // field assigned on the line above.
                uiHandler.sendEmptyMessage(MSG_USER_INFO);
            } else if ((response != null) && (response.msg != null)) {
                ToastUtils.showToast(response.msg);
            }
        }
    };

    /**
     * A Handler built with no Looper argument posts to the looper of the thread that constructs
     * the fragment.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_USER_INFO:
                    nameView.setText(userInfo.userName);
                    // Each of the three flags picks between a filled and an empty icon, so every
                    // refresh resets all three icons.
                    if (userInfo.isRealname)
                        nameStatusView.setBackgroundResource(R.mipmap.ic_mine_name);
                    else
                        nameStatusView.setBackgroundResource(R.mipmap.ic_mine_name_no);

                    if (userInfo.isBank)
                        bankStatusView.setBackgroundResource(R.mipmap.ic_mine_bank);
                    else
                        bankStatusView.setBackgroundResource(R.mipmap.ic_mine_bank_no);

                    if (userInfo.isPhone)
                        phoneStatusView.setBackgroundResource(R.mipmap.ic_mine_phone);
                    else
                        phoneStatusView.setBackgroundResource(R.mipmap.ic_phone_no);

                    ImageLoader.getInstance().displayImage(userInfo.avatarUrl, avatarView, displayOptions);
                    // The value is passed as a string with the yuan sign appended, so 100.00 is
                    // shown as 100.00元.
                    balanceView.setText(String.format("%1$s元", userInfo.userBalance));
                    borrowLimitView.setText(String.format("%1$s元", userInfo.borrowed));
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        // While a photo is being picked, cropped or uploaded, the reload is skipped so the handler
        // does not replace the local avatar preview with the server image.
        if (!uploadInProgress)
            loadUserInfo();
        super.onResume();
        c.a(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        c.b(getClass().getSimpleName());
    }

    /**
     * With no network only a toast is shown. With an empty user id no request is made and userId
     * keeps the empty value.
     */
    private void loadUserInfo() {
        if (NetworkUtil.isNetworkConnected(context)) {
            userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
            if (!userId.isEmpty()) {
                try {
                    Api.getBaseInfo(userId, userInfoCallback);
                } catch (JSONException e) {
                }
            }
        } else {
            ToastUtils.showToast("网络连接失败！");
        }
    }

    private void showPhotoDialog() {
        Button cameraBtn, galleryBtn, cancelPhotoBtn;
        // The three dialog buttons share this fragment's onClick, which tells them apart by view
        // id.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.photo_choose_dialog, null);
        cameraBtn = (Button) contentView.findViewById(R.id.btn_gono_xj);
        galleryBtn = (Button) contentView.findViewById(R.id.btn_auto_xj);
        cancelPhotoBtn = (Button) contentView.findViewById(R.id.btn_cancel);

        cameraBtn.setOnClickListener(this);
        galleryBtn.setOnClickListener(this);
        cancelPhotoBtn.setOnClickListener(this);

        photoDialog = new Dialog(getActivity(), R.style.transparentFrameWindowStyle);
        photoDialog.setContentView(contentView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        Window window = photoDialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.x = 0;
        // Offsets the window by the full display height so the sheet sits at the bottom of the
        // screen, where the slide animation style above applies.
        windowParams.y = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Pushes the edited attributes to the window before it is shown.
        photoDialog.onWindowAttributesChanged(windowParams);

        // A touch outside dismisses the dialog without choosing a source. uploadInProgress stays
        // false because onClick sets it only for the two source buttons.
        photoDialog.setCanceledOnTouchOutside(true);
        photoDialog.show();
    }

    /**
     * The photo intents are started on the host activity, so these results reach this method only
     * when that activity passes them on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.logError("xx", "onActivityResult");
        // Only RESULT_CANCELED is treated on its own; any other result code goes on to the request
        // code switch.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                uploadInProgress = false;
                break;
            default:
                switch (requestCode) {
                    case REQUEST_GALLERY:
                        // The gallery returns the chosen image as the intent's data URI, which is
                        // passed straight to the cropper.
                        cropPhoto(data.getData());
                        break;
                    case REQUEST_CAMERA:
                        // The camera was told to write to DCIM/image.jpg, so the photo is read
                        // back from that same path rather than from the result intent.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                            File photoFile = new File(file, TEMP_PHOTO_NAME);
                            cropPhoto(Uri.fromFile(photoFile));
                        } else {
                            uploadInProgress = false;
                            Toast.makeText(getActivity(), "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case REQUEST_CROP:
                        // The crop ends the picking; the flag is set again only while an upload runs.
                        uploadInProgress = false;
                        if (data != null) {
                            // The crop result carries the bitmap in its extras, because cropPhoto
                            // asks for return-data.
                            uploadCroppedAvatar(data);
                        }
                        break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // A value of 0 marks that no photo source was picked.
        int method = 0;
        switch (v.getId()) {
            case R.id.civ_mine_header:
                // Tapping the avatar starts the upload chain: dialog, then source, then crop, then
                // upload.
                showPhotoDialog();
                break;

            case R.id.tv_user_balance_detail:
                ActivityLauncher.startAccountDetail((Activity) context);
                break;

            case R.id.tv_user_momey_record:
                ActivityLauncher.startInvestRecord((Activity) context);
                break;

            case R.id.tv_user_my_packet:
                ActivityLauncher.startMyPacket((Activity) context);
                break;

            case R.id.tv_user_issue_money:
                ActivityLauncher.startIssueMoney((Activity) context);
                break;

            case R.id.dctv_user_top_up:
                ActivityLauncher.startBankList((Activity) context);
                break;

            case R.id.dctv_user_withdraw:
                ActivityLauncher.startWithdraw((Activity) context);
                break;

            case R.id.layout_user_investing:
                ActivityLauncher.startBidingInvest((Activity) context);
                break;

            case R.id.layout_user_not_recycle_invest:
                ActivityLauncher.startBaseRecycleInvest((Activity) context, false);
                break;

            case R.id.layout_user_have_recycle_invest:
                ActivityLauncher.startBaseRecycleInvest((Activity) context, true);
                break;

            case R.id.layout_user_certification:
                ActivityLauncher.startCertification((Activity) context);
                break;

            case R.id.layout_user_change_psw:
                ActivityLauncher.startChangePswFromOld((Activity) context);
                break;

            case R.id.layout_user_change_phone:
                ActivityLauncher.startChangePhone((Activity) context);
                break;

            case R.id.layout_user_my_msg:
                ActivityLauncher.startMyMsg((Activity) context);
                break;

            case R.id.layout_user_sys_setting:
                ActivityLauncher.startSysSetting((Activity) context);
                break;

            // The camera button falls through; the gallery is used when no source was set
            case R.id.btn_gono_xj:
                method = REQUEST_CAMERA;
            case R.id.btn_auto_xj:
                // For the camera button method is already 2 and stays 2; for the gallery button it
                // goes from 0 to 1.
                method = method == 0 ? REQUEST_GALLERY : method;
                photoDialog.dismiss();
                // The flag is raised before the source activity starts, so the resume after it
                // returns does not reload the profile.
                uploadInProgress = true;
                openPhotoSource(method);
                break;

            case R.id.btn_cancel:
                photoDialog.dismiss();
                break;
        }
    }

    /**
     * PNG is lossless, so Android's compress ignores the quality of 100 here.
     */
    public byte[] bitmapToBytes(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Each method value runs only its own block, so a value other than 1 or 2 starts nothing.
     */
    private void openPhotoSource(int method) {
        if (method == REQUEST_CAMERA) {
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            Uri photoUri = Uri.fromFile(new File(file, TEMP_PHOTO_NAME));
            // EXTRA_OUTPUT has the camera write the full photo to the shared DCIM file instead of
            // returning it in the result.
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            getActivity().startActivityForResult(openCameraIntent, REQUEST_CAMERA);
        }
        if (method == REQUEST_GALLERY) {
            Intent openGallertyIntent;
            // From KitKat on, the gallery is opened with ACTION_PICK on the external images table;
            // older versions use ACTION_GET_CONTENT. Both are limited to image types.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                openGallertyIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            } else {
                openGallertyIntent = new Intent(Intent.ACTION_GET_CONTENT);
            }
            openGallertyIntent.setType("image/*");
            getActivity().startActivityForResult(openGallertyIntent, REQUEST_GALLERY);
        }
    }

    /**
     * Asks the system crop activity for a 1:1 square scaled to 340 by 340 pixels. The return-data
     * extra makes it return the bitmap inside the result intent rather than write it to a file.
     */
    public void cropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 340);
        intent.putExtra("outputY", 340);
        intent.putExtra("return-data", true);
        getActivity().startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * The cropped bitmap is shown in the avatar view at once, before the upload starts. If
     * external storage is not mounted, nothing is saved or sent and no message is shown.
     */
    private void uploadCroppedAvatar(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap bitmap = extras.getParcelable("data");
            avatarView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = AppUtil.saveBitmapToFile(getActivity().getApplicationContext(), bitmap);
                if (file != null) {
                    byte[] imageBytes = readFileBytes(file);
                    // Base64 turns every 3 bytes into 4 characters; DEFAULT also breaks the output
                    // into lines of 76 characters.
                    byte[] base64Bytes = Base64.encode(imageBytes, Base64.DEFAULT);
                    try {
                        // URL encoding turns the Base64 characters '+', '/' and '=' and the line
                        // breaks into percent escapes, using the platform default charset.
                        String urlEncodedB64 = URLEncoder.encode(new String(base64Bytes));
                        Api.changeAvatar(userId, urlEncodedB64, "jpg", new JsonResponseHandler<AvatarResponse>() {
                            @Override
                            protected AvatarResponse parseResponse(String rawJsonData, boolean isFailure)
                                    throws Throwable {
                                LogUtils.logInfo("parseResponse", rawJsonData);
                                ObjectMapper mapper = new ObjectMapper();
                                JsonFactory factory = new JsonFactory();
                                JsonParser jp = factory.createParser(rawJsonData);
                                MappingIterator<AvatarResponse> it = mapper.readValues(jp, AvatarResponse.class);
                                return it.next();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                                  String rawJsonData, AvatarResponse errorResponse) {
                                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                                // Clears the flag when the request ends, after success or failure,
                                // so the next resume reloads the profile again.
                                uploadInProgress = false;
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                                                  AvatarResponse response) {
                                if ((response != null) && (response.isSuccess)) {
                                    // The success path stores the returned avatar data and shows a
                                    // toast. A failed response shows the server message only when
                                    // it has one.
                                    avatarInfo = response.data;
                                    ToastUtils.showToast("修改成功!");
                                } else if ((response != null) && (response.msg != null)) {
                                    ToastUtils.showToast(response.msg);
                                }
                            }
                        });
                        // Marks the upload as running so the resume that follows the crop result
                        // skips the reload.
                        uploadInProgress = true;
                    } catch (Exception e) {
                    }
                } else {
                    Toast.makeText(getActivity(), "文件获取失败!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * This is true from choosing a photo source until a cancelled result, a source or crop that
     * gives nothing to upload, the end of the avatar upload, or onDestroy().
     */
    private boolean uploadInProgress = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag so a new instance of the screen does not start with the reload blocked.
        uploadInProgress = false;
    }

    /**
     * Returns the whole file as a byte array, or null if the file cannot be opened or read. A
     * 2500-byte file is read in chunks of 1000, 1000 and 500 bytes.
     */
    public byte[] readFileBytes(File file) {
        byte[] blockbytes = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
            byte[] buf = new byte[1000];
            int len = 0;
            // read returns -1 only at end of file, so a zero-length read does not end the loop
            // early.
            while ((len = fis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            blockbytes = bos.toByteArray();
            fis.close();
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return blockbytes;
    }
}
