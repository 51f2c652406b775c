/*
 * Shows the logged-in user's translators in a paged pull-to-refresh grid, loaded from the
 * "getMyTranslatorList" service, and lets the user open, call, chat with or delete an entry.
 * onCreateView sets up state, wires the listeners and starts the first load by calling the
 * pull-down handler directly. Pull-down resets pageIndex to 1 and pull-up advances it; each then
 * starts a TransListTask that reads the shared pageIndex, requests a page of 20 and, in
 * onPostExecute, either replaces or extends transList before handing it to the adapter. A long
 * press opens an action menu whose delete entry runs DeleteTranslatorTask, which reloads from page
 * 1 on success.
 */
package com.quavitor.findtranslator.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.DialActivity;
import com.quavitor.findtranslator.activity.TransDetailActivity;
import com.quavitor.findtranslator.adapter.GridTransAdapter;
import com.quavitor.findtranslator.model.User;
import com.quavitor.findtranslator.model.UserLogin;
import com.quavitor.findtranslator.utils.DialogUtils;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.NetUtils;
import com.quavitor.findtranslator.utils.T;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMyTrans extends Fragment {
    private final String TAG = "FragmentMyTrans";
    private PullToRefreshGridView gridView;
    private GridTransAdapter adapter;
    /**
     * 1-based page number shared by the refresh listener and TransListTask: the listener sets it
     * before the task starts, doInBackground sends it, and onPostExecute reads it again to decide
     * between replacing and appending.
     */
    private int pageIndex;
    /**
     * Rows shown in the grid, and the list that click positions index into; on a page-1 load it is
     * swapped for the task's freshly parsed list, on later pages it is extended.
     */
    private List<User> transList;
    private Activity activity;
    private UserLogin userLogin;

    /**
     * Neither callback uses refreshView, so bindData and DeleteTranslatorTask can call
     * onPullDownToRefresh(null) to force a reload from page 1.
     */
    private PullToRefreshBase.OnRefreshListener2<GridView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<GridView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
            pageIndex = 1;
            new TransListTask().execute();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
            // Incremented before the task runs so that doInBackground requests the next page; e.g.
            // with page 2 shown, a pull-up asks for page 3, and if that comes back as no more
            // data, onPostExecute moves the counter back to 2.
            pageIndex += 1;
            new TransListTask().execute();
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent detailIntent = new Intent(activity, TransDetailActivity.class);
            // The detail screen receives only the translatorid string; position indexes transList
            // directly.
            detailIntent.putExtra("translatorid",transList.get(position).getTranslatorid());
            startActivity(detailIntent);
        }
    };
    /**
     * Long press shows a dialog titled with the translator's name and the R.array.my_translator
     * entries; the tapped index picks the action: 0 dial, 1 chat, 2 delete, 3 details. Returning
     * true consumes the long press, so the plain item click does not also open the detail screen.
     * position is final so the inner click listener can capture it.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(transList.get(position).getName()).setItems(R.array.my_translator, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                        case 0:
                            Intent dialIntent =new Intent(activity, DialActivity.class);
                            // The whole User is passed as an extra, which works because User
                            // implements Serializable.
                            dialIntent.putExtra("user", transList.get(position));
                            startActivity(dialIntent);
                            break;
                        case 1:
                            // Chat opens only when a RongIM instance exists; the peer is
                            // identified by the numeric userid turned into a string, with the
                            // nickname as the chat title.
                            if (RongIM.getInstance() != null)
                                RongIM.getInstance().startPrivateChat(activity, String.valueOf(transList.get(position).getUserid()), transList.get(position).getNickname());
                            break;
                        case 2:
                            // The translatorid goes in as params[0]; the grid is not changed here,
                            // only reloaded after the server confirms the delete.
                            new DeleteTranslatorTask().execute(transList.get(position).getTranslatorid());
                            break;
                        case 3:
                            Intent detailIntent = new Intent(activity, TransDetailActivity.class);
                            detailIntent.putExtra("translatorid",transList.get(position).getTranslatorid());
                            startActivity(detailIntent);
                            break;
                        default:
                            break;
                    }
                    // Reached for every choice, including unknown indices that fall to default, so
                    // the menu always closes.
                    dialog.dismiss();
                }
            }).create();
            dialog.show();
            return true;
        }
    };

    /**
     * Order matters: activity must be set before initVariable because the adapter and userLogin
     * use it, and initView must run before setListeners and bindData because both use gridView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trans_list, container, false);
        activity = getActivity();
        initVariable();
        initView(view);
        setListeners();
        bindData();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initVariable() {
        pageIndex = 1;
        transList = new ArrayList<>();
        adapter = new GridTransAdapter(activity, transList);
        // Read once per view creation; its token is sent with every request from both tasks.
        userLogin = App.getInstance().getUserLogin(activity);
    }

    private void initView(View view) {
        gridView = (PullToRefreshGridView) view.findViewById(R.id.pull_refresh_grid);
    }

    private void setListeners() {
        gridView.setOnRefreshListener(onRefreshListener);
        gridView.getRefreshableView().setOnItemClickListener(onItemClickListener);
        gridView.getRefreshableView().setOnItemLongClickListener(onItemLongClickListener);
    }

    /**
     * The refreshing indicator is posted to the view's message queue so it runs after onCreateView
     * returns, while the actual first load is started right away through the pull-down handler.
     */
    private void bindData() {
        gridView.setAdapter(adapter);
        gridView.post(new Runnable() {
            @Override
            public void run() {
                gridView.setRefreshing();
            }
        });
        onRefreshListener.onPullDownToRefresh(null);
    }

    /**
     * Loads one page in the background and reports one of the local status codes, which
     * onPostExecute turns into a grid update or a toast.
     */
    private class TransListTask extends AsyncTask<String, Integer, Integer> {
        private final int SUCCESS = 0;
        private final int FAILUER = 1;
        private final int TOKEN_ERROR = 2;
        private final int NO_NETWORKS_FOUND = 3;
        private final int NO_MORE_DATA = 4;
        /**
         * Filled only when the service answers 0; read by onPostExecute on success.
         */
        private List<User> userList;

        @Override
        protected Integer doInBackground(String... params) {
            NetUtils netUtils = new NetUtils(activity);
            // Without a connection the service is not called at all and the task reports
            // NO_NETWORKS_FOUND.
            if (!netUtils.isConnectingToInternet()) {
                return NO_NETWORKS_FOUND;
            }
            ArrayList<Object> value = new ArrayList<>();
            String method = "getMyTranslatorList";
            value.add(userLogin.getToken());
            // Values must stay in the same order as the parameter names passed below: token,
            // pageindex, pagesize.
            value.add(pageIndex);
            value.add(20);
            String result = GsoapUtils.call(activity, method, new String[]{"token","pageindex","pagesize"}, value);
            // A null or empty reply from the service counts as a plain load failure.
            if (TextUtils.isEmpty(result)) {
                L.d(TAG, method + " failed.");
                return FAILUER;
            } else {
                L.i(TAG, method + " " + result);
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    // Service codes handled: 0 parses the list, 104 becomes TOKEN_ERROR, 111
                    // becomes NO_MORE_DATA, and any other value is a failure.
                    int res = jsonResult.optInt("result");
                    if (res == 0) {
                        userList = new ArrayList<>();
                        JSONArray list = jsonResult.optJSONArray("list");
                        // Each list entry becomes a User; optString and optInt fill absent fields
                        // with "" and 0 rather than failing.
                        for (int i = 0; i < list.length(); i++) {
                            User user = new User();
                            JSONObject item = list.optJSONObject(i);
                            user.setUserid(item.optInt("userid"));
                            user.setTranslatorid(item.optString("translatorid"));
                            user.setAvatar(item.optString("avatar"));
                            user.setNickname(item.optString("nickname"));
                            user.setState(item.optString("state"));
                            user.setCellphone(item.optString("cellphone"));
                            user.setName(item.optString("name"));
                            user.setLanguage(item.optString("language"));
                            user.setTranslatorLevel(item.optInt("translatorlevel"));
                            user.setProvince(item.optInt("province"));
                            user.setCity(item.optInt("city"));
                            userList.add(user);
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
            // Called first, whatever the outcome, so the refresh spinner stops even when only a
            // toast follows.
            gridView.onRefreshComplete();
            // A failed pull-up gives its page back, so the next pull-up asks for it again.
            if (result != SUCCESS && 1 < pageIndex) {
                pageIndex--;
            }
            if (result == SUCCESS) {
                // On success pageIndex is the page just loaded: page 1 replaces the rows, later
                // pages append; e.g. page 1 gives 20 rows and a pull-up to page 2 adds 20 more,
                // for 40.
                if (1 == pageIndex) {
                    transList.clear();
                    // From here transList is the task's list object, which is why the adapter is
                    // given it again through setData before notifying.
                    transList = userList;
                } else {
                    transList.addAll(userList);
                }
                adapter.setData(transList);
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

    /**
     * Deletes one translator by id while a loading dialog blocks the screen; the dialog is shown
     * in onPreExecute and dismissed in onPostExecute for every outcome.
     */
    private class DeleteTranslatorTask extends AsyncTask<String, Integer, Integer> {
        private final int SUCCESS = 0;
        private final int FAILUER = 1;
        private final int TOKEN_ERROR = 2;
        private final int NO_NETWORKS_FOUND = 3;
        private final int ERROR_PARAM = 4;
        private Dialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = DialogUtils.createLoadingDialog(activity, R.string.common_on_submit);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            NetUtils netUtils = new NetUtils(activity);
            if (!netUtils.isConnectingToInternet()) {
                return NO_NETWORKS_FOUND;
            }
            // Checked after the network test, so with no connection the user sees the network
            // message even when the id is missing.
            if (params.length < 1) {
                L.w(TAG, "Parameter error! Need more parameter.");
                return ERROR_PARAM;
            }
            ArrayList<Object> value = new ArrayList<>();
            String method = "deleteMyTranslator";
            value.add(userLogin.getToken());
            value.add(params[0]);
            String result = GsoapUtils.call(activity, method, new String[]{"token","translatorid"}, value);
            if (TextUtils.isEmpty(result)) {
                L.d(TAG, method + " failed.");
                return FAILUER;
            } else {
                L.i(TAG, method + " " + result);
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    int res = jsonResult.optInt("result");
                    // Only 0 and 104 are told apart; every other code is reported as a failed
                    // delete.
                    if (res == 0) {
                         return SUCCESS;
                    } else if (res == 104) {
                        return TOKEN_ERROR;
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
            dialog.dismiss();
            if (result == SUCCESS) {
                T.showShort(activity, R.string.delete_success);
                // A successful delete reloads from page 1, so the removed translator disappears
                // and paging starts over.
                onRefreshListener.onPullDownToRefresh(null);
            } else if (result == FAILUER) {
                T.showShort(activity, R.string.delete_failed);
            } else if (result == TOKEN_ERROR) {
                T.showShort(activity, R.string.token_error);
            } else if (result == NO_NETWORKS_FOUND) {
                T.showShort(activity, R.string.no_network);
            }  else if (result == ERROR_PARAM) {
                T.showShort(activity, R.string.unknown_error);
            } else {
                T.showShort(activity, R.string.delete_failed);
            }
        }
    }
}
