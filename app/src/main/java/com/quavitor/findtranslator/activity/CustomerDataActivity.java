/*
 * Shows and edits the signed-in customer's profile. On creation a background task fetches it with
 * the getCustomer web call, fills the ID and cellphone views and a three-row list of nickname, sex
 * and age, and keeps the parsed values in user. Tapping a row opens an input or selection screen
 * whose reply, under request codes 10 to 12, is written back into user and the list. Tapping the
 * avatar starts the photo flow, whose cropped image is uploaded to Qiniu after an upload token is
 * fetched. The header's finish button sends user back through updateCustomer and closes the screen
 * on success. All three tasks share the dialog field, and every click handler refuses to act while
 * user is still null, which lasts until the first load succeeds.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.TextItemAdapter;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.model.User;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.ImageLoaderUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.Setting;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;
import com.quavitor.findtranslator.view.HeaderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDataActivity extends PhotoBaseActivity {
    /**
     * Log tag used by all three tasks and by the upload callback.
     */
    private final String TAG = "CustomerDataActivity";

    /**
     * Holds this activity so the inner tasks and listeners can pass it as a Context to dialogs,
     * toasts and the network helpers.
     */
    private Activity activity;

    private UserLogin userLogin;
    /**
     * Null until CustomerDataTask parses a successful reply; the click handlers check it before
     * they run, and UpdateCustomerTask reads its fields.
     */
    private User user;
    /**
     * Last cropped image; the upload completion shows it on the avatar button once Qiniu accepts
     * the file.
     */
    private Bitmap bitmapPhoto;

    /**
     * Shared by all three tasks: each onPreExecute replaces it with a new loading dialog, and each
     * task's end dismisses whichever dialog the field holds at that moment.
     */
    private Dialog dialog;
    private HeaderView header;
    private RelativeLayout rlAvatar;
    private ImageButton ibAvatar;
    private TextView tvID;
    private TextView tvCellphone;
    private ListView lvCustomerData;
    private TextItemAdapter customerDataAddapter;
    /**
     * Rows 0, 1 and 2 are nickname, sex and age, in the order initCustomerDataItem adds them;
     * updateView and onActivityResult address the rows by these indices.
     */
    private List<ListItem> someCustomerData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_data);
        // Order matters: initVariable builds the adapter and reads userLogin, initView finds the
        // views that setListeners and bindData use, and the load starts last because its result is
        // written into those views.
        initVariable();
        initView();
        setListeners();
        bindData();
        new CustomerDataTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Loads the profile with the getCustomer call and maps the reply to one of four codes for
     * onPostExecute; only a reply with result 0 changes user.
     */
    private class CustomerDataTask extends AsyncTask<String, Integer, Integer> {
        private final int SUCCESS = 0;
        private final int FAILUER = 1;
        private final int TOKEN_ERROR = 2;
        private final int NO_NETWORKS_FOUND = 3;

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createLoadingDialog(activity, R.string.common_loading);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer code = SUCCESS;
            NetUtils netUtils = new NetUtils(activity);

            // 判断网络连接状态
            if (!netUtils.isConnectingToInternet()) {
                code = NO_NETWORKS_FOUND;
            } else {
                ArrayList<Object> values = new ArrayList<Object>();
                String method = "getCustomer";
                values.add(userLogin.getToken());
                // Values are matched by position to the names passed to GsoapUtils.call, so the
                // token comes first and the customer id second.
                values.add(userLogin.getCusomterid());

                String result = GsoapUtils.call(activity, method, new String[] {
                        "token", "customerid"
                }, values);
                // An empty or null reply counts as a failed call and is not parsed.
                if (TextUtils.isEmpty(result)) {
                    code = FAILUER;
                    L.d(TAG, method + " failed.");
                } else {
                    L.i(TAG, method + " " + result);

                    JSONObject jsonResult;
                    try {
                        jsonResult = new JSONObject(result);
                        // optInt gives 0 when the key is absent, so a reply with no result field
                        // is handled like a success.
                        int res = jsonResult.optInt("result");
                        if (res == 0) {
                            // An existing User object is reused, and only the seven fields below
                            // are overwritten.
                            if (user == null) {
                                user = new User();
                            }
                            user.setUserid(jsonResult.optInt("userid"));
                            user.setCustomerid(jsonResult.optString("customerid"));
                            user.setCellphone(jsonResult.optString("cellphone"));
                            user.setNickname(jsonResult.optString("nickname"));
                            user.setSex(jsonResult.optString("sex"));
                            user.setAge(jsonResult.optInt("age"));
                            user.setAvatar(jsonResult.optString("avatar"));

                            code = SUCCESS;
                        } else {
                            code = FAILUER;
                            // 104 marks a rejected token; 100 and every other nonzero value count
                            // as a plain failure.
                            if (res == 104) {
                                code = TOKEN_ERROR;
                            } else if (res == 100) {
                                code = FAILUER;
                            }
                        }
                    } catch (JSONException e) {
                        L.e(TAG, "Json parse failed.");
                        e.printStackTrace();
                        code = FAILUER;
                    }
                }
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            // Only SUCCESS touches the views; every other code shows a toast and leaves user as it
            // was, which on a first load means it stays null.
            if (result == SUCCESS) {
                updateView(user);
            } else if (result == FAILUER) {
                T.showShort(activity, R.string.load_failed);
            } else if (result == TOKEN_ERROR) {
                T.showShort(activity, R.string.token_error);
            } else if (result == NO_NETWORKS_FOUND) {
                T.showShort(activity, R.string.no_network);
            }
        }
    }

    /**
     * Sends every editable field of user with the updateCustomer call; it is started only from the
     * header's finish button, after user has been checked for null.
     */
    private class UpdateCustomerTask extends AsyncTask<String, Integer, Integer> {
        private final int SUCCESS = 0;
        private final int FAILUER = 1;
        private final int TOKEN_ERROR = 2;
        private final int NO_NETWORKS_FOUND = 3;

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createLoadingDialog(activity, R.string.common_on_submit);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer code = SUCCESS;
            NetUtils netUtils = new NetUtils(activity);

            // 判断网络连接状态
            if (!netUtils.isConnectingToInternet()) {
                code = NO_NETWORKS_FOUND;
            } else {
                ArrayList<Object> values = new ArrayList<Object>();
                String method = "updateCustomer";
                values.add(userLogin.getToken());
                values.add(userLogin.getCusomterid());
                // An avatar name is sent only once user has an avatar. It is then avatarName,
                // built in initVariable from the user id, so id 42 gives 42_personal.png;
                // otherwise the parameter is null.
                values.add(TextUtils.isEmpty(user.getAvatar()) ? null : avatarName); // 头像
                values.add(user.getNickname()); // 昵称
                values.add(user.getSex()); // 性别
                // Age is an int and goes in boxed; the nine values line up by position with the
                // nine names below.
                values.add(user.getAge()); // 年龄
                values.add(user.getProvince()); // 省
                values.add(user.getCity()); // 市
                values.add(user.getAddress()); // 地址

                String result = GsoapUtils
                        .call(activity, method, new String[] {
                                "token", "customerid", "avatar", "nickname", "sex", "age",
                                "province", "city", "address"
                        }, values);
                if (TextUtils.isEmpty(result)) {
                    code = FAILUER;
                    L.d(TAG, method + " failed.");
                } else {
                    L.i(TAG, method + " " + result);

                    JSONObject jsonResult;
                    try {
                        jsonResult = new JSONObject(result);
                        int res = jsonResult.optInt("result");
                        if (res == 0) {
                            code = SUCCESS;
                        } else {
                            code = FAILUER;
                            if (res == 104) {
                                code = TOKEN_ERROR;
                            } else if (res == 100) {
                                code = FAILUER;
                            }
                        }
                    } catch (JSONException e) {
                        L.e(TAG, "Json parse failed.");
                        e.printStackTrace();
                        code = FAILUER;
                    }
                }
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            // A successful update closes the screen; on any other code the activity stays open so
            // the edits can be sent again.
            if (result == SUCCESS) {
                T.showShort(activity, R.string.update_success);
                CustomerDataActivity.this.finish();
            } else if (result == FAILUER) {
                T.showShort(activity, R.string.update_failed);
            } else if (result == TOKEN_ERROR) {
                T.showShort(activity, R.string.token_error);
            } else if (result == NO_NETWORKS_FOUND) {
                T.showShort(activity, R.string.no_network);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replies are handled. The camera answers without an Intent, because it
        // writes its picture to tempFile; the other replies need their Intent.
        if (resultCode == Activity.RESULT_OK) {
            // 从相册结果回调
            if (requestCode == REQUEST_GALLERY) {
                if (data != null) {
                    // The gallery reply's image Uri goes straight to crop.
                    crop(data.getData());
                }
            }

            // 从照相机结果回调
            else if (requestCode == REQUEST_CAMERA) {
                // The camera picture is cropped from tempFile only when an SD card is present.
                if (Tools.hasSdcard()) {
                    crop(Uri.fromFile(tempFile));
                } else {
                    T.showShort(activity, R.string.cannot_found_sdcard);
                }
            }

            // 从剪切图片返回的数据
            else if (requestCode == REQUEST_CROP) {
                if (data != null) {
                    // The crop reply carries its image as a Bitmap under the data extra; a copy is
                    // saved to the project folder as faceImage_temp.jpg before the upload starts.
                    bitmapPhoto = data.getParcelableExtra("data");
                    Tools.saveBitmap(Setting.PROJECT_SD_PATH, "faceImage_temp.jpg", bitmapPhoto);
                    // The suffix becomes the requested key, user id plus _personal.png, which is
                    // the same name as avatarName, the value the next update sends.
                    new UploadTokenTask(bitmapPhoto).execute(new String[] {
                        "_personal.png"
                    });
                }

                // tempFile is deleted after every crop reply, whether or not that reply carried
                // data.
                try {
                    // 将临时文件删除
                    tempFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Codes 10 to 12 come from the list items started in onItemClickListener. Only a
            // RESULT_OK reply with its Intent changes the user.
            if (data != null) {
                switch (requestCode) {
                    case 10:
                        user.setNickname(data.getStringExtra("data"));
                        someCustomerData.get(0).setContent(user.getNickname());
                        break;
                    case 11:
                        user.setSex(data.getStringExtra("data"));
                        someCustomerData.get(1).setContent(user.getSex());
                        break;
                    case 12:
                        // An empty age reply keeps the earlier age; any other reply must be a
                        // decimal string for Integer.parseInt.
                        if (!TextUtils.isEmpty(data.getStringExtra("data"))) {
                            user.setAge(Integer.parseInt(data.getStringExtra("data")));
                        }
                        // Age 0 shows as an empty row; any other number gets the 岁 suffix, so 25
                        // reads 25岁.
                        someCustomerData.get(2).setContent(
                                (user.getAge() == 0 ? "" : user.getAge() + "岁"));
                        break;
                }
                // The rows are changed in place, so the adapter is told to redraw; this also runs
                // for the photo request codes, where no row changed.
                customerDataAddapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches a Qiniu upload token and key for the avatar, then on success uploads the bitmap. The
     * dialog opened here stays up through the upload and is closed by the completion handler.
     */
    private class UploadTokenTask extends AsyncTask<String, Integer, Integer> {
        private final int SUCCESS = 0;
        private final int FAILUER = 1;
        private final int TOKEN_ERROR = 2;
        private final int NO_NETWORKS_FOUND = 3;
        private final int PARAM_ERROR = 4;

        private Bitmap bitmap;
        private String token;
        private String keyAvatar;

        public UploadTokenTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createLoadingDialog(activity, R.string.common_uploading);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer code = SUCCESS;
            NetUtils netUtils = new NetUtils(activity);

            // 判断网络连接状态
            if (!netUtils.isConnectingToInternet()) {
                code = NO_NETWORKS_FOUND;
            } else if (params.length < 1) {
                L.e(TAG, "missing parameter");
                code = PARAM_ERROR;
            } else {
                ArrayList<Object> values = new ArrayList<Object>();
                String method = "getUploadToken";
                values.add(userLogin.getToken());
                // The requested key is the user id joined with the first parameter, so 42 and
                // _personal.png give 42_personal.png.
                values.add(userLogin.getUserid() + params[0]); // keyAvatar

                String result = GsoapUtils.call(activity, method, new String[] {
                        "token", "key"
                }, values);
                if (TextUtils.isEmpty(result)) {
                    code = FAILUER;
                    L.d(TAG, method + " failed.");
                } else {
                    // the response carries the upload token, so it is not logged
                    L.i(TAG, method + " returned.");

                    JSONObject jsonResult;
                    try {
                        jsonResult = new JSONObject(result);
                        int res = jsonResult.optInt("result");
                        if (res == 0) {
                            // The key returned by the server, not the requested one, is used for
                            // the upload and stored in user.
                            token = jsonResult.optString("token_qiniu");
                            keyAvatar = jsonResult.optString("key");
                        } else {
                            code = FAILUER;
                            if (res == 104) {
                                code = TOKEN_ERROR;
                            } else if (res == 100) {
                                code = FAILUER;
                            }
                        }
                    } catch (JSONException e) {
                        L.e(TAG, "Json parse failed.");
                        e.printStackTrace();
                        code = FAILUER;
                    }
                }
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On success the dialog stays open for the upload that follows.
            if (result != SUCCESS) {
                dialog.dismiss();
            }

            // Converts the bitmap to bytes and puts it under keyAvatar with the fetched token; the
            // handler below receives the outcome.
            if (result == SUCCESS) {
                // 上传图片到七牛
                // 设置图片名字
                App.getInstance().getUploadManager().put(Tools.bitmap2bytes(bitmap), keyAvatar, token,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                // A failed upload leaves user, userLogin and the avatar image as
                                // they were.
                                if (!info.isOK()) {
                                    dialog.dismiss();
                                    T.showShort(activity, R.string.add_failed);
                                    return;
                                }
                                L.i(TAG, key + " upload success");
                                dialog.dismiss();
                                userLogin.setAvatar(key);
                                user.setAvatar(keyAvatar);
                                // Shows bitmapPhoto, the activity's last crop, rather than this
                                // task's own bitmap field; both hold the same image when the task
                                // is started from onActivityResult.
                                ibAvatar.setImageBitmap(bitmapPhoto);
                            }
                        }, null);
            } else if (result == FAILUER) {
                T.showShort(activity, R.string.add_failed);
            } else if (result == TOKEN_ERROR) {
                T.showShort(activity, R.string.token_error);
            } else if (result == NO_NETWORKS_FOUND) {
                T.showShort(activity, R.string.no_network);
            }
        }
    }

    /**
     * Must run before initView and the load, because the tasks read userLogin and bindData uses
     * the adapter built here.
     */
    private void initVariable() {
        activity = this;
        userLogin = App.getInstance().getUserLogin(this);

        someCustomerData = new ArrayList<ListItem>();
        // The adapter is given the same list object as someCustomerData, already filled with three
        // blank rows.
        customerDataAddapter = new TextItemAdapter(activity,
                initCustomerDataItem(someCustomerData));

        avatarName = userLogin.getUserid() + "_personal.png";
    }

    private void initView() {
        // Builds the header with its title and a finish button whose taps reach onHeaderSubmit.
        header = new HeaderView(this, findViewById(R.id.id_header_title), R.string.personal_account,
                R.string.common_finish);
        rlAvatar = (RelativeLayout) findViewById(R.id.id_customer_data_avatar);
        // The avatar button is looked up inside the avatar layout rather than in the whole screen.
        ibAvatar = (ImageButton) rlAvatar.findViewById(R.id.ib_layout_avatar);
        tvID = (TextView) findViewById(R.id.tv_customer_id);
        tvCellphone = (TextView) findViewById(R.id.tv_cellphone);
        lvCustomerData = (ListView) findViewById(R.id.lv_customer_data);
    }

    private void setListeners() {
        header.setOnHeaderSubmit(onHeaderSubmit);

        lvCustomerData.setOnItemClickListener(onItemClickListener);
        ibAvatar.setOnClickListener(onClickListener);
    }

    private void bindData() {
        lvCustomerData.setAdapter(customerDataAddapter);
    }

    /**
     * Starts the profile update; nothing is sent before a load has set user.
     */
    private HeaderView.OnHeaderSubmit onHeaderSubmit = new HeaderView.OnHeaderSubmit() {
        @Override
        public void onSumit(View v) {
            if (user == null) {
                T.showShort(activity, R.string.load_failed);
                return;
            }
            switch (v.getId()) {
                case R.id.btn_header_submit:
                    new UpdateCustomerTask().execute();
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (user == null) {
                T.showShort(activity, R.string.load_failed);
                return;
            }
            switch (v.getId()) {
                case R.id.ib_layout_avatar:
                    // Opens the photo source dialog; its gallery, camera and crop replies come
                    // back through onActivityResult.
                    showPhotoDialog(0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each row opens a screen for one field. The request code is also passed as an extra, and
     * onActivityResult handles the reply under the same code; positions above 2 do nothing.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (user == null) {
                T.showShort(activity, R.string.load_failed);
                return;
            }
            switch (parent.getId()) {
                case R.id.lv_customer_data:
                    Intent intent;
                    switch (position) {
                            // 昵称
                        case 0:
                            intent = new Intent(activity, InputActivity.class);
                            intent.putExtra("requestCode", 10);
                            startActivityForResult(intent, 10);
                            break;
                            // 性别
                        case 1:
                            intent = new Intent(activity, SelectListActivity.class);
                            intent.putExtra("requestCode", 11);
                            startActivityForResult(intent, 11);
                            break;
                            // 年龄
                        case 2:
                            intent = new Intent(activity, InputActivity.class);
                            intent.putExtra("requestCode", 12);
                            startActivityForResult(intent, 12);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Adds the three rows in the fixed order nickname, sex, age and returns the list it was given,
     * so callers and the adapter hold the same list.
     */
    private List<ListItem> initCustomerDataItem(List<ListItem> items) {
        ListItem item = new ListItem();
        item.setLabel(getString(R.string.common_nickname));
        item.setContent("");
        items.add(item);

        item = new ListItem();
        item.setLabel(getString(R.string.common_sex));
        item.setContent("");
        items.add(item);

        item = new ListItem();
        item.setLabel(getString(R.string.common_age));
        item.setContent("");
        items.add(item);

        return items;
    }

    /**
     * Copies the loaded profile into the ID and cellphone texts and the three rows.
     * ImageLoaderUtils fetches the avatar only when a value is present; otherwise the button keeps
     * its current image.
     */
    private void updateView(User user) {
        tvID.setText(user.getCustomerid());
        tvCellphone.setText(user.getCellphone());
        someCustomerData.get(0).setContent(user.getNickname());
        someCustomerData.get(1).setContent(user.getSex());
        someCustomerData.get(2).setContent(
                (user.getAge() == 0 ? "" : user.getAge() + "岁"));
        customerDataAddapter.notifyDataSetChanged();

        if (!TextUtils.isEmpty(user.getAvatar())) {
            ImageLoaderUtils.getInstance().displayImage(user.getAvatar(), ibAvatar);
        }
    }
}
