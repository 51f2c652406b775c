/*
 * Turns the app's numeric codes into display text and does small validation, conversion and
 * bitmap-saving chores. Codes resolve in two ways: fixed arrays indexed by position for order
 * type, translator level and evaluation, and App's resource lists searched by resid for language,
 * industry, purpose, city and bank. Filterable kinds map -1 and -2 to the "all" string. Unknown
 * codes give "" instead of throwing. Every lookup goes through App.getInstance().
 */
package com.quavitor.findtranslator.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.database.Resource;
import com.quavitor.findtranslator.model.Document;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 通用工具：格式校验、图片保存，以及各类编号到显示文字的转换。
 * 选项文字与 SelectListActivity 一致。
 */
public class Tools {
    private static final String TAG = "Tools";

    /** 订单类型 0..4 */
    private static final String[] ORDER_TYPES = {"笔译", "电话多方口译", "现场同声传译", "现场陪同翻译", "现场交替传译"};
    /** 译员级别 0..3 */
    private static final String[] TRANSLATOR_LEVELS = {"普通", "中级", "高级", "资深"};
    /** 评价 0..4，分数越高越好 */
    private static final String[] EVALUATIONS = {"极差", "差", "一般", "良好", "优秀"};

    private Tools() {
    }

    public static SimpleDateFormat getSdfLocal() {
        // A new formatter on every call, since SimpleDateFormat instances are not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    }

    /** 中国大陆手机号：1 开头，第二位 3-9，共 11 位 */
    public static boolean isMobileNO(String mobile) {
        // matches needs the whole string: "13812345678" passes, while "+8613812345678" or "138
        // 1234 5678" fail, and null gives false.
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    /** 大于 0 的数字，如 "12" 或 "12.5" */
    public static boolean isRightDouble(String str) {
        // No sign or exponent is allowed, so "-1", "1e3" and ".5" fail; "0" and "0.00" match the
        // pattern but fail the > 0 check.
        return str != null && str.matches("\\d+(\\.\\d+)?") && Double.parseDouble(str) > 0;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5 gives
        // 5.
        return (int) (dpValue * scale + 0.5f);
    }

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void saveBitmap(String dir, String fileName, Bitmap bitmap) {
        File folder = new File(dir);
        if (!folder.exists()) {
            // mkdirs' result is not checked; if the folder still does not exist, opening the
            // stream throws and the error is logged.
            folder.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(folder, fileName));
            // JPEG at quality 100; an existing file of that name is overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            L.e(TAG, "saveBitmap failed: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    L.e(TAG, "close failed: " + e.getMessage());
                }
            }
        }
    }

    public static byte[] bitmap2bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static String getLanguage(int id) {
        // -1 and -2 give the "all" string; any other id is looked up by resid, and an unknown id
        // gives "".
        return isAll(id) ? all() : label(App.getInstance().getLanguageList(), id);
    }

    /** "61,3" → "中文，英语" */
    public static String getLanguageStr(String ids) {
        return labels(App.getInstance().getLanguageList(), ids);
    }

    public static String getIndustry(int id) {
        return isAll(id) ? all() : label(App.getInstance().getIndustryList(), id);
    }

    public static String getIndustryStr(String ids) {
        return labels(App.getInstance().getIndustryList(), ids);
    }

    public static String getPurpose(int id) {
        // No "all" case here, so -1 is looked up like any id and usually yields "".
        return label(App.getInstance().getPurposeList(), id);
    }

    /** 省份和城市共用一张表 */
    public static String getCity(int id) {
        // Same -1/-2 rule as getLanguage.
        return isAll(id) ? all() : label(App.getInstance().getCityList(), id);
    }

    public static String getBank(int id) {
        return label(App.getInstance().getBankList(), id);
    }

    public static String getOrderType(int type) {
        // Codes past the array, 5 and up, give "".
        return isAll(type) ? all() : item(ORDER_TYPES, type);
    }

    /** 订单状态：0 待确认，1 待接单，2 待支付，3 进行中，4 已取消，10 待验收，15 已完成 */
    public static String getOrderStatus(int status) {
        // Codes 5 to 9 and 11 to 14 fall to the default and give "".
        int resId;
        switch (status) {
        case 0:
            resId = R.string.order_status_0;
            break;
        case 1:
            resId = R.string.order_status_1;
            break;
        case 2:
            resId = R.string.order_status_2;
            break;
        case 3:
            resId = R.string.order_status_3;
            break;
        case 4:
            resId = R.string.order_status_4;
            break;
        case 10:
            resId = R.string.order_status_10;
            break;
        case 15:
            resId = R.string.order_status_15;
            break;
        default:
            return "";
        }
        return App.getInstance().getString(resId);
    }

    public static String getTranslatorLevel(int level) {
        // -1 and -2 give "all"; 0 to 3 index TRANSLATOR_LEVELS.
        return isAll(level) ? all() : item(TRANSLATOR_LEVELS, level);
    }

    /** 译员状态：0 离线，1 在线，2 忙碌 */
    public static String getStateStr(int state) {
        int resId;
        switch (state) {
        case 0:
            resId = R.string.state_offline;
            break;
        case 1:
            resId = R.string.state_online;
            break;
        case 2:
            resId = R.string.state_busy;
            break;
        default:
            return "";
        }
        return App.getInstance().getString(resId);
    }

    public static String getEvaluation(int score) {
        // No "all" case: -1 or 5 both give "".
        return item(EVALUATIONS, score);
    }

    /** 文档名以逗号连接，如 "a.txt,b.mp3"；没有文档时为 "" */
    public static String getDocStr(List<Document> docList) {
        // Null and empty lists both give "".
        if (null == docList || docList.size() <= 0) return "";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < docList.size(); i++) {
            // A document whose name is null is appended as the text "null".
            sb.append(docList.get(i).getName());
            if (i != docList.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /** 上级编号为 parentId 的地区，如 106 下的各省 */
    public static List<Resource> getCitySubList(int parentId) {
        // Scans the whole city list in App's order; a null list gives an empty list, never null.
        List<Resource> subList = new ArrayList<Resource>();
        List<Resource> cityList = App.getInstance().getCityList();
        if (cityList != null) {
            for (Resource city : cityList) {
                if (city.getParentid() == parentId) {
                    subList.add(city);
                }
            }
        }
        return subList;
    }

    /** 第一个下级地区的编号，没有下级时为 0 */
    public static int getIdByParent(int parentId) {
        List<Resource> subList = getCitySubList(parentId);
        // "First" means first in the order App's city list holds.
        return subList.isEmpty() ? 0 : subList.get(0).getResid();
    }

    /** 第一个下级地区的名称，没有下级时为 "" */
    public static String getCityByParent(int parentId) {
        List<Resource> subList = getCitySubList(parentId);
        return subList.isEmpty() ? "" : text(subList.get(0));
    }

    public static int indexLanguage(int id) {
        // Position in App's language list, or -1 when the id is absent.
        return index(App.getInstance().getLanguageList(), id);
    }

    public static int indexIndustry(int id) {
        return index(App.getInstance().getIndustryList(), id);
    }

    /** -1 为未选择，-2 为选择列表中的"全部"行 */
    private static boolean isAll(int id) {
        return id == -1 || id == -2;
    }

    private static String all() {
        return App.getInstance().getString(R.string.common_all);
    }

    private static String item(String[] items, int index) {
        // The single bounds check turns negative and too-large codes into "".
        return index >= 0 && index < items.length ? items[index] : "";
    }

    private static String text(Resource resource) {
        // A resource without a label shows as "".
        return resource.getLabel() == null ? "" : resource.getLabel();
    }

    private static int index(List<Resource> list, int id) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // The first match wins, so a duplicated resid always resolves to its earliest row.
                if (list.get(i).getResid() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static String label(List<Resource> list, int id) {
        int index = index(list, id);
        // index returns -1 both for an unknown id and for a null list.
        return index == -1 ? "" : text(list.get(index));
    }

    /** 逗号分隔的编号转成名称，以"，"连接；无法识别的编号略过 */
    private static String labels(List<Resource> list, String ids) {
        if (TextUtils.isEmpty(ids)) return "";

        StringBuilder sb = new StringBuilder();
        // Pieces are trimmed, so "61, 3" works; a non-number or empty piece, as in "61,,x", is
        // skipped. With only 61 known, "61,x,999" gives "中文".
        for (String id : ids.split(",")) {
            String label;
            try {
                label = label(list, Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                continue;
            }
            if (label.length() > 0) {
                // The full-width separator is added only between labels found, so skipped ids
                // leave no stray commas.
                if (sb.length() > 0) {
                    sb.append("，");
                }
                sb.append(label);
            }
        }
        return sb.toString();
    }
}
