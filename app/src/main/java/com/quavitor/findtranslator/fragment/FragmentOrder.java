/*
 * Lists the user's orders from the "getOrderList" service in a pull-to-refresh list, 20 per page,
 * and opens OrderDetailActivity for a tapped order. onCreateView builds state and wires listeners,
 * then starts the first load by calling the pull-down handler directly. Each refresh sets the
 * fragment's pageIndex and hands that number to a new OrderListTask, which keeps its own copy for
 * both the request and the replace-or-append decision in onPostExecute. On a failed later page,
 * the task moves the fragment's counter back.
 */
package com.quavitor.findtranslator.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.OrderDetailActivity;
import com.quavitor.findtranslator.adapter.OrderListAdapter;
import com.quavitor.findtranslator.model.BaseOrder;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOrder extends Fragment {
    private final String TAG = "FragmentOrder";
    private PullToRefreshListView listView;
    private OrderListAdapter adapter;
    private List<BaseOrder> orderList;
    /**
     * Fragment-level page counter; refresh handlers change it, and each OrderListTask copies it
     * when constructed.
     */
    private int pageIndex;
    private Activity activity;
    private UserLogin userLogin;

    private PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            pageIndex = 1;
            new OrderListTask(pageIndex).execute();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            pageIndex += 1;
            // The new page number is fixed in the task at construction, so the task's request and
            // its replace-or-append choice use the same page.
            new OrderListTask(pageIndex).execute();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            L.i(TAG, parent.getId() + ":" + R.id.pull_refresh_list + ":" + position + ":" + id);
            Intent orderIntent = new Intent(activity, OrderDetailActivity.class);
            // positions are offset by the pull-to-refresh header view
            orderIntent.putExtra("orderId", orderList.get(position - 1).getId());
            startActivity(orderIntent);
        }
    };

    /**
     * initVariable sets activity itself before building the adapter and reading userLogin, and it
     * must run before initView, setListeners and bindData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_list, container, false);
        initVariable();
        initView(view);
        setListeners();
        bindData();
        return view;
    }

    private void initVariable() {
        pageIndex = 1;
        activity = getActivity();
        orderList = new ArrayList<>();
        adapter = new OrderListAdapter(getActivity(), orderList);
        userLogin = App.getInstance().getUserLogin(activity);
    }

    private void initView(View view) {
        listView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
    }

    private void setListeners() {
        listView.setOnRefreshListener(onRefreshListener);
        listView.setOnItemClickListener(itemClickListener);
    }

    private void bindData() {
        listView.setAdapter(adapter);
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setRefreshing();
            }
        });
        // Starts the first load of page 1 directly while the posted call shows the refreshing
        // indicator.
        onRefreshListener.onPullDownToRefresh(null);
    }

    private class OrderListTask extends AsyncTask<String, Integer, Integer> {
        private final int SUCCESS = 0;
        private final int FAILUER = 1;
        private final int TOKEN_ERROR = 2;
        private final int NO_NETWORKS_FOUND = 3;
        private final int NO_MORE_DATA = 4;
        /**
         * This copy shadows the fragment's field: unqualified pageIndex inside the task means the
         * page this task loads, and FragmentOrder.this.pageIndex means the fragment's counter.
         */
        private int pageIndex;
        private List<BaseOrder> orders;

        public OrderListTask(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        @Override
        protected Integer doInBackground(String... params) {
            NetUtils netUtils = new NetUtils(activity);
            if (!netUtils.isConnectingToInternet()) {
                return NO_NETWORKS_FOUND;
            }
            ArrayList<Object> value = new ArrayList<>();
            String method = "getOrderList";
            value.add(userLogin.getToken());
            // The role sent is 0 when the login status is 0 and 1 for any other status; e.g.
            // status 2 sends role 1.
            value.add(userLogin.getStatus() == 0 ? 0 : 1);
            value.add(pageIndex);
            value.add(20);
            // Values must stay in the order of these names: token, role, pageindex, pagesize.
            String result = GsoapUtils.call(activity, method, new String[]{"token","role","pageindex","pagesize"}, value);
            if (TextUtils.isEmpty(result)) {
                L.d(TAG, method + " failed.");
                return FAILUER;
            } else {
                L.i(TAG, method + " " + result);
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    // 0 parses the list, 104 means TOKEN_ERROR, 111 means NO_MORE_DATA, and any
                    // other value is a failure.
                    int res = jsonResult.optInt("result");
                    if (res == 0) {
                        orders = new ArrayList<>();
                        JSONArray list = jsonResult.optJSONArray("list");
                        // Each item becomes a BaseOrder with id, type, status and creation time;
                        // missing fields default to "" or 0.
                        for (int i = 0; i < list.length(); i++) {
                            BaseOrder order = new BaseOrder();
                            JSONObject item = list.optJSONObject(i);
                            order.setId(item.optString("orderid"));
                            order.setType(item.optInt("type"));
                            order.setStatus(item.optInt("status"));
                            order.setCreateTime(item.optString("createtime"));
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
                    L.e(TAG, "Json parse failed.");
                    e.printStackTrace();
                    return FAILUER;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Stops the spinner first, whatever the result.
            listView.onRefreshComplete();
            // A failed pull-up gives its page back, so the next pull-up asks for it again.
            if (result != SUCCESS && 1 < pageIndex) {
                // The test uses the task's page, while the decrement changes the fragment's
                // counter; e.g. a failed load of page 3 sets the fragment back to 2 so the next
                // pull-up asks for page 3 again.
                FragmentOrder.this.pageIndex--;
            }
            if (result == SUCCESS) {
                // Uses the task's own page number: page 1 replaces the rows with the new list, any
                // later page appends to them.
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
            } else if (NO_MORE_DATA == result) {
                T.showShort(activity, R.string.no_more_data);
            }
        }
    }
}
