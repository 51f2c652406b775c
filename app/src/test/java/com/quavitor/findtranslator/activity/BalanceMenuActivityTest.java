package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.utils.GsoapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BalanceMenuActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void customerSeesTheBalanceAndTranslatorAlsoTheIncomings() throws Exception {
        String customer = token("13800000001");
        String translator = token("13900000001");
        String id = call(customer, "submitOrder", "action", 0, "type", 2, "translator", "T10002", "price", "120",
                "number", "1").getString("orderid");
        call(customer, "updateOrderStatus", "orderid", id, "currentstatus", 0, "nextstatus", 1);
        call(translator, "updateOrderStatus", "orderid", id, "currentstatus", 1, "nextstatus", 2);
        call(customer, "updateOrderStatus", "orderid", id, "currentstatus", 2, "nextstatus", 3); // paid

        Ui.login("13800000001");
        BalanceMenuActivity screen = Ui.start(BalanceMenuActivity.class);
        ListView menu = (ListView) screen.findViewById(R.id.lv_balance_menu);
        Ui.waitFor(() -> "380.00".equals(content(menu, 0)));
        assertEquals(2, menu.getCount());
        shadowOf(menu).performItemClick(1);
        assertEquals(TopupActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        Ui.login("13900000001");
        BalanceMenuActivity mine = Ui.start(BalanceMenuActivity.class);
        ListView rows = (ListView) mine.findViewById(R.id.lv_balance_menu);
        Ui.waitFor(() -> "120.00".equals(content(rows, 0)));
        assertEquals(mine.getString(R.string.order_incomings) + " 120.00",
                ((TextView) rows.getChildAt(1).findViewById(R.id.tv_item_label)).getText() + " " + content(rows, 1));
        shadowOf(rows).performItemClick(2);
        assertEquals(TopupActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    private static String content(ListView menu, int row) {
        return ((TextView) menu.getChildAt(row).findViewById(R.id.tv_item_content)).getText().toString();
    }

    private static String token(String cellphone) {
        Ui.login(cellphone);
        return App.getInstance().getUserLogin(null).getToken();
    }

    private static JSONObject call(String token, String method, Object... pairs) throws Exception {
        List<String> keys = new ArrayList<>(Arrays.asList("token"));
        List<Object> values = new ArrayList<>(Arrays.asList((Object) token));
        for (int i = 0; i < pairs.length; i += 2) {
            keys.add((String) pairs[i]);
            values.add(pairs[i + 1]);
        }
        JSONObject reply = new JSONObject(GsoapUtils.call(RuntimeEnvironment.getApplication(), method, keys.toArray(new String[0]), values));
        assertEquals(0, reply.getInt("result"));
        return reply;
    }
}
