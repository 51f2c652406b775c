/*
 * Shows the orders that match a filter chosen elsewhere, using four ids passed in the starting
 * intent. Each pull on the list starts a FilterResultTask, which sends the token, the ids and the
 * shared pageIndex to the getMarketFilter call, then turns the returned JSON into BaseOrder
 * objects. The pull-down listener resets pageIndex to 1 and the pull-up listener raises it. The
 * task reads pageIndex in the background and again in onPostExecute to choose between replacing
 * and appending. Tapping a row opens OrderDetailActivity for that order.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.MarketAdapter;
import com.quavitor.findtranslator.model.BaseOrder;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.view.HeaderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：选择条件后，显示刷选结果
 **/
public class FilterResultActivity extends Activity {
    private final String TAG = "FilterResultActivity";
    // Variable
    private int pageIndex; // 当前页数
    private Activity activity; // 当前Activity
    /**
     * Always the same list object the adapter was last given, because onPostExecute passes it with
     * setData after any swap; the item click listener indexes into it.
     */
    private List<BaseOrder> orderList; // 显示的数据列表
    private MarketAdapter adapter; // 翻译市场路线列表Adapter

    private UserLogin userLogin; // 用户登录信息
    private int[] ids;

    // View

    private PullToRefreshListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_result);

        // The array must hold at least four entries, read as ids[0] to ids[3]; without the extra
        // the screen closes at once.
        ids = (int[]) getIntent().getSerializableExtra("ids");
        if (ids == null) {
            finish();
        } else {
            initVariable();
            initView();
            setListener();
            bindData();
            new FilterResultTask().execute();
        }
    }

    /**
     * 变量初始化
     */
    private void initVariable() {
        pageIndex = 1;
        activity = this;
        orderList = new ArrayList<BaseOrder>();
        adapter = new MarketAdapter(this, orderList);
        userLogin = App.getInstance().getUserLogin(activity);
    }

    /**
     * 视图初始化
     */
    private void initView() {
        new HeaderView(activity, findViewById(R.id.id_header_title), R.string.result_of_filter); // 标题

        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list); // 结果列表
    }

    /**
     * 视图事件监听
     */
    private void setListener() {
        listView.setOnRefreshListener(onRefreshListener);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * 视图数据绑定
     */
    private void bindData() {
        listView.setAdapter(adapter);
        // setRefreshing is posted so it runs after the list has been laid out, which shows the
        // refresh header for the first load.
        listView.post(new Runnable() {

            @Override
            public void run() {
                listView.setRefreshing();
            }
        });

        // Called directly with null since the listener ignores its argument; it sets pageIndex to
        // 1 and starts a request.
        onRefreshListener.onPullDownToRefresh(null);
    }

    /**
     * 功能：刷选翻译市场路线
     */
    private class FilterResultTask extends AsyncTask<String, Integer, Integer> {
        private final int SUCCESS = 0;
        private final int FAILUER = 1;
        private final int TOKEN_ERROR = 2;
        private final int NO_NETWORKS_FOUND = 3;
        private final int NO_MORE_DATA = 4;

        /**
         * Filled only when the server reports result 0; onPostExecute reads it only on SUCCESS.
         */
        private List<BaseOrder> orders;

        @Override
        protected Integer doInBackground(String... params) {
            NetUtils netUtils = new NetUtils(activity);
            if (!netUtils.isConnectingToInternet()) {
                return NO_NETWORKS_FOUND;
            }

            ArrayList<Object> valueList = new ArrayList<Object>();
            String methodName = "getMarketFilter";
            valueList.add(userLogin.getToken());
            valueList.add(20);
            // An id of -1 or lower means "no filter" and is sent as an empty string. For example,
            // ids {2, -1, 5, -1} sends type "2", srclang "", deslang "5", industry "".
            valueList.add(ids[0] <= -1 ? "" : String.valueOf(ids[0]));
            valueList.add(ids[1] <= -1 ? "" : String.valueOf(ids[1]));
            valueList.add(ids[2] <= -1 ? "" : String.valueOf(ids[2]));
            valueList.add(ids[3] <= -1 ? "" : String.valueOf(ids[3]));
            valueList.add(pageIndex);
            valueList.add(20);
            // Keys pair with valueList by position, so their order must match the adds above; both
            // "page" and "pagesize" receive 20.
            String[] keyArr = new String[]{"token", "page", "type", "srclang", "deslang", "industry", "pageindex", "pagesize"};
            String result = GsoapUtils.call(activity, methodName, keyArr, valueList);
            if (TextUtils.isEmpty(result)) {
                L.d(TAG, methodName + " failed.");
                return FAILUER;
            } else {
                L.i(TAG, methodName + " " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int res = jsonObject.optInt("result");
                    // Result 0 is parsed into orders, 104 becomes TOKEN_ERROR, 111 becomes
                    // NO_MORE_DATA, and any other value becomes FAILUER.
                    if (res == 0) {
                        orders = new ArrayList<BaseOrder>();

                        JSONArray list = jsonObject.optJSONArray("list");
                        // An empty "list" still counts as SUCCESS, which leaves an empty page.
                        for (int i = 0; i < list.length(); i++) {
                            BaseOrder order = new BaseOrder();
                            JSONObject object = list.optJSONObject(i);
                            order.setId(object.optString("orderid")); // ID
                            order.setType(object.optInt("type")); // 订单类型
                            order.setStatus(object.optInt("status")); // 订单状态
                            order.setCreateTime(object.optString("createtime")); // 发布时间

                            orders.add(order);
                        }

                        return SUCCESS;
                    } else if (res == 104) {
                        return TOKEN_ERROR;
                    } else if (111 == res) {
                        return NO_MORE_DATA;
                    } else {
                        return FAILUER;
                    }
                } catch (JSONException e) {
                    // A parse error leaves the try block and ends at the FAILUER return below.
                    L.e(TAG, "Json parse failed.");
                    e.printStackTrace();
                }
            }

            return FAILUER;
        }

        @Override
        protected void onPostExecute(Integer result) {
            listView.onRefreshComplete();
            // A failed pull-up gives its page back, so the next pull-up asks for it again.
            if (result != SUCCESS && 1 < pageIndex) {
                pageIndex--;
            }

            if (result == SUCCESS) {
                // Page 1 replaces the whole list with the new orders; a later page appends to it.
                // For example, 20 rows plus a successful page 2 of 20 gives 40 rows.
                if (1 == pageIndex) {
                    orderList.clear();
                    orderList = orders;
                } else {
                    orderList.addAll(orders);
                }

                adapter.setData(orderList);
                adapter.notifyDataSetChanged();
            } else if (result == FAILUER) {
                T.showShort(activity, R.string.load_data_failed);
            } else if (result == TOKEN_ERROR) {
                T.showShort(activity, R.string.token_error);
            } else if (result == NO_NETWORKS_FOUND) {
                T.showShort(activity, R.string.no_network);
            } else if (NO_MORE_DATA == result){
                T.showShort(activity, R.string.no_more_data);
            }
        }
    }

    /**
     * 功能：刷新数据列表事件监听接口.
     * onPullDownToRefresh：下拉刷新
     * onPullUpToRefresh：上拉刷新
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            pageIndex = 1;
            new FilterResultTask().execute();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            pageIndex++;
            new FilterResultTask().execute();
        }
    };

    /**
     * 功能：点翻译市场路线列表子项，接口
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(activity, OrderDetailActivity.class); // 翻译市场路线详情
            // The clicked position runs one ahead of orderList, so row position 1 opens
            // orderList[0].
            intent.putExtra("orderId", orderList.get(position - 1).getId());
            startActivity(intent);
        }
    };
}
